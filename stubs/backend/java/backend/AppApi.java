// Part of the backend stand-in: device pre-registration (/api/app-initialize).
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

final class AppApi {

    private AppApi() {
    }

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "/api/app-initialize", request -> {
            String deviceId = request.text("device_id");
            if (deviceId.isEmpty()) {
                return Backend.error("1001", "device_id is required");
            }
            Map<String, String> install = new LinkedHashMap<>();
            for (String field : new String[]{"android_version", "version_name", "version_code", "device_model", "device_code"}) {
                install.put(field, request.text(field));
            }
            state.installs.put(deviceId, install);
            return Backend.ok();
        });
    }
}
