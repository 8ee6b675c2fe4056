/*
 * Builds Milestone models from server JSON: getMilestones passes each array element to
 * getMilestone, which reads the id, name and value. Failures are printed and yield null entries or
 * a shorter list instead of an exception.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Milestone;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MilestonesCache {

    /**
     * A null array gives an empty list, and a non-object element stops the loop with the
     * milestones read before it.
     */
    public ArrayList<Milestone> getMilestones(JSONArray array) {
        ArrayList<Milestone> milestones = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Milestone milestone = getMilestone(object);
                milestones.add(milestone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return milestones;
    }

    public Milestone getMilestone(JSONObject object) {
        try {
            Milestone milestone = new Milestone();
            milestone.setId(object.getInt("id"));
            // The JSON key is name, but it is stored as the milestone's title.
            milestone.setTitle(object.getString("name"));
            milestone.setValue(object.getInt("value"));
            Log.d("Cocoalink 2.0", "Milestone Id: " + milestone.getId());
            Log.d("Cocoalink 2.0", "Milestone Name: " + milestone.getTitle());
            Log.d("Cocoalink 2.0", "Milestone Value: " + milestone.getValue());
            return milestone;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
