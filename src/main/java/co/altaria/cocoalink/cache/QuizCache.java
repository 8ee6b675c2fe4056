/*
 * Builds a Quiz from a JSON object and delegates its questions to QuestionsCache, so the quiz
 * holds only questions that have no stored response. Any failure is printed and returns null.
 */
package co.altaria.cocoalink.cache;

import android.content.Context;
import android.util.Log;

import co.altaria.cocoalink.model.Quiz;

import org.json.JSONObject;

public class QuizCache {

    public Quiz getQuiz(Context context, JSONObject object) {
        try {
            Quiz quiz = new Quiz();
            quiz.setId(object.getInt("id"));
            // The post's id, which the filter of answered questions below looks responses up by
            quiz.setPostId(object.getInt("post_id"));
            quiz.setTitle(object.getString("title"));
            quiz.setDescription(object.getString("description"));
            // The post id must be set before this call, because the question filter reads
            // quiz.getPostId() for its database lookups.
            QuestionsCache cache = new QuestionsCache();
            quiz.setQuestions(cache.getQuestions(context, quiz, object.getJSONArray("questions")));
            // taken is read after the questions, so a bad taken value discards a quiz whose
            // questions were already filtered.
            quiz.setTaken(object.getInt("taken"));
            Log.d("Cocoalink 2.0", "Hello " + quiz.getQuestions());
            Log.d("Cocoalink 2.0", "Quiz Id: " + quiz.getId());
            Log.d("Cocoalink 2.0", "Quiz Post Id: " + quiz.getPostId());
            Log.d("Cocoalink 2.0", "Quiz Title: " + quiz.getTitle());
            Log.d("Cocoalink 2.0", "Quiz Description: " + quiz.getDescription());
            Log.d("Cocoalink 2.0", "Quiz Taken: " + quiz.getTaken());
            return quiz;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
