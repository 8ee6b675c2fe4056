/*
 * Holds one news article in fields set once by the constructor and read through getters only. It
 * is Serializable, so it can travel as an Intent or Bundle extra, provided NewsItemAuthor is
 * serializable too.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;

public class NewsItem implements Serializable {
    private String title;
    private String featuredImageUrl;
    private String gist;
    private String content;
    private NewsItemAuthor author;
    private String dateTime;

    /**
     * Arguments come as title, gist, then image URL, which differs from the field order, so
     * callers must pass them in exactly this order.
     */
    public NewsItem(String title, String gist, String featuredImageUrl, String content, NewsItemAuthor author, String dateTime) {
        this.title = title;
        this.featuredImageUrl = featuredImageUrl;
        this.gist = gist;
        this.content = content;
        this.author = author;
        this.dateTime = dateTime;
    }

    public String getTitle() {
        return title;
    }

    public String getGist() {
        return gist;
    }

    public String getFeaturedImageUrl() {
        return featuredImageUrl;
    }

    public String getContent() {
        return content;
    }

    public NewsItemAuthor getAuthor() {
        return author;
    }

    public String getDateTime() {
        return dateTime;
    }
}
