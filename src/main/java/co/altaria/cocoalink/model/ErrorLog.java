/*
 * Mutable holder for one logged error: an int id, the exception text and its date, all filled
 * through setters after the empty constructor.
 */
package co.altaria.cocoalink.model;

/**
 * One row of the error_logs table.
 */
public class ErrorLog {
    private int id;
    private String exception;
    /**
     * date is a plain String, so any parsing or ordering of log rows by time is left to the
     * caller.
     */
    private String date;

    public ErrorLog() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
