/*
 * Bundles one day's forecast: a time string, a Condition and a Temperature, set through the
 * constructor or the setters. No field is checked or parsed here, so the date and number formats
 * described below hold only as far as the code that builds these objects keeps them.
 */
package co.altaria.cocoalink.model.Weather;

/**
 * Daily forecast. time starts with the date before the first space; temperature values start with a
 * whole number before a space.
 */
public class Forecast {
    private String time;
    private Condition condition;
    /**
     * Holds both the day's high and low, unlike ShortTermForecast, whose temperature is one
     * string.
     */
    private Temperature temperature;

    public Forecast() {
    }

    public Forecast(String time, Condition condition, Temperature temperature) {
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

    public Temperature getTemperature() {
        return temperature;
    }

    public void setTemperature(Temperature temperature) {
        this.temperature = temperature;
    }
}
