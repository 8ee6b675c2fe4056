/*
 * Turns a JSON ranking list into Ranking models: getUsers passes each element to getUser, which
 * reads the id, rank, image, name, achievement and total points. Errors are printed and yield null
 * entries or a shortened list.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Ranking;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersCache {

    /**
     * Entries that getUser cannot parse are stored as null, so the list keeps one slot per element
     * up to any non-object element, which ends the loop.
     */
    public ArrayList<Ranking> getUsers(JSONArray array) {
        ArrayList<Ranking> users = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Ranking user = getUser(object);
                users.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return users;
    }

    public Ranking getUser(JSONObject object) {
        try {
            Ranking user = new Ranking();
            // id, image and name tolerate missing or null values, which become 0 or "". rank and
            // total_points are required, and without either one the user is null.
            user.setId(object.isNull("id")? 0: object.getInt("id"));
            user.setRank(object.getInt("rank"));
            user.setImage(object.isNull("image")? "": object.getString("image"));
            user.setName(object.isNull("name")? "": object.getString("name"));
            // A missing or null achievement becomes "".
            user.setAchievement(object.isNull("achievement")? "": object.getString("achievement"));
            user.setTotalPoints(object.getInt("total_points"));
            Log.d("Cocoalink 2.0", "Ranking Id: " + user.getId());
            Log.d("Cocoalink 2.0", "Ranking Rank: " + user.getRank());
            Log.d("Cocoalink 2.0", "Ranking Name: " + user.getName());
            Log.d("Cocoalink 2.0", "Ranking Image: " + user.getImage());
            Log.d("Cocoalink 2.0", "Ranking Achievement: " + user.getAchievement());
            Log.d("Cocoalink 2.0", "Ranking Total Points: " + user.getTotalPoints());
            return user;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
