/*
 * Stand-in for Google Play services' BitmapDescriptor (not served by Maven Central in this API):
 * a marker's symbol, here only its hue, since the stand-in map draws no markers.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
