// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.bug;

import android.content.Context;
import android.content.Intent;

public final class BugReportIntentFactory {
    /** There is no report screen here; the Intent names the action for whoever handles it in this app. */
    public static final String ACTION_BUG_REPORT = "com.instabug.bug.ACTION_BUG_REPORT";

    private BugReportIntentFactory() {
    }

    public static Intent createBugReportIntent(Context context) {
        return new Intent(ACTION_BUG_REPORT)
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
