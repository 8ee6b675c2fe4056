/*
 * Fetches and decodes weather data. getWeatherData makes a blocking Ion request for the current
 * position and day and stores the raw JSON reply in default prefs under weather_xml. It then
 * broadcasts so listeners can reload. getWeather builds the Weather model from a JSONObject that
 * holds station, short_term_forecasts and forecasts.
 */
package co.altaria.cocoalink.utility;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import co.altaria.cocoalink.model.Weather.Condition;
import co.altaria.cocoalink.model.Weather.Forecast;
import co.altaria.cocoalink.model.Weather.ShortTermForecast;
import co.altaria.cocoalink.model.Weather.Temperature;
import co.altaria.cocoalink.model.Weather.Weather;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The weather of the feed: the forecast of the station nearest to the user, kept as JSON in prefs
 * weather_xml.
 */
public class WeatherUtils {

    /**
     * Fetches the forecast for the place and today's date, waiting for the answer (the feed also
     * calls it on a worker thread), keeps it in weather_xml and sends LOAD_WEATHER_DATA_BROADCAST.
     */
    public static void getWeatherData(FragmentActivity activity, LatLng latLng) {
        // Any failure is caught and passed to StaticUtils.saveErrorLogs, so the caller never sees
        // an exception and no broadcast goes out. This covers network errors, a reply without
        // status_code and parse errors.
        try {
            // get() on the returned future blocks the calling thread until the reply or an error
            // arrives. The date query is the text before the first space of getCurrentTimeStamp,
            // which is its date part.
            JsonObject result = Ion.with(activity)
                    .load("https://app.example/api/weather")
                    .addQuery("lat", String.valueOf(latLng.latitude))
                    .addQuery("lng", String.valueOf(latLng.longitude))
                    .addQuery("date", StaticUtils.getCurrentTimeStamp().split(" ")[0])
                    .asJsonObject()
                    .get();
            // Only a status_code of "1000" stores the reply and broadcasts. Any other reply is
            // dropped silently, and the weather_xml stored earlier stays as it was.
            if (result.get("status_code").getAsString().equals("1000")) {
                // commit() writes synchronously, so weather_xml is already saved when the
                // broadcast's receivers read it.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("weather_xml", result.toString()).commit();
                activity.sendBroadcast(new Intent("co.altaria.cocoalink.LOAD_WEATHER_DATA_BROADCAST"));
            }
        } catch (Exception e) {
            StaticUtils.saveErrorLogs(activity, e);
        }
    }

    /** The station, its short-term slots (time "yyyy-MM-dd hh:mm AM") and its daily forecasts. */
    public static Weather getWeather(JSONObject json) throws JSONException {
        // Each slot keeps time and temperature as strings and takes only the text of its nested
        // condition. A missing key throws JSONException to the caller.
        ArrayList<ShortTermForecast> shortTermForecasts = new ArrayList<>();
        JSONArray slots = json.getJSONArray("short_term_forecasts");
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            shortTermForecasts.add(new ShortTermForecast(slot.getString("time"),
                    new Condition(slot.getJSONObject("condition").getString("text")), slot.getString("temperature")));
        }
        ArrayList<Forecast> forecasts = new ArrayList<>();
        JSONArray days = json.getJSONArray("forecasts");
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            // high and low are read as strings from the day's nested temperature object.
            JSONObject temperature = day.getJSONObject("temperature");
            forecasts.add(new Forecast(day.getString("time"), new Condition(day.getJSONObject("condition").getString("text")),
                    new Temperature(temperature.getString("high"), temperature.getString("low"))));
        }
        // Empty arrays give empty lists, not an error.
        return new Weather(json.getString("station"), shortTermForecasts, forecasts);
    }
}
