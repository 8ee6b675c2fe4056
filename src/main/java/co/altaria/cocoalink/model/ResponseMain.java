/*
 * Mutable record of a quiz attempt that links post, quiz and course ids with a count and a status.
 * It is filled through setters after the empty constructor.
 */
package co.altaria.cocoalink.model;

/**
 * One row of the responses_main table: a quiz attempt.
 */
public class ResponseMain {
    private int id;
    private int postId;
    private int quizId;
    /**
     * count is stored as given, and nothing here keeps it in step with the Response rows that
     * share the same quizId.
     */
    private int count;
    private int courseID;
    /**
     * status is a bare int code and stays 0 until set.
     */
    private int status;

    public ResponseMain() {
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

    public int getQuizId() {
        return quizId;
    }

    public void setQuizId(int quizId) {
        this.quizId = quizId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCourseID() {
        return courseID;
    }

    public void setCourseID(int courseID) {
        this.courseID = courseID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
