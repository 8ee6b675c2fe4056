// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.library.internal.video;

/** Only its Action type is used: what the processing service announces on its event bus. */
public final class VideoProcessingService {
    private VideoProcessingService() {
    }

    public enum Action {
        STOP
    }
}
