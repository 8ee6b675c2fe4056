package co.altaria.cocoalink.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import co.altaria.cocoalink.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Places a marker at the device's last known location, titled with its locality.
 */
public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, LocationListener {

    private GoogleMap mMap;
    LocationManager mLocationManager;
    String provider;
    Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is used only after onMapReady delivers it.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        Criteria criteria = new Criteria();
        // Passing false allows disabled providers to be chosen, so the cached fix may come from a
        // provider that is currently off.
        provider = mLocationManager.getBestProvider(criteria, false);
        // Without the location permission it is asked for first; once granted,
        // onRequestPermissionsResult runs this again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        // Returns null when no fix is cached.
        location = mLocationManager.getLastKnownLocation(provider);

        if (location != null) {
            final LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            // The geocoder asks a network service, so the locality is looked up off the main
            // thread and the marker is added back on it.
            new Thread(() -> {
                // The 3 allows three retries after the first attempt, so at most four geocoder
                // calls are made.
                String address = getAddress(userLatLng.latitude, userLatLng.longitude, 3);

                runOnUiThread(() -> {
                    String strMarkerAddress = address;

                    // A null or empty locality falls back to "My Location".
                    if (strMarkerAddress == null || strMarkerAddress.isEmpty()) {
                        strMarkerAddress = "My Location";
                    }

                    mMap.addMarker(new MarkerOptions().position(userLatLng).title(strMarkerAddress));
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(userLatLng));
                });
            }).start();
            // No location updates are requested in this class, so this is the only place the
            // stored location is set.
            onLocationChanged(location);
        } else {
            System.out.println("Location not available");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onMapReady(mMap);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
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

    /**
     * Returns the locality of the first geocoder result, or "" when there are no results. On
     * IOException it retries recursively while retries > 0, so retries = 3 gives up to four
     * attempts, all on the calling thread.
     */
    public String getAddress(double lat, double lng, int retries) {
        String address = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> listAddresses = geocoder.getFromLocation(lat, lng, 1);
            if (listAddresses != null && !listAddresses.isEmpty()) {
                address = listAddresses.get(0).getLocality();
            }
            Log.d("ReportLocation", " " + address);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("reportLocationException", e.getMessage());
            // Retry the lookup a limited number of times
            if (retries > 0) {
                address = getAddress(lat, lng, retries - 1);
            }
        }
        return address;
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
