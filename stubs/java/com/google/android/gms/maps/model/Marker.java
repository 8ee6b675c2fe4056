// Stand-in for Google Maps (served only from 17.0.0, which needs AndroidX; a map renderer): only the members this app calls.
package com.google.android.gms.maps.model;

/** A marker the map holds; nothing is drawn. */
public class Marker {
    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
