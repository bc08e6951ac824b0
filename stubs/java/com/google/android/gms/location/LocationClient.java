/*
 * Stand-in for Google Play services' LocationClient (not served by Maven Central in this API; the
 * fused location service is part of Google's services on a phone). It connects at once and gives
 * the last fix that Android's LocationManager holds.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        connected = true;
        // Here onConnected runs before connect returns, while Play services calls it later and
        // asynchronously.
        callbacks.onConnected(null);
    }

    public void disconnect() {
        connected = false;
        callbacks.onDisconnected();
    }

    public boolean isConnected() {
        return connected;
    }

    /** The GPS fix, else the network fix; null when the device has none. */
    public Location getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
