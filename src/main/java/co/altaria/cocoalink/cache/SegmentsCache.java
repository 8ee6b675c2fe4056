/*
 * Converts a JSON array into Segment models, each holding an id and a segment id.
 */
package co.altaria.cocoalink.cache;

import co.altaria.cocoalink.model.Segment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentsCache {

    /**
     * The try sits inside the loop, so a bad element is skipped and later elements are still read.
     * A null array is not caught and throws.
     */
    public ArrayList<Segment> getSegments(JSONArray array) {
        ArrayList<Segment> segments = new ArrayList<>();
        for(int i = 0; i < array.length(); i++){
            Segment userSegment = new Segment();
            try {
                JSONObject object = array.getJSONObject(i);
                userSegment.setId(object.getInt("id"));
                userSegment.setSegmentId(object.getInt("segment_id"));
                segments.add(userSegment);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return segments;
    }
}
