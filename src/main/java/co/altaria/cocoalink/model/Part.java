/*
 * Mutable content block of a post, linked to the post by postId, with a type code, three text
 * fields and an index. It is filled through setters after the empty constructor and is
 * Serializable so it can be written along with other model objects.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;

/**
 * One content block of a post (text, image, video, audio...), also a row of the parts table.
 */
public class Part implements Serializable {
    private int id;
    /**
     * postId is expected to match Post.getId() of the owning post, but nothing in this class
     * checks it.
     */
    private int postId;
    /**
     * postPartTypeId is a bare int code, and its values are defined by whoever fills the part.
     */
    private int postPartTypeId;
    private String content;
    private String extContent;
    private String caption;
    /**
     * index is only stored here, so any ordering of a post's parts by it must be done by the
     * caller.
     */
    private int index;

    public Part() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public int getPostPartTypeId() {
        return postPartTypeId;
    }

    public void setPostPartTypeId(int postPartTypeId) {
        this.postPartTypeId = postPartTypeId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getExtContent() {
        return extContent;
    }

    public void setExtContent(String extContent) {
        this.extContent = extContent;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
