// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.bug.database;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

/** Bug rows kept in memory (no database here): the columns last written per bug id. */
public final class BugStateUpdater {
    private static final Map<String, ContentValues> bugs = new HashMap<>();

    private BugStateUpdater() {
    }

    public static synchronized void updateBug(String bugId, ContentValues values) {
        ContentValues row = bugs.get(bugId);
        if (row == null) {
            row = new ContentValues();
            bugs.put(bugId, row);
        }
        row.putAll(values);
    }

    /** The columns stored for this bug so far (a copy), or null if it was never updated. */
    public static synchronized ContentValues getBug(String bugId) {
        ContentValues row = bugs.get(bugId);
        return row == null ? null : new ContentValues(row);
    }
}
