/*
 * Turns JSON arrays and objects from the server into Input models. getInputs walks an array and
 * hands each element to getInput. getInput copies the scalar fields, reads the nested rating
 * object with defaults for null entries, and builds the related list through getRelatedContent,
 * which reuses PostsCache.getPost for each element. Parse failures are caught and printed rather
 * than thrown, so callers get shorter lists or null items instead of exceptions.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Input;
import co.altaria.cocoalink.model.Post;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputsCache {

    /**
     * The try wraps the whole loop. An element that is not a JSON object stops parsing, and the
     * inputs read so far are returned; a null array yields an empty list. An element that getInput
     * fails on is added as null.
     */
    public ArrayList<Input> getInputs(JSONArray array) {
        ArrayList<Input> inputs = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Input input = getInput(object);
                inputs.add(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inputs;
    }

    public Input getInput(JSONObject object) {
        try {
            Input input = new Input();
            input.setId(object.getInt("id"));
            input.setName(object.getString("name"));
            input.setDescription(object.getString("description"));
            input.setRecommended(object.getInt("recommended"));
            input.setPrice(object.getDouble("price"));
            input.setImage(object.getString("image"));
            // Unlike in PostsCache, the rating object is required here: if it is missing,
            // getJSONObject throws and the whole input becomes null. Inside it, a missing or null
            // user_rating becomes "0.0".
            input.setUserRating(object.getJSONObject("rating").isNull("user_rating") ? "0.0" : object.getJSONObject("rating").getString("user_rating"));
            input.setUserReview(object.getJSONObject("rating").isNull("user_review") ? "" : object.getJSONObject("rating").getString("user_review"));
            input.setAverageRating(object.getJSONObject("rating").isNull("average_rating") ? "0.0" : object.getJSONObject("rating").getString("average_rating"));
            // A missing related array also makes getInput return null. Each related element is
            // parsed by a new PostsCache, and elements it rejects stay in the list as null.
            input.setRelatedContent(getRelatedContent(object.getJSONArray("related")));
            Log.d("Cocoalink 2.0", "Input Id: " + input.getId());
            Log.d("Cocoalink 2.0", "Input Name: " + input.getName());
            Log.d("Cocoalink 2.0", "Input Description: " + input.getDescription());
            Log.d("Cocoalink 2.0", "Input Recommended: " + input.getRecommended());
            Log.d("Cocoalink 2.0", "Input Price: " + input.getPrice());
            Log.d("Cocoalink 2.0", "Input Image: " + input.getImage());
            Log.d("Cocoalink 2.0", "Post User Rating: " + input.getUserRating());
            Log.d("Cocoalink 2.0", "Post User Review: " + input.getUserReview());
            Log.d("Cocoalink 2.0", "Post Average Rating: " + input.getAverageRating());
            return input;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when a required key is missing or has the wrong type.
        return null;
    }

    public ArrayList<Post> getRelatedContent(JSONArray array) {
        ArrayList<Post> posts = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Post post = new PostsCache().getPost(object);
                posts.add(post);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return posts;
    }
}
