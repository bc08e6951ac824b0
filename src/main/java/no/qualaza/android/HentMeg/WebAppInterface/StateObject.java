/*
 * Answers position queries from web pages by reading the last known fix from the location client
 * kept by the application object. It returns that fix as a JSON string, or null when there is
 * none. It keeps no position of its own, so each call asks the client again.
 */
package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.JavascriptInterface;

import com.google.android.gms.location.LocationClient;

import java.util.HashMap;

import no.qualaza.android.HentMeg.AndroidApplication;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to deliver system/state information to
 * HTML5 pages. It will deliver the device's current position.
 */
public class StateObject {

    private static final String TRACE_PREFIX = "StateObject.";
    
    private static Logger log = LoggerFactory.getLogger("HentMeg");
    private Context context;
    private LocationManager locationManager;

    public StateObject(Context ctx) {
        context = ctx;
    }
    

    @Override
    @JavascriptInterface
    public String toString() {
        return "This is the StateObject";
    }
    
    //Gets the last known location of the device as JSON, or null if none is available
    @JavascriptInterface
    public String getLocation() {
        String retVal;
        log.trace(TRACE_PREFIX + "getLocation()");
        Location location = null;
        // The client may be absent or not yet connected. In either case location stays null and
        // the method returns null without calling getLastLocation.
        LocationClient locationClient = AndroidApplication.getInstance().getLocationClient();
        if (locationClient != null && locationClient.isConnected()) {
            location = locationClient.getLastLocation();
        }
        HashMap<String, Double> position = new HashMap<String, Double>();

        if (location == null) {
            log.info("No position available");
            retVal = null;
        } else {
            position.put("lat", location.getLatitude());
            position.put("lng", location.getLongitude());
            // For example, latitude 59.9 and longitude 10.7 become a JSON object with keys lat and
            // lng. Key order follows the HashMap, not insertion order.
            JSONObject jsonPos=new JSONObject(position);
            log.debug("{}getLocation returning: {}",TRACE_PREFIX,jsonPos);
            retVal = jsonPos.toString();
        }
        return retVal;
    }
}
