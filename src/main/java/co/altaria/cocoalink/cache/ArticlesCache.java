/*
 * Turns a server article JSON into an Article with its main post, content parts, tags, related
 * posts and optional quiz, handing posts, tags and the quiz to PostsCache, TagsCache and
 * QuizCache. getArticle needs details, parts, tags and related to be present and returns null when
 * any read fails; getParts and getPart map the parts array one object at a time.
 */
package co.altaria.cocoalink.cache;

import android.content.Context;
import android.util.Log;

import co.altaria.cocoalink.model.Article;
import co.altaria.cocoalink.model.Part;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticlesCache {

    public Article getArticle(Context context, JSONObject jsonObject){
        try {
            Article article = new Article();
            article.setPost(new PostsCache().getPost(jsonObject.getJSONObject("details")));
            article.setParts(getParts(jsonObject.getJSONArray("parts")));
            article.setTags(new TagsCache().getTags(jsonObject.getJSONArray("tags")));
            article.setPosts(new PostsCache().getPosts(jsonObject.getJSONArray("related")));
            // isNull is true both for an explicit null and for a missing key, so an article
            // without a quiz gets a null quiz rather than failing.
            article.setQuiz(jsonObject.isNull("quiz") ? null : new QuizCache().getQuiz(context, jsonObject.getJSONObject("quiz")));
            return article;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<Part> getParts(JSONArray jsonArray){
        ArrayList<Part> parts = new ArrayList<>();
        try {
            // getPart catches its own errors and returns null, so a bad part adds a null entry;
            // only an element that is not an object ends the loop, and the parts read so far are
            // returned.
            for(int x = 0; x < jsonArray.length(); x++){
                Part part = getPart(jsonArray.getJSONObject(x));
                parts.add(part);
            }
            return parts;
        }
        catch (Exception e){
            e.printStackTrace();
            return parts;
        }
    }

    public Part getPart(JSONObject jsonObject){
        try {
            Part part = new Part();
            // Ids are read as strings and parsed: "12" and a JSON number 12 both give 12, while
            // "12.5" or null throws and the part becomes null.
            part.setId(Integer.parseInt(jsonObject.getString("id")));
            part.setPostId(Integer.parseInt(jsonObject.getString("post_id")));
            part.setPostPartTypeId(Integer.parseInt(jsonObject.getString("post_part_type_id")));
            // Null or missing text fields become empty strings, so a parsed part never holds null
            // content, extra content or caption.
            part.setContent(jsonObject.isNull("content") ? "" : jsonObject.getString("content"));
            part.setExtContent(jsonObject.isNull("ext_content") ? "" : jsonObject.getString("ext_content"));
            part.setCaption(jsonObject.isNull("caption") ? "" : jsonObject.getString("caption"));
            Log.d("Cocoalink 2.0", "Part id: " + jsonObject.getString("id"));
            Log.d("Cocoalink 2.0", "Part post id: " + jsonObject.getString("post_id"));
            Log.d("Cocoalink 2.0", "Part post type id: " + jsonObject.getString("post_part_type_id"));
            Log.d("Cocoalink 2.0", "Part post content: " + part.getContent());
            Log.d("Cocoalink 2.0", "Part post caption: " + part.getCaption());
            return part;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
