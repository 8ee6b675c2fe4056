/*
 * A holder with a no-arg constructor and setters, so every field is null until set, and quiz may
 * stay null. It is Serializable, so the Post, Part, Tag and Quiz objects it holds must also be
 * serializable when it is written out.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Full article as ArticlesCache builds it: the post, its parts, tags, related posts and optional
 * quiz.
 */
public class Article implements Serializable {
    private Post post;
    private ArrayList<Part> parts;
    private ArrayList<Tag> tags;
    /**
     * posts holds other posts, kept apart from post, the article's own.
     */
    private ArrayList<Post> posts;
    private Quiz quiz;

    public Article() {
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public ArrayList<Part> getParts() {
        return parts;
    }

    public void setParts(ArrayList<Part> parts) {
        this.parts = parts;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public ArrayList<Post> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
    }

    public Quiz getQuiz() {
        return quiz;
    }

    public void setQuiz(Quiz quiz) {
        this.quiz = quiz;
    }
}
