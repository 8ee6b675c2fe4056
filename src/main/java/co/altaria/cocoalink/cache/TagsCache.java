/*
 * Maps a JSON array of tags to Tag models through getTags and getTag, each tag reading its id and
 * name. Errors are printed, and failures give null entries or a shortened list.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Tag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsCache {

    /**
     * A non-object element stops the loop and keeps the tags read before it; an empty or null
     * array gives an empty list.
     */
    public ArrayList<Tag> getTags(JSONArray array) {
        ArrayList<Tag> tags = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Tag tag = getTag(object);
                tags.add(tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tags;
    }

    public Tag getTag(JSONObject object) {
        try {
            Tag tag = new Tag();
            tag.setId(object.getInt("id"));
            tag.setName(object.getString("name"));
            Log.d("Cocoalink 2.0", "Tag Id: " + tag.getId());
            Log.d("Cocoalink 2.0", "Tag Name: " + tag.getName());
            return tag;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
