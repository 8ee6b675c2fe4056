/*
 * Mutable record of one answer that links a post, a quiz, a question and a course through their
 * ids, and stores the chosen option, points and a status. It is filled through setters after the
 * empty constructor.
 */
package co.altaria.cocoalink.model;

/**
 * One row of the responses table: the option chosen for a quiz question.
 */
public class Response {
    private int id;
    private int postId;
    private int quizId;
    private int questionId;
    /**
     * selected is an int here, unlike the boolean selected flag on Option, so the two must not be
     * confused when moving data between them.
     */
    private int selected;
    private int points;
    /**
     * courseID uses a capital ID, unlike postId and quizId, and its getter and setter follow that
     * spelling, so callers must use getCourseID and setCourseID.
     */
    private int courseID;
    /**
     * status is a bare int code and stays 0 until set.
     */
    private int status;

    public Response() {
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

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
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
