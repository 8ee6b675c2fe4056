// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.bug;

import com.instabug.bug.model.Bug;

/** Holds the bug in progress; there is no service to submit to, so submitBugs sends nothing. */
public class BugReportController {
    private static BugReportController instance;

    private Bug bug;

    private BugReportController() {
    }

    public static synchronized BugReportController getInstance() {
        if (instance == null) {
            instance = new BugReportController();
        }
        return instance;
    }

    /** The bug in progress; one is started if there is none. */
    public synchronized Bug getBug() {
        if (bug == null) {
            bug = new Bug();
        }
        return bug;
    }

    public static void submitBugs() {
    }
}
