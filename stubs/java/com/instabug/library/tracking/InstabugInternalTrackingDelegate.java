// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.library.tracking;

import android.app.Activity;

/** Nothing tracks activities here (the SDK is never started), so there is no current activity. */
public class InstabugInternalTrackingDelegate {
    private static InstabugInternalTrackingDelegate instance;

    private InstabugInternalTrackingDelegate() {
    }

    public static synchronized InstabugInternalTrackingDelegate getInstance() {
        if (instance == null) {
            instance = new InstabugInternalTrackingDelegate();
        }
        return instance;
    }

    public Activity getCurrentActivity() {
        return null;
    }
}
