/*
 * Parses quiz questions from server JSON and filters out those already answered. The Context
 * overload runs the plain JSONArray parse, then checks each question against stored responses in
 * Database. Each lookup is keyed by the quiz's post id, the question's quiz id and the question's
 * id. getQuestion builds each Question and its options through OptionsCache.
 */
package co.altaria.cocoalink.cache;

import android.content.Context;
import android.util.Log;

import co.altaria.cocoalink.database.Database;
import co.altaria.cocoalink.model.Question;
import co.altaria.cocoalink.model.Quiz;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionsCache {


    public ArrayList<Question> getQuestions(Context context, Quiz quiz, JSONArray array) {
        ArrayList<Question> questions = new ArrayList<>();
        // The database must be opened before getResponse is queried, and it is closed once the
        // filter has run.
        Database db = new Database(context);
        db.open();
        // Keep only the questions that have no stored response yet; a question that failed to
        // parse (null) is dropped
        for (Question question : getQuestions(array)) {
            if (question != null && db.getResponse(quiz.getPostId(), question.getQuizId(), question.getId()) == null) {
                questions.add(question);
            }
        }
        db.close();
        return questions;
    }

    /**
     * Returns every parsed element, including null for questions that getQuestion rejects, so
     * callers must skip nulls as the filtering overload does. A non-object element ends the loop
     * early.
     */
    public ArrayList<Question> getQuestions(JSONArray array) {
        ArrayList<Question> questions = new ArrayList<>();

        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Question question = getQuestion(object);
                questions.add(question);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return questions;
    }

    public Question getQuestion(JSONObject object) {
        try {
            Question question = new Question();
            question.setId(object.getInt("id"));
            question.setQuizId(object.getInt("quiz_id"));
            question.setTitle(object.getString("title"));
            question.setPoints(object.getInt("points"));
            // The answer is read as an integer. The options array is required, and a missing one
            // makes the question null.
            question.setAnswer(object.getInt("answer"));
            OptionsCache cache = new OptionsCache();
            question.setOptions(cache.getOptions(object.getJSONArray("options")));
            Log.d("Cocoalink 2.0", "Question Id: " + question.getId());
            Log.d("Cocoalink 2.0", "Question Quiz Id: " + question.getQuizId());
            Log.d("Cocoalink 2.0", "Question Title: " + question.getTitle());
            Log.d("Cocoalink 2.0", "Question Points: " + question.getPoints());
            Log.d("Cocoalink 2.0", "Question Answer: " + question.getAnswer());
            return question;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
