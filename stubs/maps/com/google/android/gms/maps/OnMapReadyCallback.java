// Plain stand-in for the Google Maps SDK interface OnMapReadyCallback (Play services are missing here):
// called by SupportMapFragment once its stand-in map view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
