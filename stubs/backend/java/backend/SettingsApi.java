// Part of the backend stand-in: a user's settings (/api/sync-preferences) and climate-smart level
// (/api/sync-level).
package backend;

import com.google.gson.JsonElement;

final class SettingsApi {

    private SettingsApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "/api/sync-preferences", request -> {
            State.User user = state.user(request.number("user_id", 0));
            if (user == null) {
                return Backend.error("1001", "Unknown user");
            }
            String allowTracking = request.text("allow_tracking");
            JsonElement rows = request.json() == null ? null : request.json().get("tracking_data");
            if (!allowTracking.equals("0") && !allowTracking.equals("1") || rows == null || !rows.isJsonArray()) {
                return Backend.error("1001", "allow_tracking and tracking_data are required");
            }
            user.allowTracking = allowTracking.equals("1");
            user.climateImpactZone = request.number("climate_impact_zone", 0);
            user.defaultLocation = request.text("default_location");
            user.userLevel = request.number("user_level", user.userLevel);
            user.trackingData.clear();
            for (JsonElement row : rows.getAsJsonArray()) {
                user.trackingData.add(row.getAsJsonObject());
            }
            return Backend.ok();
        });
        backend.on("POST", "/api/sync-level", request -> {
            State.User user = state.user(request.number("user_id", 0));
            if (user == null) {
                return Backend.error("1001", "Unknown user");
            }
            int level = request.number("user_level", 0);
            if (level < 1 || level > 4) {
                return Backend.error("1005", "user_level must be 1 to 4");
            }
            user.userLevel = level;
            return Backend.ok();
        });
    }
}
