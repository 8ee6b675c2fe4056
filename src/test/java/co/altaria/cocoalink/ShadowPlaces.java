/*
 * Geocoder.getFromLocation is answered from an in-memory list that tests fill with add. The list
 * is static, but places() ties it to the current RuntimeEnvironment application and empties it the
 * first time a new application reaches it, so places never carry over from one test to the next. A
 * lookup returns, in insertion order, up to maxResults stored places that lie within 0.1 degrees
 * of the point asked for.
 */
package co.altaria.cocoalink;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part (robolectric.properties): a phone's Geocoder asks a network service; here it
 * knows the places the running test adds, each answering for about 10 km around it.
 */
@Implements(Geocoder.class)
public class ShadowPlaces {
    private static final List<Address> places = new ArrayList<>();
    /**
     * Holds the application the list belongs to; it is compared by identity, and null before the
     * first use.
     */
    private static Object test;

    /** The places of the running test (each test has its own application). */
    private static List<Address> places() {
        if (test != RuntimeEnvironment.getApplication()) {
            test = RuntimeEnvironment.getApplication();
            places.clear();
        }
        return places;
    }

    public static void add(double latitude, double longitude, String locality) {
        Address place = new Address(Locale.getDefault());
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setLocality(locality);
        places().add(place);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : places()) {
            // Distance is measured in plain degrees. A place at (6.70, -1.62) answers (6.75,
            // -1.60), since hypot(0.05, 0.02) is about 0.054, but not (6.85, -1.62), at 0.15. Once
            // maxResults places are found, the rest are skipped, and a maxResults of 0 gives an
            // empty list.
            if (found.size() < maxResults && Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude) < 0.1) {
                found.add(place);
            }
        }
        return found;
    }
}
