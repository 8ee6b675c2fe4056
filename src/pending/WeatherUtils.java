// Placeholder until the weather issue brings utility/WeatherUtils.java into the build.
package co.altaria.cocoalink.utility;

public class WeatherUtils {
    public static co.altaria.cocoalink.model.Weather.Weather getWeather(org.json.JSONObject json) {
        return null;
    }

    public static void getWeatherData(android.support.v4.app.FragmentActivity activity, com.google.android.gms.maps.model.LatLng latLng) {
    }
}
