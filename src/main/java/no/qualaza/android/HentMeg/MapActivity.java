/*
 * Shows a Google map of route points passed as GeoJSON in the launching intent, and when the
 * intent also carries a callback it lets the user pick a node and returns it as the activity
 * result. onCreate sets up the drawer and the map, and initMap then reads the intent through
 * processExtraData, which adds markers and frames the camera. Camera changes drive loading: below
 * zoom 15 the map is cut back to the route markers, while at zoom 15 or more in pick mode, tiles
 * of TILE_SIZE degrees with no known node are requested through CallRestService. Those results are
 * merged into mapTags and drawn. routePoints, mapTags and callback are the state these steps
 * share.
 */
package no.qualaza.android.HentMeg;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

import no.qualaza.android.HentMeg.utils.MapTag;
import no.qualaza.android.HentMeg.utils.RestClient;
import no.qualaza.android.HentMeg.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapActivity extends FragmentActivity implements
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraChangeListener {
    /**
     * Side of a download tile in degrees; tile corners are whole multiples of it, so 0.01 degrees
     * of latitude is roughly 1.1 km.
     */
    public static final double TILE_SIZE = 0.01;
    /**
     * Camera target used at zoom 10 when there are no route points and no known location.
     */
    public static final LatLng DEFAULT_LATLNG = new LatLng(60.39, 5.32);
    private static Logger log = LoggerFactory.getLogger("HentMeg");
    private GoogleMap map;
    /**
     * Taken from the intent's "callback" extra; a non-empty value turns on pick mode (isShowNodes)
     * and is echoed back in the result intent.
     */
    private String callback;
    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    RetainMapFragment mapFragment;
    ListView mDrawerList;
    /**
     * Every node known to the map: route points plus nodes downloaded per tile; hasTile searches
     * it and addNodesToMap redraws it.
     */
    List<MapTag> mapTags = new ArrayList<MapTag>();
    /**
     * Points from the intent's json, gathered across intents; they keep the 120 hue, survive the
     * zoom-out clear and decide the camera framing.
     */
    List<MapTag> routePoints = new ArrayList<MapTag>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        // The cast needs the layout's map fragment to be a RetainMapFragment; when it is absent
        // only a toast is shown, and onResume skips map setup too.
        mapFragment = (RetainMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            log.error("Map fragment was null");
            displayMessage(this, R.string.map_missing);
        } else {
            initLeftDrawer();
            setUpMapIfNeeded();
        }
    }

    /**
     * Safe to call repeatedly, from onCreate, onResume and setupInitialMapSize: initMap runs only
     * the first time getMap returns a map, so if it returns null in onCreate, onResume tries
     * again.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not
        // already instantiated the map.
        if (map == null) {
            map = mapFragment.getMap();
            // Check if we were successful in obtaining the map.
            if (map != null) {
                initMap();
            } else {
                log.warn("Map was null");
            }
        }
    }

    private void initMap() {
        log.debug("initMap");
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnCameraChangeListener(this);
        map.getUiSettings().setCompassEnabled(true);
        map.setMyLocationEnabled(true);
        // The preference is stored as a string: "1" to "4" pick normal, satellite, terrain or
        // hybrid, other numbers fall back to normal, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        int mapType = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(this).getString("mapType", "1"));
        switch (mapType) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }
        // Cleared first so only the current intent's "callback" extra can turn on pick mode.
        callback = null;
        try {
            processExtraData(getIntent());
        } catch (JSONException e) {
            log.error("Exception reading map parameters:", e);
        }
    }

    private void initLeftDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The toggle ties drawer opening and closing to the action bar home icon; syncState makes
        // the indicator match the drawer's current state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open,
                R.string.drawer_close);

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();
        getActionBar()
                .setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE);

        // Entries come from the app-wide menu adapter; DrawerItemClickListener maps the clicked
        // label back to a target page.
        mDrawerList.setAdapter(AndroidApplication.getInstance()
                .getWrapperMenuObject().getMenuAdapter());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                                long id) {
            // The cast assumes the adapter's items are strings, the same labels getTargetPage
            // looks up.
            String itemString = (String) parent.getItemAtPosition(position);
            String target = AndroidApplication.getInstance()
                    .getWrapperMenuObject().getTargetPage(itemString);
            AndroidApplication.getInstance().getWrapperNavigationObject()
                    .navigateTo(target, true);
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    private void displayMessage(Context context, int messageId) {
        String msg = getString(messageId);
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    /**
     * newLatLngBounds with padding needs a laid-out map, so the camera move waits for the first
     * global layout; the listener removes itself so it fires once, using
     * removeOnGlobalLayoutListener from API 16 and the older name below it. Padding is 100 pixels.
     * Any exception is logged and the camera stays where it is.
     */
    @SuppressLint("NewApi")
    private void setupInitialMapSize(final LatLngBounds bounds) {
        // Pan to see all markers in view.
        // Cannot zoom to bounds until the map has a size.
        setUpMapIfNeeded();
        final View mapView = getSupportFragmentManager().findFragmentById(
                R.id.map).getView();
        if (mapView != null) {
            try {
                if (mapView.getViewTreeObserver() != null
                        && mapView.getViewTreeObserver().isAlive()) {
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @SuppressWarnings("deprecation")
                                @Override
                                public void onGlobalLayout() {
                                    // We check which build version we are
                                    // using.
                                    if (Build.VERSION.SDK_INT < 16) {
                                        mapView.getViewTreeObserver()
                                                .removeGlobalOnLayoutListener(
                                                        this);
                                    } else {
                                        mapView.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(
                                                        this);
                                    }

                                    map.moveCamera(CameraUpdateFactory
                                            .newLatLngBounds(bounds, 100));
                                }
                            });
                }
            } catch (Exception e) {
                log.debug("mapView was not initialized", e);
            }
        }
    }

    /**
     * One-shot follow: the first location fix moves the camera there at zoom 15, and the listener
     * then unregisters itself so later fixes do not pull the camera away.
     */
    private void setupInitialCurrentLocation() {
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location lastKnownLocation) {
                CameraUpdate myLoc = CameraUpdateFactory
                        .newCameraPosition(new CameraPosition.Builder()
                                .target(new LatLng(lastKnownLocation
                                        .getLatitude(), lastKnownLocation
                                        .getLongitude())).zoom(15).build());
                map.moveCamera(myLoc);
                map.setOnMyLocationChangeListener(null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapFragment != null) setUpMapIfNeeded();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that initMap, which reads getIntent, sees the newest intent if the map is set
        // up later.
        setIntent(intent);
        callback = null;
        // Without a map yet, initMap reads this intent once onResume has set the map up.
        if (map == null) return;
        try {
            processExtraData(intent);
        } catch (JSONException e) {
            log.error("Exception reading map parameters:", e);
        }

    }

    /**
     * Prefers the map's my-location layer and falls back to the app's LocationClient only while it
     * is connected; returns null when neither has a location.
     */
    private LatLng getCurrentLocation() {
        Location myLoc = map.getMyLocation();
        if (myLoc == null) {
            LocationClient locationClient = AndroidApplication.getInstance()
                    .getLocationClient();
            if (locationClient != null && locationClient.isConnected()) {
                myLoc = locationClient.getLastLocation();
            }
        }
        return myLoc == null ? null : new LatLng(myLoc.getLatitude(),
                myLoc.getLongitude());
    }

    /**
     * Runs for intents with and without "json": new points are drawn, then all route points are
     * reframed. More than one point fits the bounds, exactly one is centred at zoom 15, and none
     * falls back to the current location at 15 or DEFAULT_LATLNG at 10 and follows the first fix.
     */
    private void processExtraData(Intent intent) throws JSONException {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("json")) {
            String jsonData = extras.getString("json");
            // Points are appended, not replaced: a new intent adds the points not already shown.
            List<MapTag> newPoints = MapTag.fromGeoJson(jsonData);
            // removeAll and the addAll calls use MapTag.equals: with A and B already shown and B
            // and C arriving, only C is added and drawn.
            newPoints.removeAll(routePoints);
            routePoints.addAll(newPoints);
            mapTags.addAll(newPoints);
            for (MapTag routePoint : newPoints) {
                addMarkerToMap(routePoint);
            }
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MapTag routePoint : routePoints) {
            builder.include(routePoint.getPos());
        }
        // LatLngBounds.Builder.build throws when no point was included, so bounds are built only
        // with at least two points.
        if (routePoints.size() > 1) {
            LatLngBounds bounds = builder.build();
            setupInitialMapSize(bounds);
        } else if (routePoints.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    routePoints.get(0).getPos(), 15));
        } else {
            LatLng myLoc = getCurrentLocation();
            if (myLoc != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLoc, 15));
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LATLNG,
                        10));
            }
            setupInitialCurrentLocation();
        }
        if (extras != null && extras.containsKey("callback")) {
            callback = extras.getString("callback");
            // The popup adapter is installed only in pick mode.
            map.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers with a snippet, those added in pick mode, open an info window; returning
        // false keeps the map's default click handling.
        if (!StringUtil.isNullOrEmpty(marker.getSnippet())) {
            marker.showInfoWindow();
        }
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Without a callback no node is picked, and the info window only shows the title.
        if (!isShowNodes()) return;
        // The snippet holds the node id set by addMarkerToMap and the title its display name; the
        // rebuilt tag goes back as JSON under "NodeSelected" with the callback, and finish returns
        // it to the caller.
        MapTag currentTag = new MapTag(marker.getSnippet(), null,
                marker.getTitle(), marker.getPosition());
        Intent resultIntent = new Intent();
        resultIntent.putExtra("callback", callback);
        resultIntent.putExtra("NodeSelected", currentTag.getJsonString());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Route points get hue 120 and other nodes hue 60; contains uses equals, so a downloaded node
     * equal to a route point gets the route hue. The node id goes into the snippet only in pick
     * mode, and the marker id is stored back on the tag.
     */
    private void addMarkerToMap(MapTag mapTag) {
        BitmapDescriptor markerSymbol;
        if (routePoints != null && routePoints.contains(mapTag)) {
            markerSymbol = BitmapDescriptorFactory.defaultMarker(120f);
        } else {
            markerSymbol = BitmapDescriptorFactory.defaultMarker(60f);
        }
        Marker mark;
        if (isShowNodes()) {
            mark = map.addMarker(new MarkerOptions().snippet(mapTag.getId())
                    .position(mapTag.getPos()).icon(markerSymbol)
                    .title(mapTag.getDisplayName()));
        } else {
            mark = map.addMarker(new MarkerOptions().position(mapTag.getPos())
                    .icon(markerSymbol).title(mapTag.getDisplayName()));
        }
        mapTag.setMarkId(mark.getId());
    }

    private void addRouteMarkersToMap() {
        for (MapTag mapTag : routePoints) {
            addMarkerToMap(mapTag);
        }
    }

    private void addNodesToMap() {
        for (MapTag mapTag : mapTags) {
            addMarkerToMap(mapTag);
        }
    }

    /**
     * Requests the nodes of one tile, given its south-west corner and size as query parameters on
     * the configured service URL; each call starts its own AsyncTask with the Basic credentials as
     * the Authorization header.
     */
    private void getNodes(LatLng pos, double size) {
        StringBuilder sb = new StringBuilder(AndroidApplication.getInstance()
                .getConfigObject().getServiceUrl());
        sb.append("/Nodes/Geo/Tiles?lat=");
        sb.append(pos.latitude);
        sb.append("&lon=");
        sb.append(pos.longitude);
        sb.append("&size=");
        sb.append(size);

        CallRestService task = new CallRestService();
        task.execute(sb.toString(),
                AndroidApplication.getInstance().getCredentialsObject()
                        .getBasicCredentials());

    }

    /**
     * A tile counts as loaded when any non-route node in mapTags lies inside it, so a tile whose
     * reply held no nodes is requested again on later camera changes. The north-east corner is
     * pulled in by 1e-11 degrees so a node on the next tile's edge is not counted here.
     */
    private boolean hasTile(LatLng swCorner) {
        LatLng neCorner = new LatLng(swCorner.latitude + TILE_SIZE - 0.00000000001, swCorner.longitude + TILE_SIZE - 0.00000000001);
        LatLngBounds tileBounds = new LatLngBounds(swCorner, neCorner);

        for (MapTag mapTag : mapTags) {
            if (tileBounds.contains(mapTag.getPos()) && !routePoints.contains(mapTag)) return true;
        }

        return false;
    }

    private boolean isShowNodes() {
        return !StringUtil.isNullOrEmpty(callback);
    }

    /**
     * Tile indices come from truncating coordinate / TILE_SIZE: SW (60.385, 5.312) and NE (60.402,
     * 5.338) give latitude indices 6038 to 6040 and longitude 531 to 533, so 3 * 3 = 9 tiles. The
     * count is only logged.
     */
    private int countVisibleTiles(LatLng swCorner, LatLng neCorner) {
        int swLat = (int) (swCorner.latitude / TILE_SIZE);
        int swLon = (int) (swCorner.longitude / TILE_SIZE);
        int neLat = (int) (neCorner.latitude / TILE_SIZE);
        int neLon = (int) (neCorner.longitude / TILE_SIZE);
        int x = neLat - swLat + 1;
        int y = neLon - swLon + 1;

        return x * y;
    }

    /**
     * Same indexing as countVisibleTiles; each index pair becomes a corner at index * TILE_SIZE,
     * and corners hasTile reports as empty are kept, at most 9 for the example there.
     */
    private List<LatLng> getTilesToDownload(LatLng swCorner, LatLng neCorner) {
        List<LatLng> result = new ArrayList<LatLng>();
        int swLat = (int) (swCorner.latitude / TILE_SIZE);
        int swLon = (int) (swCorner.longitude / TILE_SIZE);
        int neLat = (int) (neCorner.latitude / TILE_SIZE);
        int neLon = (int) (neCorner.longitude / TILE_SIZE);

        for (int lat = swLat; lat <= neLat; ++lat) {
            for (int lon = swLon; lon <= neLon; ++lon) {
                LatLng tileCorner = new LatLng(lat * TILE_SIZE, lon * TILE_SIZE);
                if (!hasTile(tileCorner)) {
                    result.add(tileCorner);
                }
            }
        }


        return result;
    }

    private void downloadTiles(List<LatLng> tiles) {
        log.debug("Downloading {} tiles", tiles.size());
        for (LatLng tileCorner : tiles) {
            getNodes(tileCorner, TILE_SIZE);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        VisibleRegion vr = map.getProjection().getVisibleRegion();
        LatLng swCorner = vr.latLngBounds.southwest;
        LatLng neCorner = vr.latLngBounds.northeast;
        // Below zoom 15 the map is cleared and only route markers are redrawn; downloaded nodes
        // stay in mapTags. At 15 or more outside pick mode nothing changes.
        if (cameraPosition.zoom < 15) {
            log.debug("Zoom factor: {} - Visible tiles: {}", cameraPosition.zoom, countVisibleTiles(swCorner, neCorner));
            map.clear();
            addRouteMarkersToMap();
        } else if (isShowNodes()) {
            addNodesToMap();
            List<LatLng> tiles = getTilesToDownload(swCorner, neCorner);
            downloadTiles(tiles);
        }
    }


    /**
     * doInBackground runs off the main thread with params[0] as the URL and params[1] as the
     * Authorization value, returning JSON only for HTTP 200 with parseable content and null
     * otherwise. onPostExecute runs on the UI thread and draws only nodes new to mapTags.
     */
    public class CallRestService extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                log.debug(json.toString());
                try {
                    List<MapTag> newNodes = MapTag.fromGeoJson(json.toString());
                    // Equality-based removal keeps nodes returned again by repeated or overlapping
                    // tile requests from being added twice.
                    newNodes.removeAll(mapTags);
                    mapTags.addAll(newNodes);
                    for (MapTag mapTag : newNodes) {
                        addMarkerToMap(mapTag);
                    }
                } catch (JSONException je) {
                    log.error("Exception parsing: " + json.toString(), je);
                }

            }

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            RestClient client = new RestClient(params[0]);
            client.addHeader("Authorization", params[1]);
            try {
                client.execute(RestClient.RequestMethod.GET);
            } catch (Exception e) {
                // A failed request is only printed; the response code check below then decides
                // whether there is a result.
                e.printStackTrace();
            }
            if (client.getResponseCode() == 200) {
                String result = client.getResponse();
                try {
                    json = new JSONObject(result);
                } catch (JSONException je) {
                    log.warn("Exception parsing: " + result, je);
                }
            }
            return json;
        }
    }

}
