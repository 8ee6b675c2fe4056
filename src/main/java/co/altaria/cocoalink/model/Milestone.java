/*
 * Mutable holder of an id, a title and an int value, all filled through setters after the empty
 * constructor.
 */
package co.altaria.cocoalink.model;

/**
 * Gamification milestone; title comes from the JSON "name".
 */
public class Milestone {
    private int id;
    private String title;
    /**
     * value is 0 until set, and this class puts no bounds on it.
     */
    private int value;

    public Milestone() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
