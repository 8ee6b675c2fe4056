/*
 * A fixed id-and-title pair: both are set once in the constructor and only read afterwards, and
 * AgeGroupAdapter shows the title.
 */
package co.altaria.cocoalink.model;

/**
 * Age range offered by the sign-up spinner.
 */
public class AgeGroup {
    private int id;
    private String title;

    public AgeGroup(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
