/*
 * Loads the Google map of this fragment's child SupportMapFragment and marks the saved primary
 * location, if there is one. A tap reverse-geocodes the point on a background thread through
 * getAddress, then, back on the UI thread, marks it, writes both preferences and swaps
 * FragmentSettings into fragment_container. prefs is set in onCreateView and mMap in onMapReady,
 * and the tap handler relies on both.
 */
package co.altaria.cocoalink.fragment;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
 * The primary-location map opened from settings. A tap on the map stores that point as the primary
 * location ("lat,lng" in universal_default_location, its locality in default_location) and goes
 * back to settings.
 */
public class MapsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs.
     */
    private GoogleMap mMap;
    SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here because onCreateView always runs before the map callback and the tap handler
        // that read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return inflater.inflate(R.layout.fragment_maps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync returns at once; onMapReady is called later, when the map is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // An unset preference gives "", which splits into one element, so no marker is added;
        // "12.5,-3.25" splits into two parts and becomes LatLng(12.5, -3.25).
        String[] saved = prefs.getString("universal_default_location", "").split(",");
        if (saved.length == 2) {
            LatLng savedLatLng = new LatLng(Double.parseDouble(saved[0]), Double.parseDouble(saved[1]));
            mMap.addMarker(new MarkerOptions().position(savedLatLng).title(prefs.getString("default_location", "")));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(savedLatLng));
        }

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                // Uses Double's default string form, so latitude 12.5 and longitude -3.25 are
                // stored as "12.5,-3.25", the same form that onMapReady reads back.
                String location = point.latitude + "," + point.longitude;
                // The geocoder asks a network service, so the locality is looked up off the main
                // thread, as in MapsActivity, and the choice is kept back on it.
                new Thread(() -> {
                    // With ix = 3, an IOException is retried three times, so there are at most
                    // four geocoder calls before "" is returned.
                    String address = getAddress(point.latitude, point.longitude, 3);
                    // The user may have left the map meanwhile, as FragmentHome allows for
                    if (getActivity() == null || !isAdded()) return;
                    getActivity().runOnUiThread(() -> {
                        // When no locality is found, the raw "lat,lng" text serves as both the
                        // marker title and the stored name.
                        String locality = address == null || address.isEmpty() ? location : address;
                        mMap.addMarker(new MarkerOptions().position(point).title(locality));

                        prefs.edit()
                                .putString("universal_default_location", location)
                                .putString("default_location", locality)
                                .apply();

                        // Replaces this fragment in the container with no back-stack entry, which
                        // ends the map screen.
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.fragment_container, new FragmentSettings())
                                .commit();
                    });
                }).start();
            }
        });
    }

    /**
     * The locality of the first geocoder result, or "" when there is none; retried ix times on
     * IOException, as in MapsActivity.
     */
    public String getAddress(double lat, double lng, int ix) {
        String address = "";
        // A new Geocoder is made on every call, including each retry.
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> listAddresses = geocoder.getFromLocation(lat, lng, 1);
            if (listAddresses != null && !listAddresses.isEmpty()) {
                // getLocality() may return null; the tap handler treats null the same as "".
                address = listAddresses.get(0).getLocality();
            }
        } catch (IOException e) {
            // String.valueOf logs "null" when the exception has no message.
            Log.d("reportLocationException", String.valueOf(e.getMessage()));
            if (ix > 0) {
                address = getAddress(lat, lng, ix - 1);
            }
        }
        return address;
    }
}
