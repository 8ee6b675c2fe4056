// Stand-in for Instabug (the served versions are not of this API; a bug-report service): only the members VideoAttachmentManager calls.
package com.instabug.library.internal.storage.cache;

import android.content.ContentValues;

import com.instabug.library.model.Attachment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attachment rows kept in memory (no database here), keyed by bug id. update applies the
 * "local_path" and "video_encoded" columns.
 */
public final class AttachmentsDbHelper {
    private static final Map<Long, Attachment> rows = new LinkedHashMap<>();
    private static final Map<Long, String> bugIds = new LinkedHashMap<>();
    private static long nextId = 1;

    private AttachmentsDbHelper() {
    }

    public static synchronized long insert(Attachment attachment, String bugId) {
        long id = nextId++;
        attachment.setId(id);
        rows.put(id, attachment);
        bugIds.put(id, bugId);
        return id;
    }

    public static synchronized ArrayList<Attachment> retrieve(String bugId) {
        ArrayList<Attachment> result = new ArrayList<>();
        for (Map.Entry<Long, Attachment> row : rows.entrySet()) {
            if (bugId.equals(bugIds.get(row.getKey()))) {
                result.add(row.getValue());
            }
        }
        return result;
    }

    public static synchronized void delete(long id) {
        rows.remove(id);
        bugIds.remove(id);
    }

    public static synchronized void delete(String name, String bugId) {
        Long id = find(name, bugId);
        if (id != null) {
            delete(id);
        }
    }

    public static synchronized void update(long id, ContentValues values) {
        Attachment attachment = rows.get(id);
        if (attachment == null) {
            return;
        }
        if (values.containsKey("local_path")) {
            attachment.setLocalPath(values.getAsString("local_path"));
        }
        if (values.containsKey("video_encoded")) {
            attachment.setVideoEncoded(Boolean.TRUE.equals(values.getAsBoolean("video_encoded")));
        }
    }

    public static synchronized void update(String name, String bugId, ContentValues values) {
        Long id = find(name, bugId);
        if (id != null) {
            update(id, values);
        }
    }

    private static Long find(String name, String bugId) {
        for (Map.Entry<Long, Attachment> row : rows.entrySet()) {
            if (row.getValue().getName() != null && row.getValue().getName().equals(name)
                    && bugId.equals(bugIds.get(row.getKey()))) {
                return row.getKey();
            }
        }
        return null;
    }
}
