// Stand-in for Google Maps (served only from 17.0.0, which needs AndroidX; a map renderer): only the members this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
