/*
 * Stand-in for Google Play services' Marker (not served by Maven Central in this API): a marker
 * that the stand-in map holds.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final String id;
    private final MarkerOptions options;

    /**
     * This constructor is public here, while the library's markers come only from addMarker.
     */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
