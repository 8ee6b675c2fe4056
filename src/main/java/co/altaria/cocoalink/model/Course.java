/*
 * A bean filled through setters from either source, so any field a source does not supply keeps
 * its default: 0 for ints, false for subscribed, and null for strings and both lists. It is
 * Serializable, so the Post and Ranking objects in its lists must be serializable too when it is
 * written out.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Course from the server (list or detail form) or from the courses table.
 */
public class Course implements Serializable {
    private int id;
    private String title;
    private String description;
    private int userId;
    private String userName;
    private String userRating;
    private String userReview;
    /**
     * averageRating is text, so sorting or adding needs parsing; when unset it is null, not zero.
     */
    private String averageRating;
    /**
     * totalPoints and earnedPoints are separate ints; nothing here keeps earnedPoints at or below
     * totalPoints.
     */
    private int totalPoints;
    private int earnedPoints;
    /**
     * taken is a string, not a boolean or a count, and stays null until set.
     */
    private String taken;
    /**
     * subscribers and subscribed are set separately, so changing one does not update the other.
     */
    private int subscribers;
    private boolean subscribed;
    private int status;
    /**
     * posts and rankings are null until set, and the getters return the stored list itself, so
     * changing that list changes the course.
     */
    private ArrayList<Post> posts;
    private ArrayList<Ranking> rankings;

    public Course() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserRating() {
        return userRating;
    }

    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }

    public String getUserReview() {
        return userReview;
    }

    public void setUserReview(String userReview) {
        this.userReview = userReview;
    }

    public String getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(String averageRating) {
        this.averageRating = averageRating;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public void setTotalPoints(int totalPoints) {
        this.totalPoints = totalPoints;
    }

    public int getEarnedPoints() {
        return earnedPoints;
    }

    public void setEarnedPoints(int earnedPoints) {
        this.earnedPoints = earnedPoints;
    }

    public String getTaken() {
        return taken;
    }

    public void setTaken(String taken) {
        this.taken = taken;
    }

    public int getSubscribers() {
        return subscribers;
    }

    public void setSubscribers(int subscribers) {
        this.subscribers = subscribers;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<Post> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
    }

    public ArrayList<Ranking> getRankings() {
        return rankings;
    }

    public void setRankings(ArrayList<Ranking> rankings) {
        this.rankings = rankings;
    }
}
