/*
 * Immutable title, message and color triple, set in the constructor and read only through getters.
 */
package co.altaria.cocoalink.model;

/**
 * Info attached to a climate map polygon as its tag; color is six hex digits without '#'.
 */
public class PolygonCSCMap {
    private String title;
    private String message;
    /**
     * Callers that need a #RRGGBB string must add the '#' themselves, for example "FF0000" becomes
     * "#FF0000".
     */
    private String color;

    public PolygonCSCMap(String title, String message, String color) {
        this.title = title;
        this.message = message;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getColor() {
        return color;
    }
}
