/*
 * Mutable quiz linked to a post by postId, with a title, a description, an int taken value and its
 * list of Question objects. Together with Question and Option it forms a fully serializable tree.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Quiz attached to a post, holding the questions not yet answered.
 */
public class Quiz implements Serializable {
    private int id;
    private int postId;
    private String title;
    private String description;
    /**
     * taken is an int that is 0 on a new Quiz, and this class gives it no fixed range.
     */
    private int taken;
    /**
     * questions is returned without copying, so removing an answered question from the returned
     * list changes this Quiz directly.
     */
    private ArrayList<Question> questions;

    public Quiz() {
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTaken() {
        return taken;
    }

    public void setTaken(int taken) {
        this.taken = taken;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Question> questions) {
        this.questions = questions;
    }
}
