/*
 * Mutable inbox record filled through setters after the empty constructor. It keeps a local id and
 * a separate serverId, so the two numbers can differ for the same message.
 */
package co.altaria.cocoalink.model;

/**
 * Inbox message from the server or the messages table; read is 1 once read.
 */
public class Message {
    private int id;
    private int serverId;
    /**
     * type is a bare int code whose values are chosen by whoever fills the message.
     */
    private int type;
    private String title;
    private String message;
    private String date;
    /**
     * read is an int rather than a boolean, and a newly constructed Message has read 0, so it
     * counts as unread until setRead(1) is called.
     */
    private int read;

    public Message() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }
}
