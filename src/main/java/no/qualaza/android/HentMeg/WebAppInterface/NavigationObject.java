package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import no.qualaza.android.HentMeg.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages JavaScript communication for tasks having to do with
 * navigation inside the WebView.
 */
public class NavigationObject implements PersistState {

    private static final String PERSISTKEY="navigation_object"; //Key id for the navigationobject
    private static final String TRACE_PREFIX = "NavigationObject.";
    private static Logger log=LoggerFactory.getLogger("HentMeg");
    
    private String activePage;
    private String previousPage;
    private Context context;

    public NavigationObject(Context ctx) {
        context = ctx;
    }

    /**
     * @return the activePage
     */
    public String getActivePage() {
        log.trace("NavigationObject.getActivePage() returning:{}", activePage);
        return activePage;
    }
    
    public String getPreviousPage() {
        log.trace("NavigationObject.getPreviousPage() returning:{}", previousPage);
        return previousPage;
    }

    /**
     * @param activePage the activePage to set
     */
    public void setActivePage(String activePage) {
        log.trace("NavigationObject.setActivePage({})", activePage);
        // Null and internal: targets, such as internal:settings, are not recorded, so activePage
        // keeps the last real HTML page.
        if (activePage != null && !activePage.startsWith("internal:")) {
          
            
            // previousPage keeps the page that was shown before a new one.
            if (!activePage.equalsIgnoreCase(this.activePage)) {
                //If not reloaded from same page
                previousPage=this.activePage;
            }
            this.activePage = activePage;
        }
    }

    /**
     * Navigates to the specified target.
     * params:
     * String target : Path to a HTML page to show or internal: code for activity to start.
     * boolean clearHistory : If true, clear the web page history.
     */
    @JavascriptInterface
    public void navigateTo(String target, boolean clearHistory) {
        log.trace(TRACE_PREFIX + "navigateTo({},{})",target,clearHistory);
        // Records the target before the .html suffix is added, so activePage holds "login" rather
        // than "login.html".
        setActivePage(target);
        if (target != null) {
            Intent intent = new Intent(context, MainActivity.class);
            StringBuilder sb=new StringBuilder(target);
            // For example, "login" becomes "login.html", while "help.html" and "internal:test" are
            // left unchanged.
            if (!target.startsWith("internal:") && !target.endsWith(".html")) sb.append(".html");
            intent.putExtra("url", sb.toString());
            intent.putExtra("clearHistory", clearHistory);
            // Navigation is delivered to MainActivity as an Intent with url and clearHistory
            // extras. The WebView is not driven directly from here.
            context.startActivity(intent);
        }
    }
    
    /**
     * A function to go one step back in history.
     */
    @JavascriptInterface
    public void navigateBack(){
        log.trace(TRACE_PREFIX+"navigateBack()");
        Intent intent = new Intent(context, MainActivity.class);
        // A reserved internal: url that MainActivity reads as a request to go back in history.
        intent.putExtra("url","internal:navigateBack");
        context.startActivity(intent);    
    }
    
    //Saves key variables of this object (PersistState interface)
    @Override
    public void saveState(Bundle outState) {
        outState.putString(PERSISTKEY, getActivePage());
    }

    //Restores key variables of this object (PersistState interface)
    @Override
    public void restoreState(Bundle inState) {
        // Goes through setActivePage, so a restored internal: or null value is ignored.
        if (inState.containsKey(PERSISTKEY)) setActivePage(inState.getString(PERSISTKEY));
    }
}
