/*
 * Builds an Editor profile from one JSON object and the editor's posts from a separate array, and
 * can map a posts array alone. Id and name are required, the other profile fields fall back to
 * empty text or "0.0" when null, and the posts go through PostsCache.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Editor;
import co.altaria.cocoalink.model.Post;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditorCache {

    /**
     * jsonObject holds the profile fields and jsonArray the editor's posts; if any required read
     * fails the method returns null.
     */
    public Editor getEditor(JSONObject jsonObject, JSONArray jsonArray){
        try {
            Editor editor = new Editor();
            editor.setId(jsonObject.getInt("id"));
            editor.setName(jsonObject.getString("name"));
            editor.setEmail(jsonObject.isNull("email") ? "" : jsonObject.getString("email"));
            editor.setPhone(jsonObject.isNull("phone") ? "" : jsonObject.getString("phone"));
            editor.setProfileImage(jsonObject.isNull("profile_image") ? "" : jsonObject.getString("profile_image"));
            editor.setFacebookUserId(jsonObject.isNull("facebook_user_id") ? "" : jsonObject.getString("facebook_user_id"));
            editor.setWorkTitle(jsonObject.isNull("work_title") ? "" : jsonObject.getString("work_title"));
            editor.setBio(jsonObject.isNull("bio") ? "" : jsonObject.getString("bio"));
            // The rating is kept as text and defaults to "0.0".
            editor.setRating(jsonObject.isNull("rating") ? "0.0" : jsonObject.getString("rating"));
            editor.setPosts(new PostsCache().getPosts(jsonArray));
            Log.d("Cocoalink 2.0", "Editor Id: " + editor.getId());
            Log.d("Cocoalink 2.0", "Editor Name: " + editor.getName());
            Log.d("Cocoalink 2.0", "Editor Email: " + editor.getEmail());
            Log.d("Cocoalink 2.0", "Editor Phone: " + editor.getPhone());
            Log.d("Cocoalink 2.0", "Editor Profile Image: " + editor.getProfileImage());
            Log.d("Cocoalink 2.0", "Editor Facebook User Id: " + editor.getFacebookUserId());
            Log.d("Cocoalink 2.0", "Editor Work Title: " + editor.getWorkTitle());
            Log.d("Cocoalink 2.0", "Editor Bio: " + editor.getBio());
            Log.d("Cocoalink 2.0", "Editor Rating: " + editor.getRating());
            return editor;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<Post> getPost(JSONArray jsonArray){
        ArrayList<Post> posts = new ArrayList<>();
        try {
            // A fresh PostsCache is made per element; an element that is not an object stops the
            // loop and the posts read so far are returned.
            for(int x = 0; x < jsonArray.length(); x++){
                Post post = new PostsCache().getPost(jsonArray.getJSONObject(x));
                posts.add(post);
            }
            return posts;
        }
        catch (Exception e){
            e.printStackTrace();
            return posts;
        }
    }
}
