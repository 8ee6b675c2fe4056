/*
 * Immutable pair of an int id and a display title, fixed once in the constructor and read back
 * only through getters.
 */
package co.altaria.cocoalink.model;

/**
 * Choice in the weather row's forecast spinner: 1 today, 2 week.
 */
public class ForecastType {
    private int id;
    private String title;

    public ForecastType(int id, String title) {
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
