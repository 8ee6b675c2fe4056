// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.bug.model;

import android.net.Uri;

import com.instabug.library.model.Attachment;

import java.util.ArrayList;
import java.util.List;

/** The bug being reported, kept in memory. */
public class Bug {
    private final List<Attachment> attachments = new ArrayList<>();
    private BugState bugState;

    public void addAttachment(Uri uri, Attachment.Type type) {
        attachments.add(new Attachment(uri.getLastPathSegment(), uri.getPath(), type));
    }

    public List<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    public void setBugState(BugState bugState) {
        this.bugState = bugState;
    }

    public BugState getBugState() {
        return bugState;
    }

    public enum BugState {
        WAITING_VIDEO, READY_TO_BE_SENT
    }
}
