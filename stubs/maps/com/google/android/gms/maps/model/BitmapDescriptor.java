// Plain stand-in for the Google Maps SDK class BitmapDescriptor (Play services are missing here):
// just holds a drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
