// Plain stand-in for the Google Maps SDK class Marker (Play services are missing here): shown as a
// TextView with its title; the icon's drawable resource is that view's background.
package com.google.android.gms.maps.model;

import android.widget.TextView;

public final class Marker {
    private final LatLng position;
    private final String snippet;
    private final TextView view;

    /** Used by the stand-in GoogleMap.addMarker; the app never calls it. */
    public Marker(MarkerOptions options, TextView view) {
        this.position = options.position;
        this.snippet = options.snippet;
        this.view = view;
        view.setText(options.title);
        view.setContentDescription(options.title);
        if (options.icon != null) {
            setIcon(options.icon);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setBackgroundResource(icon.resourceId);
    }
}
