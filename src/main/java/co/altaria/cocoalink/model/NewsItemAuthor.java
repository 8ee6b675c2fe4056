/*
 * Immutable pair of an author name and an image URL, fixed in the constructor with getters only.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;

/**
 * Author shown on a news item; Serializable because NewsItem travels in Intents.
 */
public class NewsItemAuthor implements Serializable {
    private String name;
    /**
     * imageUrl is stored exactly as passed, so a null argument stays null.
     */
    private String imageUrl;

    public NewsItemAuthor(String name, String imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
