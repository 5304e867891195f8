// Plain stand-in for the Google Maps SDK class BitmapDescriptorFactory (Play services are missing here):
// wraps a drawable resource id in a BitmapDescriptor.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
