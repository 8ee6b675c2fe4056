// Part of the backend stand-in: push token registration (/api/update-device-token) and the daily
// log upload (/api/sync-logs).
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackgroundApi {

    /** Every log upload as it arrived, oldest first. */
    public static final List<JsonObject> logUploads = new ArrayList<>();

    private BackgroundApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "/api/update-device-token", request -> {
            String deviceId = request.text("device_id");
            String token = request.text("device_code");
            if (deviceId.isEmpty() || token.isEmpty()) {
                return Backend.error("1001", "device_id and device_code are required");
            }
            Map<String, String> install = state.installs.computeIfAbsent(deviceId, id -> new LinkedHashMap<>());
            for (String field : new String[]{"android_version", "version_name", "version_code", "device_model", "device_code"}) {
                install.put(field, request.text(field));
            }
            State.User user = state.user(request.number("user_id", 0));
            if (user != null) {
                user.deviceCode = token;
                if (!user.devices.contains(deviceId)) {
                    user.devices.add(deviceId);
                }
            }
            return Backend.ok();
        });
        backend.on("POST", "/api/sync-logs", request -> {
            if (request.json() == null) {
                return Backend.error("1001", "the logs must be a JSON object");
            }
            logUploads.add(request.json());
            return Backend.ok();
        });
    }
}
