/*
 * Stand-in for Google Play services' BitmapDescriptorFactory (not served by Maven Central in this
 * API).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
