/*
 * The no-arg constructor leaves id 0, name null and selected false for filling through setters,
 * while the three-argument one sets all three at once. selected is a plain flag on the object, so
 * every holder of the same instance sees the same state.
 */
package co.altaria.cocoalink.model;

/**
 * Post category, with the user's selection state in the topics list.
 */
public class Category {
    private int id;
    private String name;
    private boolean selected;

    public Category() {
    }

    public Category(int id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
