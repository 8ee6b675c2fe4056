/*
 * Builds one Course from a detail response: the scalar fields come from the details object and its
 * nested rating object, lessons are parsed by PostsCache and the ranking by UsersCache. Any
 * missing required key or wrong type makes the method return null instead of a partial course.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Course;

import org.json.JSONObject;

public class CourseCache {

    public Course getCourse(JSONObject jsonObject){
        try {
            Course course = new Course();
            // Each field below re-reads details from the root; the details object and its rating
            // object must both be present.
            course.setId(jsonObject.getJSONObject("details").getInt("id"));
            course.setTitle(jsonObject.getJSONObject("details").getString("title"));
            course.setDescription(jsonObject.getJSONObject("details").getString("description"));
            course.setUserId(jsonObject.getJSONObject("details").getInt("user_id"));
            course.setUserName(jsonObject.getJSONObject("details").getString("user_name"));
            // Ratings are kept as text; a null or absent rating becomes "0.0" and a null or absent
            // review the empty string.
            course.setUserRating(jsonObject.getJSONObject("details").getJSONObject("rating").isNull("user_rating") ? "0.0" : jsonObject.getJSONObject("details").getJSONObject("rating").getString("user_rating"));
            course.setUserReview(jsonObject.getJSONObject("details").getJSONObject("rating").isNull("user_review") ? "" : jsonObject.getJSONObject("details").getJSONObject("rating").getString("user_review"));
            course.setAverageRating(jsonObject.getJSONObject("details").getJSONObject("rating").isNull("average_rating") ? "0.0" : jsonObject.getJSONObject("details").getJSONObject("rating").getString("average_rating"));
            // Points must be present as numbers; a null or non-numeric value throws and the whole
            // course is discarded.
            course.setTotalPoints(jsonObject.getJSONObject("details").getInt("total_points"));
            course.setEarnedPoints(jsonObject.getJSONObject("details").getInt("earned_points"));
            course.setTaken(jsonObject.getJSONObject("details").getString("taken"));
            // The lessons and ranking arrays are required too; their entries are mapped by
            // PostsCache and UsersCache.
            course.setPosts(new PostsCache().getPosts(jsonObject.getJSONArray("lessons")));
            course.setRankings(new UsersCache().getUsers(jsonObject.getJSONArray("ranking")));
            Log.d("Cocoalink 2.0", "Course Id: " + course.getId());
            Log.d("Cocoalink 2.0", "Course Title: " + course.getTitle());
            Log.d("Cocoalink 2.0", "Course Description: " + course.getDescription());
            Log.d("Cocoalink 2.0", "Course User id: " + course.getUserId());
            Log.d("Cocoalink 2.0", "Course User Name: " + course.getUserName());
            Log.d("Cocoalink 2.0", "Course Average Rating: " + course.getAverageRating());
            Log.d("Cocoalink 2.0", "Course User Rating: " + course.getUserRating());
            Log.d("Cocoalink 2.0", "Course User Review: " + course.getUserReview());
            Log.d("Cocoalink 2.0", "Course Total Points: " + course.getTotalPoints());
            Log.d("Cocoalink 2.0", "Course Earned Points: " + course.getEarnedPoints());
            Log.d("Cocoalink 2.0", "Course Taken: " + course.getTaken());
            return course;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
