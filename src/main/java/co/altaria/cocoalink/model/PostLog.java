/*
 * Mutable record of one post viewing session, tying a userId to a postId with start and end times,
 * a duration, a logId and a status. It is filled through setters after the empty constructor.
 */
package co.altaria.cocoalink.model;

/**
 * One row of the post_logs table: a post viewing session.
 */
public class PostLog {
    private int id;
    private int userId;
    private int postId;
    /**
     * startTime, endTime and duration are all Strings. duration is stored rather than derived, so
     * nothing here keeps it equal to endTime minus startTime.
     */
    private String startTime;
    private String endTime;
    private String duration;
    private int logId;
    /**
     * status is a bare int code and stays 0 until set.
     */
    private int status;
    /**
     * viewCount has a setter but no getter, so once set it cannot be read back through this class.
     */
    private int viewCount;

    public PostLog() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }
}
