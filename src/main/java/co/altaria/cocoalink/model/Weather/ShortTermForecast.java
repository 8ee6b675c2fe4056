/*
 * Bundles one slot of a day's forecast: a time string, a Condition and a temperature string, set
 * through the constructor or the setters. Nothing here parses or checks the formats described
 * below; readers split time and temperature themselves.
 */
package co.altaria.cocoalink.model.Weather;

/**
 * Forecast for one slot of the day. time has at least three space-separated parts, the third being
 * AM or PM; temperature starts with a whole number before a space.
 */
public class ShortTermForecast {
    private String time;
    private Condition condition;
    /**
     * One string, not a Temperature: a slot has one reading where a day has a high and a low.
     */
    private String temperature;

    public ShortTermForecast() {
    }

    public ShortTermForecast(String time, Condition condition, String temperature) {
        this.time = time;
        this.condition = condition;
        this.temperature = temperature;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }
}
