/*
 * Stand-in for Google Play services' CameraUpdateFactory (not served by Maven Central in this API).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return newCameraPosition(new CameraPosition(target, zoom));
    }

    /** The bounds' centre, at the largest zoom at which the bounds and the padding fit the view. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                double north = Projection.y(bounds.northeast.latitude);
                double south = Projection.y(bounds.southwest.latitude);
                // Before the map view is laid out, its size reads as 256 by 256 here, so this stub
                // still returns a position, unlike Google Play services, which throws when the map
                // view has no size yet.
                double width = Math.max(1, map.width() - 2 * padding);
                double height = Math.max(1, map.height() - 2 * padding);
                double zoom = Math.min(log2(width / (Projection.TILE * (east - west))),
                        log2(height / (Projection.TILE * (south - north))));
                LatLng centre = new LatLng(Projection.latitude((north + south) / 2),
                        Projection.longitude((west + east) / 2));
                return new CameraPosition(centre, (float) Math.min(zoom, MAX_ZOOM));
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
