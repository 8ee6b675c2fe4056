/*
 * Mutable rating row with write-only ids: only rating and review have getters, so postId, inputId
 * and courseId can be set but never read back through this class.
 */
package co.altaria.cocoalink.model;

/**
 * One row of the ratings table; exactly one of postId, inputId and courseId is the rated item.
 */
public class Rating {
    private int id;
    /**
     * An id left unset stays 0, so the rated item is the one with a non-zero id, for example
     * postId 12 with inputId 0 and courseId 0.
     */
    private int postId;
    private int inputId;
    private int courseId;
    private String rating;
    private String review;

    public Rating() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public void setInputId(int inputId) {
        this.inputId = inputId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }
}
