/*
 * Plain mutable holder for an editor's profile plus the list of Post objects they published. The
 * empty constructor leaves every field at its default (0 or null), so each value must be set
 * through its setter before it is read.
 */
package co.altaria.cocoalink.model;

import java.util.ArrayList;

/**
 * Editor (agent) profile together with the posts they published.
 */
public class Editor {
    private int id;
    private String name;
    private String email;
    private String phone;
    private String profileImage;
    private String facebookUserId;
    private String workTitle;
    private String bio;
    /**
     * rating is kept as a String rather than a number, so a caller must parse it before comparing
     * or averaging, for example "4.5" to 4.5.
     */
    private String rating;
    /**
     * posts stays null until setPosts is called, and getPosts returns this same list object, so a
     * caller that changes the returned list changes this Editor too.
     */
    private ArrayList<Post> posts;

    public Editor() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }

    public String getWorkTitle() {
        return workTitle;
    }

    public void setWorkTitle(String workTitle) {
        this.workTitle = workTitle;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public ArrayList<Post> getPosts() {
        return posts;
    }

    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
    }
}
