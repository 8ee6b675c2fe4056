// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.library.internal.video;

/** No screen recorder on this machine: init does nothing and nothing is ever recording. */
public class InternalScreenRecordHelper {
    private static InternalScreenRecordHelper instance;

    private InternalScreenRecordHelper() {
    }

    public static synchronized InternalScreenRecordHelper getInstance() {
        if (instance == null) {
            instance = new InternalScreenRecordHelper();
        }
        return instance;
    }

    public void init() {
    }

    public boolean isRecording() {
        return false;
    }
}
