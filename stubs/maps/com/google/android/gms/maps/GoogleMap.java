// Plain stand-in for the Google Maps SDK class GoogleMap (Play services are missing here):
// each added marker becomes a clickable TextView (tag = its Marker) in the fragment's marker list.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout markerList;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private CameraUpdate camera;

    GoogleMap(View mapArea, LinearLayout markerList) {
        this.markerList = markerList;
        mapArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapClickListener != null) {
                    LatLng target = camera != null ? camera.target : null;
                    mapClickListener.onMapClick(target != null ? target : new LatLng(0, 0));
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        TextView view = new TextView(markerList.getContext());
        final Marker marker = new Marker(options, view);
        view.setTag(marker);
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value only matters to the real SDK (default info window / camera move).
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        markerList.addView(view);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
