/*
 * Holds one weather-condition string in a single mutable field; nothing here splits or checks the
 * fields described below.
 */
package co.altaria.cocoalink.model.Weather;

/**
 * Weather condition; text holds at least three ';'-separated fields, the second and third being
 * shown.
 */
public class Condition {
    private String text;

    public Condition() {
    }

    public Condition(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
