package no.qualaza.android.HentMeg.WebAppInterface;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

import no.qualaza.android.HentMeg.AndroidApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains various utilities often used.
 */
public class UtilObject {
 
    private static final String TRACE_PREFIX = "UtilObject.";
    private static Logger log=LoggerFactory.getLogger("HentMeg");

    @Override
    @JavascriptInterface
    public String toString() {
        return "This is the utilObject";
    }
    
    //Shows a message to user (simple toast)
    @JavascriptInterface
    public void toast(String message) {
        int duration=Toast.LENGTH_SHORT;
        // Uses the application context because this object holds no Activity.
        Toast toast=Toast.makeText(AndroidApplication.getInstance().getApplicationContext(), message, duration);
        toast.show();
    }
    
    //Logs a message (error level)
    @JavascriptInterface
    public void logError(String message) {
        log.error(message);
    }
    
    //Logs a message (warning level)
    @JavascriptInterface
    public void logWarning(String message) {
        log.warn(message);
    }
    
    //Logs a message (info level)
    @JavascriptInterface
    public void logInfo(String message) {
        log.info(message);
    }
    
    //Logs a message (debug level)
    @JavascriptInterface
    public void logDebug(String message) {
        log.debug(message);
    }
    
    //Returns true if GPS is enabled on the current device and application is able to track position
    @JavascriptInterface
    public boolean isGPSEnabled() {
        // isGPSEnabled is called twice, once for the log and once for the result, so the two
        // values can differ.
        log.trace(TRACE_PREFIX + "isGPSEnabled() returning:{}",AndroidApplication.getInstance().isGPSEnabled());
        return AndroidApplication.getInstance().isGPSEnabled();
    }
}
