/*
 * Maps a JSON array of course summaries to Course objects, reading id, title, description, author,
 * the nested rating and optional subscription fields. Each element is parsed on its own, and one
 * that fails is stored as null in the list.
 */
package co.altaria.cocoalink.cache;

import android.util.Log;

import co.altaria.cocoalink.model.Course;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoursesCache {

    public ArrayList<Course> getCourses(JSONArray jsonArray){
        ArrayList<Course> courses = new ArrayList<>();
        try {
            // Only an element that is not a JSON object ends the loop early, returning the courses
            // read so far.
            for(int x = 0; x < jsonArray.length(); x++){
                Course course = getCourse(jsonArray.getJSONObject(x));
                courses.add(course);
            }
            return courses;
        }
        catch (Exception e){
            e.printStackTrace();
            return courses;
        }
    }

    public Course getCourse(JSONObject jsonObject){
        try {
            Course course = new Course();
            course.setId(jsonObject.getInt("id"));
            course.setTitle(jsonObject.getString("title"));
            course.setDescription(jsonObject.getString("description"));
            course.setUserId(jsonObject.getInt("user_id"));
            course.setUserName(jsonObject.getString("user_name"));
            // The rating object is required; a null or absent user or average rating becomes
            // "0.0", a null or absent review the empty string.
            course.setUserRating(jsonObject.getJSONObject("rating").isNull("user_rating") ? "0.0" : jsonObject.getJSONObject("rating").getString("user_rating"));
            course.setUserReview(jsonObject.getJSONObject("rating").isNull("user_review") ? "" : jsonObject.getJSONObject("rating").getString("user_review"));
            course.setAverageRating(jsonObject.getJSONObject("rating").isNull("average_rating") ? "0.0" : jsonObject.getJSONObject("rating").getString("average_rating"));
            // An absent subscribers key gives 0; a key present with null makes getInt throw, and
            // the course becomes null.
            course.setSubscribers((jsonObject.has("subscribers")) ? jsonObject.getInt("subscribers") : 0);
            // Subscribed is true only when the key exists and its number is not zero, e.g. 1 gives
            // true, 0 or absence false.
            course.setSubscribed(jsonObject.has("subscribed") && jsonObject.getInt("subscribed") != 0);
            Log.d("Cocoalink 2.0", "Course Id: " + course.getId());
            Log.d("Cocoalink 2.0", "Course Title: " + course.getTitle());
            Log.d("Cocoalink 2.0", "Course Description: " + course.getDescription());
            Log.d("Cocoalink 2.0", "Course User id: " + course.getUserId());
            Log.d("Cocoalink 2.0", "Course User Name: " + course.getUserName());
            Log.d("Cocoalink 2.0", "Course Average Rating: " + course.getAverageRating());
            Log.d("Cocoalink 2.0", "Course User Rating: " + course.getUserRating());
            Log.d("Cocoalink 2.0", "Course User Review: " + course.getUserReview());
            Log.d("Cocoalink 2.0", "Course Subscribers: " + course.getSubscribers());
            Log.d("Cocoalink 2.0", "Course Is Subscribed: " + course.isSubscribed());
            return course;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
