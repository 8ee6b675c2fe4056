// Placeholder until the weather issue brings service/LocationService.java into the build.
package co.altaria.cocoalink.service;

public class LocationService extends android.app.Service {
    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
