// Part of the backend stand-in: the forecast of the feed's weather card (/api/weather), from the
// seed stations of weather.json: the one nearest to the place, its days counted from the date asked.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class WeatherApi {

    private WeatherApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("GET", "/api/weather", request -> {
            double lat;
            double lng;
            Calendar day = Calendar.getInstance();
            try {
                lat = Double.parseDouble(request.text("lat"));
                lng = Double.parseDouble(request.text("lng"));
                day.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(request.text("date")));
            } catch (NumberFormatException | ParseException e) {
                return Backend.error("1001", "lat, lng and date (yyyy-MM-dd) are required");
            }
            JsonObject seed = state.seed("weather.json").getAsJsonObject();
            JsonArray conditions = seed.getAsJsonArray("conditions");
            JsonObject station = null;
            double nearest = Double.MAX_VALUE;
            for (JsonElement element : seed.getAsJsonArray("stations")) {
                JsonObject candidate = element.getAsJsonObject();
                double distance = Math.hypot(candidate.get("lat").getAsDouble() - lat, candidate.get("lng").getAsDouble() - lng);
                if (distance < nearest) {
                    nearest = distance;
                    station = candidate;
                }
            }
            JsonArray days = station.getAsJsonArray("days");
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
            // Six-hourly slots from 06:00 AM of the date: morning, afternoon, evening, night, for three days.
            JsonArray shortTerm = new JsonArray();
            Calendar slot = (Calendar) day.clone();
            slot.set(Calendar.HOUR_OF_DAY, 6);
            for (int i = 0; i < 12; i++) {
                JsonArray values = days.get(i / 4).getAsJsonArray();
                int low = values.get(4).getAsInt();
                int high = values.get(5).getAsInt();
                int[] temperatures = {low + 3, high, high - 3, low};
                JsonObject forecast = new JsonObject();
                forecast.addProperty("time", time.format(slot.getTime()));
                forecast.add("condition", condition(conditions, values.get(i % 4).getAsInt()));
                forecast.addProperty("temperature", temperatures[i % 4] + " °C");
                shortTerm.add(forecast);
                slot.add(Calendar.HOUR_OF_DAY, 6);
            }
            // Each day's day (06:00 AM, the afternoon's condition) and night (06:00 PM).
            JsonArray forecasts = new JsonArray();
            Calendar date = (Calendar) day.clone();
            for (JsonElement element : days) {
                JsonArray values = element.getAsJsonArray();
                for (int part = 0; part < 2; part++) {
                    date.set(Calendar.HOUR_OF_DAY, part == 0 ? 6 : 18);
                    JsonObject temperature = new JsonObject();
                    temperature.addProperty("high", values.get(5).getAsInt() + " °C");
                    temperature.addProperty("low", values.get(4).getAsInt() + " °C");
                    JsonObject forecast = new JsonObject();
                    forecast.addProperty("time", time.format(date.getTime()));
                    forecast.add("condition", condition(conditions, values.get(part == 0 ? 1 : 3).getAsInt()));
                    forecast.add("temperature", temperature);
                    forecasts.add(forecast);
                }
                date.add(Calendar.DAY_OF_MONTH, 1);
            }
            JsonObject answer = Backend.ok();
            answer.addProperty("station", station.get("name").getAsString());
            answer.add("short_term_forecasts", shortTerm);
            answer.add("forecasts", forecasts);
            return answer;
        });
    }

    private static JsonObject condition(JsonArray conditions, int index) {
        JsonObject condition = new JsonObject();
        condition.addProperty("text", conditions.get(index).getAsString());
        return condition;
    }
}
