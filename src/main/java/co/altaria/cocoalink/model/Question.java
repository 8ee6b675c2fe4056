/*
 * Mutable quiz question tied to its quiz by quizId, carrying its points, the correct answer and
 * its list of Option objects. It is Serializable together with those options.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Quiz question; answer is the id of the correct option.
 */
public class Question implements Serializable {
    private int id;
    private int quizId;
    private String title;
    /**
     * points is stored per question, and nothing in this class adds points up across questions.
     */
    private int points;
    /**
     * answer holds an option id, not a position in the list, so a choice is checked by comparing
     * Option.getId() with it. For example, with options whose ids are 7, 8 and 9 and an answer of
     * 8, the second option is correct.
     */
    private int answer;
    /**
     * options stays null until set, and getOptions returns the same list without copying it.
     */
    private ArrayList<Option> options;

    public Question() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuizId() {
        return quizId;
    }

    public void setQuizId(int quizId) {
        this.quizId = quizId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }
}
