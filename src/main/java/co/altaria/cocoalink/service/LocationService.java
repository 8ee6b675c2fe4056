/*
 * Started service that turns GPS fixes into app-wide broadcasts. Each start fetches the last known
 * fix and sends it at once, if there is one, then registers itself as the listener for further
 * fixes; every fix goes out through onLocationChanged. Missing location permission ends the
 * service after the error is logged, and onDestroy unregisters the listener.
 */
package co.altaria.cocoalink.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import co.altaria.cocoalink.utility.StaticUtils;

/**
 * Sends the device's location as USER_LOCATION_BROADCAST (extra user_location): the last known fix
 * at once, then every update at the rate of StaticUtils.getLocationRequestConfiguration.
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Set only in onStartCommand, so it is null if the service is destroyed before its first
     * start.
     */
    LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Can be null before the first GPS fix; nothing is sent then until an update arrives.
            Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnown != null) {
                onLocationChanged(lastKnown);
            }
            // Minimum distance 0, so only the 600000 ms interval limits how often updates come.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    StaticUtils.getLocationRequestConfiguration().getInterval(), 0, this);
        } catch (SecurityException e) {
            // Thrown when the location permission is missing; the service logs the error and stops
            // instead of crashing.
            StaticUtils.saveErrorLogs(this, e);
            stopSelf();
        }
        // The system may restart the service after killing it, which runs this method again and
        // asks for updates anew.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        sendBroadcast(new Intent("co.altaria.cocoalink.USER_LOCATION_BROADCAST").putExtra("user_location", location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        // Guards a destroy that comes before onStartCommand ever set the manager.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
