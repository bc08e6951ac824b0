package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * This class is used to manage the interface between
 * HTML5 pages and a Android service (GPS i.e.).
 */
public class ServiceObject {

    Context context;

    public ServiceObject(Context ctx) {
        context = ctx;
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "This is the ServiceObject";
    }
    
    @JavascriptInterface
    public boolean startNavigation() {
        // Always returns false. No navigation service is started.
        return false;
    
    }
}
