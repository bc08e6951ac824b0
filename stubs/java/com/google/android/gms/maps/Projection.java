/*
 * Stand-in for Google Play services' Projection (not served by Maven Central in this API): what
 * the view shows, in Web Mercator with 256 pixel tiles. World coordinates run from 0 to 1.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {

    static final double TILE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double worldSize = TILE * Math.pow(2, camera.zoom);
        double x = x(camera.target.longitude);
        double y = y(camera.target.latitude);
        double halfWidth = width / 2.0 / worldSize;
        double halfHeight = height / 2.0 / worldSize;
        // When the view is wider than the world, these longitudes pass ±180 unwrapped, whereas
        // Google Play services' LatLng wraps longitudes into -180 to 180.
        LatLng southwest = new LatLng(latitude(y + halfHeight), longitude(x - halfWidth));
        LatLng northeast = new LatLng(latitude(y - halfHeight), longitude(x + halfWidth));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
