/*
 * Stand-in for Google Play services' VisibleRegion (not served by Maven Central in this API).
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    /**
     * This stub holds only the bounds, while the library also gives four corner points.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
