/*
 * A plain bean with a no-arg constructor and a setter for each field, so it starts empty and is
 * filled one field at a time. Start time, end time and duration are kept as unparsed strings, and
 * status as a bare int; nothing here checks that they agree.
 */
package co.altaria.cocoalink.model;

/**
 * One row of the app_logs table: a span of app use.
 */
public class AppLog {
    private int id;
    private int userId;
    private String startTime;
    private String endTime;
    private String duration;
    private int status;

    public AppLog() {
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
