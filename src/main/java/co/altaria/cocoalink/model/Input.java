/*
 * Mutable product record built through the empty constructor and setters. It carries a price, an
 * image, a rating and review, an average rating and a list of related Post objects. Being
 * Serializable, it can be written whole, and the related posts come along because Post also
 * implements Serializable.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Farm input (product) with its rating and related posts.
 */
public class Input implements Serializable {
    private int id;
    private String name;
    private String description;
    /**
     * recommended is an int, not a boolean, and this class gives its values no meaning beyond what
     * the caller stores.
     */
    private int recommended;
    /**
     * price is a double, so sums can pick up binary rounding, for example 0.1 + 0.2 gives
     * 0.30000000000000004, and values should be rounded before display.
     */
    private double price;
    private String image;
    /**
     * userRating, userReview and averageRating are all Strings, so ratings must be parsed before
     * any arithmetic.
     */
    private String userRating;
    private String userReview;
    private String averageRating;
    /**
     * relatedContent stays null until set, and the getter returns the same list without copying
     * it.
     */
    private ArrayList<Post> relatedContent;

    public Input() {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRecommended() {
        return recommended;
    }

    public void setRecommended(int recommended) {
        this.recommended = recommended;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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

    public ArrayList<Post> getRelatedContent() {
        return relatedContent;
    }

    public void setRelatedContent(ArrayList<Post> relatedContent) {
        this.relatedContent = relatedContent;
    }
}
