/*
 * Stand-in for Google Play services' GoogleMap (not served by Maven Central in this API; the map is
 * Google's renderer). It keeps the camera, the markers and the listeners, works out what the view
 * shows in Web Mercator, and draws nothing but the info window of a marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private int nextMarkerId;
    private View infoWindow;
    private boolean myLocationEnabled;
    /**
     * Nothing in this stub ever calls the marker-click or info-window-click listener, because it
     * draws no markers to tap; Google Play services calls them when the user taps.
     */
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** New fixes from the device go to the OnMyLocationChangeListener. */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The camera settles at once, so the camera listener hears of it at once. */
    public void moveCamera(CameraUpdate update) {
        camera = update.apply(this);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, where the user may tap one. */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void clear() {
        markers.clear();
        view.removeView(infoWindow);
        infoWindow = null;
    }

    /** Called by Marker.showInfoWindow: the adapter's window, else its contents, else the title. */
    public void showInfoWindow(Marker marker) {
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        // Here the adapter's contents become the whole window, whereas Google Play services puts
        // them inside its default window frame.
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            // This default window shows only the title; Google Play services' default window also
            // shows the snippet.
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setBackgroundColor(0xFFFFFFFF);
            window = title;
        }
        view.removeView(infoWindow);
        infoWindow = window;
        // The window is centred in the view here, not placed above the marker as in Google Play
        // services.
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        LocationManager manager = locationManager();
        if (enabled) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener,
                    Looper.getMainLooper());
        } else {
            manager.removeUpdates(locationListener);
        }
    }

    /** With my-location on, the device's last fix (GPS, else network). */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        Location location = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location
                : locationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    private LocationManager locationManager() {
        return (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The view's size in pixels; 256 x 256 until it is laid out. */
    int width() {
        return view.getWidth() > 0 ? view.getWidth() : 256;
    }

    int height() {
        return view.getHeight() > 0 ? view.getHeight() : 256;
    }
}
