/*
 * Mutable answer choice linked to its question by questionId, with a selected flag that can be
 * toggled. It is Serializable so it can travel inside a serialized Question's options list.
 */
package co.altaria.cocoalink.model;

import java.io.Serializable;

/**
 * Answer option of a quiz question.
 */
public class Option implements Serializable {
    private int id;
    /**
     * questionId should equal the id of the Question whose options list holds this option, but
     * nothing here enforces that.
     */
    private int questionId;
    private String title;
    /**
     * selected starts false and belongs to this instance, so reusing the same Option object in a
     * new context carries any earlier selection with it.
     */
    private boolean selected;

    public Option() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
