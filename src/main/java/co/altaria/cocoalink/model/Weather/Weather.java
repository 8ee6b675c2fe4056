/*
 * Top of the weather model: one station name with two lists, short-term slots and daily forecasts,
 * each element holding its own Condition. The constructor and setters store the lists as passed
 * rather than building new ones, and every field stays null after the no-argument constructor
 * until it is set.
 */
package co.altaria.cocoalink.model.Weather;

import java.util.List;

/**
 * Parsed weather data: the station name plus short-term and daily forecasts.
 */
public class Weather {
    private String station;
    /**
     * Slots within a day, as ShortTermForecast, while forecasts holds whole days.
     */
    private List<ShortTermForecast> shortTermForecasts;
    private List<Forecast> forecasts;

    public Weather() {
    }

    public Weather(String station, List<ShortTermForecast> shortTermForecasts, List<Forecast> forecasts) {
        this.station = station;
        this.shortTermForecasts = shortTermForecasts;
        this.forecasts = forecasts;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public List<ShortTermForecast> getShortTermForecasts() {
        return shortTermForecasts;
    }

    public void setShortTermForecasts(List<ShortTermForecast> shortTermForecasts) {
        this.shortTermForecasts = shortTermForecasts;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }

    public void setForecasts(List<Forecast> forecasts) {
        this.forecasts = forecasts;
    }
}
