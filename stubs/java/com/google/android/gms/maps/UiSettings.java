/*
 * Stand-in for Google Play services' UiSettings (not served by Maven Central in this API): the
 * map's controls, which the stand-in map does not draw.
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean compassEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
