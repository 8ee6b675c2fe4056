/*
 * Converts server JSON into Post models, both for lists and for the related content in
 * InputsCache. getPosts walks an array and calls getPost for each element. getPost copies the
 * required fields and gives optional ones (gist, user and category names, like flag, rating, log
 * id, location) defaults when they are absent. Any exception inside getPost is passed to
 * StaticUtils.saveErrorLogs and printed, and the post comes back as null, so one bad field drops
 * that post instead of failing the caller.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Post;
import co.altaria.cocoalink.utility.StaticUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostsCache {

    /**
     * The try surrounds the loop: a null array returns an empty list, and a non-object element
     * stops the loop with the posts read so far. Posts that getPost rejects are added as null.
     */
    public ArrayList<Post> getPosts(JSONArray array) {
        ArrayList<Post> posts = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Post post = getPost(object);
                posts.add(post);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return posts;
    }

    public Post getPost(JSONObject object) {
        try {
            Post post = new Post();
            // id, title, cover media type and content, user id, category id, like count and both
            // timestamps are required; if any is missing, getPost returns null.
            post.setId(object.getInt("id"));
            post.setTitle(object.getString("title"));
            // A missing or JSON-null gist falls back to the title; for example,
            // {"title":"Harvest","gist":null} gives the gist "Harvest".
            String postDescription = object.isNull("gist") ? object.getString("title") : object.getString("gist");
            post.setGist(postDescription);
            post.setCoverMediaTypeId(object.getInt("cover_media_type_id"));
            post.setCoverMediaContent(object.getString("cover_media_content"));
            // has is true even when the value is JSON null, and getString then returns the text
            // "null"; only an absent key gives a null ext source.
            if (object.has("cover_media_ext_source"))
                post.setCoverMediaExtSource(object.getString("cover_media_ext_source"));
            else
                post.setCoverMediaExtSource(null);
            post.setUserId(object.getInt("user_id"));

            if (object.has("user_name")) {
                post.setUserName(object.getString("user_name"));
            } else {
                post.setUserName("");
            }

            post.setCategoryId(object.getInt("category_id"));
            // Unlike the name fields below, post_type goes through isNull, so both a missing and a
            // JSON-null value become "".
            post.setPostType(object.isNull("post_type") ? "" : object.getString("post_type"));

            if (object.has("category_name")) {
                post.setCategoryName(object.getString("category_name"));
            } else {
                post.setCategoryName("");
            }


            // A missing user_liked means not liked; getBoolean also accepts the strings "true" and
            // "false".
            if (object.has("user_liked")) {
                post.setUserLiked(object.getBoolean("user_liked"));
            } else {
                post.setUserLiked(false);
            }

            post.setLikeCount(object.getInt("like_count"));
            post.setCreatedAt(object.getString("created_at"));
            post.setUpdatedAt(object.getString("updated_at"));

            // When rating is present it must be a JSON object, or getJSONObject throws and the
            // post is lost. Inside it, null or missing entries default to "0.0" for the ratings
            // and "" for the review.
            if (object.has("rating")) {
                post.setUserRating(object.getJSONObject("rating").isNull("user_rating") ? "0.0" : object.getJSONObject("rating").getString("user_rating"));
                post.setUserReview(object.getJSONObject("rating").isNull("user_review") ? "" : object.getJSONObject("rating").getString("user_review"));
                post.setAverageRating(object.getJSONObject("rating").isNull("average_rating") ? "0.0" : object.getJSONObject("rating").getString("average_rating"));
            } else {
                post.setUserRating("0.0");
                post.setUserReview("");
                post.setAverageRating("0.0");
            }

            // The has check combined with isNull maps both an absent and a null log_id to 0.
            if (object.has("log_id")) {
                post.setLogId(object.isNull("log_id") ? 0 : object.getInt("log_id"));
            } else {
                post.setLogId(0);
            }

            // With location_info present, the country, region and district objects and their name
            // keys are all required; if any one is missing, getPost returns null.
            if (object.has("location_info")){
                post.setCountryLocationTag(object.getJSONObject("location_info").getJSONObject("country").getString("name"));
                post.setRegionLocationTag(object.getJSONObject("location_info").getJSONObject("region").getString("name"));
                post.setDistrictLocationTag(object.getJSONObject("location_info").getJSONObject("district").getString("name"));

                // getString renders a JSON null as the text "null", so comparing with "null" turns
                // a null id into 0 before getInt, which would throw on it. For example, country_id
                // null gives 0, and country_id 12 gives 12.
                post.setCountryID(object.getJSONObject("location_info").getJSONObject("country").getString("country_id").equals("null")  ? 0 : object.getJSONObject("location_info").getJSONObject("country").getInt("country_id"));
                post.setRegionID(object.getJSONObject("location_info").getJSONObject("region").getString("region_id").equals("null")  ? 0 : object.getJSONObject("location_info").getJSONObject("region").getInt("region_id"));
                post.setDistrictID(object.getJSONObject("location_info").getJSONObject("district").getString("district_id").equals("null") ? 0 : object.getJSONObject("location_info").getJSONObject("district").getInt("district_id"));

                Log.d("CSC Data Country", " " + object.getJSONObject("location_info").getJSONObject("country").getString("name"));
                Log.d("CSC Data Region", " " + object.getJSONObject("location_info").getJSONObject("region").getString("name"));
                Log.d("CSC Data District", " " + object.getJSONObject("location_info").getJSONObject("district").getString("name"));

                Log.d("CSC Data Country", " " + object.getJSONObject("location_info").getJSONObject("country").getString("country_id"));
                Log.d("CSC Data Region", " " + object.getJSONObject("location_info").getJSONObject("region").getString("region_id"));
                Log.d("CSC Data District", " " + object.getJSONObject("location_info").getJSONObject("district").getString("district_id"));
            } else {

                // Without location data, the names become "" and the ids 0, the same values a null
                // id gets above.
                post.setCountryLocationTag("");
                post.setRegionLocationTag("");
                post.setDistrictLocationTag("");

                post.setCountryID(0);
                post.setRegionID(0);
                post.setDistrictID(0);

                Log.d("CSC Data", " ");
                Log.d("CSC Data", " ");
                Log.d("CSC Data", " ");

                Log.d("CSC Data", " ");
                Log.d("CSC Data", " 0");
                Log.d("CSC Data", " 0");
                Log.d("CSC Data", " 0");
                Log.d("CSC Data", " 0");

            }

            Log.d("Cocoalink 2.0", "Post Id: " + post.getId());
            Log.d("Cocoalink 2.0", "Post Title: " + post.getTitle());
            Log.d("Cocoalink 2.0", "Post Gist: " + post.getGist());
            Log.d("Cocoalink 2.0", "Post Cover Media Type Id: " + post.getCoverMediaTypeId());
            Log.d("Cocoalink 2.0", "Post Cover Media Content: " + post.getCoverMediaContent());
            Log.d("Cocoalink 2.0", "Post User Id: " + post.getUserId());
            Log.d("Cocoalink 2.0", "Post User Name: " + post.getUserName());
            Log.d("Cocoalink 2.0", "Post Category Id: " + post.getCategoryId());
            Log.d("Cocoalink 2.0", "Post Category Name: " + post.getCategoryName());
            Log.d("Cocoalink 2.0", "Post Created At: " + post.getCreatedAt());
            Log.d("Cocoalink 2.0", "Post Updated At: " + post.getUpdatedAt());
            Log.d("Cocoalink 2.0", "Post User Rating: " + post.getUserRating());
            Log.d("Cocoalink 2.0", "Post User Review: " + post.getUserReview());
            Log.d("Cocoalink 2.0", "Post Average Rating: " + post.getAverageRating());
            Log.d("Cocoalink 2.0", "Post Log Id: " + post.getLogId());
            return post;
        } catch (Exception e) {
            // The first argument is passed as null; the exception is then printed, and the method
            // falls through to return null.
            StaticUtils.saveErrorLogs(null, e);
            e.printStackTrace();
        }
        return null;
    }

    public void updatePost(JSONArray array, Post post) {
    }
}
