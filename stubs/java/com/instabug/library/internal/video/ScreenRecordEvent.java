// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.library.internal.video;

import android.net.Uri;

/** status: 0 recorded (waiting for encoding), 1 encoded, 2 encoding failed. */
public class ScreenRecordEvent {
    private final int status;
    private final Uri videoUri;

    public ScreenRecordEvent(int status, Uri videoUri) {
        this.status = status;
        this.videoUri = videoUri;
    }

    public int getStatus() {
        return status;
    }

    public Uri getVideoUri() {
        return videoUri;
    }
}
