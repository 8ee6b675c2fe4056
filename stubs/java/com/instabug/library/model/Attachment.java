// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.library.model;

/** A file attached to a bug. The id stays -1 until AttachmentsDbHelper.insert stores it. */
public class Attachment {
    private long id = -1;
    private final String name;
    private final Type type;
    private String localPath;
    private boolean videoEncoded;

    public Attachment(String name, String localPath, Type type) {
        this.name = name;
        this.localPath = localPath;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isVideoEncoded() {
        return videoEncoded;
    }

    public void setVideoEncoded(boolean videoEncoded) {
        this.videoEncoded = videoEncoded;
    }

    public enum Type {
        EXTRA_VIDEO
    }
}
