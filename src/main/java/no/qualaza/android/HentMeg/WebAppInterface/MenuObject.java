package no.qualaza.android.HentMeg.WebAppInterface;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.qualaza.android.HentMeg.AndroidApplication;
import no.qualaza.android.HentMeg.R;
import no.qualaza.android.HentMeg.utils.RestClient;
import no.qualaza.android.HentMeg.utils.StringUtil;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to manage the menu for the application. It will set
 * up the menus to be used and connect the menu items to the respective HTML pages.
 * The class also handles registration of the GCM device id on the server and persists/
 * restores state for runtime switches
 */

public class MenuObject implements PersistState {
    public static final String LOGGED_IN_MENU="loggedInMenu";
    public static final String NOT_LOGGED_IN_MENU="notLoggedInMenu";
    
    private static final String PERSISTKEY_MENU="MenuObj_ActiveMenu"; //Key id for the menu persistance
    private static final String PERSISTKEY_URL="MenuObj_ActiveUrl"; //Key id for the url persistance
    private static final String PERSISTKEY_USER="MenuObj_ActiveUser"; //Key id for the active user
    private static final String PERSISTKEY_HASH="MenuObj_AcHash"; //Key id for the active user credentials
    
    private static final String TRACE_PREFIX = "MenuObject.";
    
    private static Logger log=LoggerFactory.getLogger("HentMeg");
    
    private String active = null;
    private String activeUrl=null;
    private String activeUser=null;
    private String activeHash=null;
    private Activity context = null;
    private Map<String,String[]> menuMap = null;
    private List<String> mainmenu;
    private List<String> basicmenu;
    private Map<String,String> pageMap;

    public MenuObject(Activity ctx) {
        context=ctx;
        initMenus();
    }
    
    /**
     * Setup of menu items and connections to page names and menu ids
     */
    public void initMenus() {
        pageMap=new HashMap<String,String>();
        pageMap.put(context.getString(R.string.login), "login");
        pageMap.put(context.getString(R.string.logout), "logout");
        pageMap.put(context.getString(R.string.registration), "registration");
        pageMap.put(context.getString(R.string.help), "help");
        pageMap.put(context.getString(R.string.about),"about");
        pageMap.put(context.getString(R.string.profile),"profile");
        pageMap.put(context.getString(R.string.vehicles),"vehiclesOverview");
        pageMap.put(context.getString(R.string.preferences),"preferences");
        pageMap.put(context.getString(R.string.plans),"plansOverview");
        pageMap.put(context.getString(R.string.test),"internal:test");
        pageMap.put(context.getString(R.string.settings),"internal:settings");
        
        mainmenu = new ArrayList<String>();
        mainmenu.add(context.getString(R.string.plans));
        mainmenu.add(context.getString(R.string.profile));
        mainmenu.add(context.getString(R.string.vehicles));
        mainmenu.add(context.getString(R.string.preferences));
        mainmenu.add(context.getString(R.string.settings));
        mainmenu.add(context.getString(R.string.help));
        mainmenu.add(context.getString(R.string.about));
        if (AndroidApplication.getInstance().isTestMode())  mainmenu.add(context.getString(R.string.test));
        mainmenu.add(context.getString(R.string.logout));

        menuMap =new HashMap<String,String[]>();
        menuMap.put(LOGGED_IN_MENU, mainmenu.toArray(new String[0]));
        
        basicmenu=new ArrayList<String>();
        basicmenu.add(context.getString(R.string.login));
        basicmenu.add(context.getString(R.string.registration));
        basicmenu.add(context.getString(R.string.settings));
        basicmenu.add(context.getString(R.string.help));
        basicmenu.add(context.getString(R.string.about));
        if (AndroidApplication.getInstance().isTestMode()) basicmenu.add(context.getString(R.string.test));
        
        menuMap.put(NOT_LOGGED_IN_MENU, basicmenu.toArray(new String[0]));
        
    }
    
    /**
     * Picks the start page for the active menu. A null or not-logged-in menu gives the login page
     * and the logged-in menu gives the plans page. Any other value falls back to the about page.
     */
    public String getDefaultTarget() {
        if ((active ==null) || (active.equals(NOT_LOGGED_IN_MENU))){
            return pageMap.get(context.getString(R.string.login));
        }
        else if (active.equals(LOGGED_IN_MENU)) {
            return pageMap.get(context.getString(R.string.plans));
        }
        
        return pageMap.get(context.getString(R.string.about));
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "This is the MenuObject";
    }
    
    public ListAdapter getMenuAdapter() {
        // active must be set before this is called, or equalsIgnoreCase throws a
        // NullPointerException. Any value other than the logged-in id gives the basic menu.
        if (active.equalsIgnoreCase(LOGGED_IN_MENU)) {
            return new ArrayAdapter<String>(context, R.layout.drawer_list_item,mainmenu);
        }
        
        return new ArrayAdapter<String>(context, R.layout.drawer_list_item,basicmenu);
    }
    
    /**
     * Setting up the left side navigation drawer menu.
     */
    public void initLeftDrawer() {
        log.trace("{}initLeftDrawer())", TRACE_PREFIX);
        // Looked up on the calling thread, but setAdapter runs on the UI thread because changeTo
        // can be called from JavaScript on a WebView background thread.
        final ListView drawerList=(ListView) context.findViewById(R.id.left_drawer);
        // If active matches neither menu id, the drawer is left unchanged.
        if (active.equalsIgnoreCase(LOGGED_IN_MENU)) {
            log.trace(TRACE_PREFIX+"Initializing mainmenu (logged in)");
            context.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    drawerList.setAdapter(new ArrayAdapter<String>(context, R.layout.drawer_list_item,mainmenu));
                }
            });
        }
        else if (active.equalsIgnoreCase(NOT_LOGGED_IN_MENU)) {
            context.runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    log.trace(TRACE_PREFIX+"Initializing basicmenu (not logged in)");
                    drawerList.setAdapter(new ArrayAdapter<String>(context, R.layout.drawer_list_item,basicmenu));
                }
            });
        }
    }
    
    /**
     * Changes the active menu according to specified menu id
     * @param target id of the menu to activate
     */
    @JavascriptInterface
    public void changeTo(String target) {
        log.trace(TRACE_PREFIX+"changeTo({})",target);
        // active is overwritten before the checks. An unknown or null target is still stored, but
        // it does not redraw, navigate or touch GCM registration.
        String old=this.active;
        this.active=target;
        // Repeating the current menu id does nothing more, so the page does not reload and the
        // device is not registered again.
        if (target !=null && (!target.equals(old))) {
            if (menuMap.containsKey(target)) {
                // The drawer is redrawn before navigating, so the default page opens with the
                // matching menu already showing.
                initLeftDrawer();
                //Go to the default page of the new menu
                AndroidApplication.getInstance().getWrapperNavigationObject().navigateTo(getDefaultTarget(),true);
                //If we are entering the logged in state, register GCM device on server, otherwise unregister it
                if (active.equalsIgnoreCase(LOGGED_IN_MENU)) {
                   // The user name and credentials are stored at this point. Unregistering later
                   // relies on them because the credentials object may already be cleared by then.
                   registerDeviceOnServer();
                }
                else if (active.equalsIgnoreCase(NOT_LOGGED_IN_MENU)) {
                    unregisterDeviceOnServer();
                }
            }
        }
    }
    
    
    /**
     * Returns path to page for a corresponding menu item
     * @param selected
     * @return the page name, or null if the item is unknown
     */
    public String getTargetPage(String selected){
        // Keys are the localized menu labels, not page names. For example, the label from
        // R.string.vehicles maps to "vehiclesOverview".
        if (pageMap.containsKey(selected)) return pageMap.get(selected);
        return null;
    }

    /**
     * @return The active menu 
     */
    @JavascriptInterface
    public String getActive() {
        log.trace("{}getActive() returning {}", TRACE_PREFIX,active);
        return active;
    }

    /**
     * @param active the active to set
     */
    public void setActive(String active) {
        this.active = active;
    }
    
    /**
     * Gets the active menu
     * @return the items of the active menu
     */
    public String[] getActiveMenu(){
        // Before any menu is chosen, the not-logged-in items are shown. An unknown active id
        // returns null.
        if (active==null) return menuMap.get(NOT_LOGGED_IN_MENU);
        return menuMap.get(active);
    }
    
    /**
     * Gets the current page that is loaded in the WebView
     * @return String with the URL of the current page
     */
    public String getActiveUrl() {
        return activeUrl;
    }

    /**
     * Sets the URL of th current page loaded in the WebView
     * @param activeUrl
     */
    public void setActiveUrl(String activeUrl) {
        this.activeUrl = activeUrl;
    }
    
    /**
     * Gets the User (username) of the logged in user
     */
    private String getActiveUser() {
        return activeUser;
    }

    /**
     * Sets the User (username) of the logged in user
     * @param activeUser
     */
    private void setActiveUser(String activeUser) {
        this.activeUser = activeUser;
    }

    /**
     * Gets the credentials of the current logged in user
     * @return
     */
    private String getActiveHash() {
        return activeHash;
    }

    /**
     * Sets the credentials of the current logged in user
     * @param activeHash
     */
    private void setActiveHash(String activeHash) {
        this.activeHash = activeHash;
    }
    
    /**
     * Saves state of key variables in this object (interface PersistState)
     */
    @Override
    public void saveState(Bundle outState) {
        // Null values are stored as well. On restore, containsKey is then true, so a saved null
        // overwrites the current field.
        outState.putString(PERSISTKEY_MENU, getActive());
        outState.putString(PERSISTKEY_URL, getActiveUrl());
        // The user name and basic-auth string are kept here so that unregistering after a process
        // restart can still authenticate.
        outState.putString(PERSISTKEY_USER, getActiveUser());
        outState.putString(PERSISTKEY_HASH, getActiveHash());
    }
    
    /**
     * Restores state of key variables in this object (interface PersistState)
     */
    @Override
    public void restoreState(Bundle inState) {
        // setActive only sets the field. It does not redraw the drawer or navigate, so callers
        // must run initLeftDrawer themselves.
        if (inState.containsKey(PERSISTKEY_MENU)) setActive(inState.getString(PERSISTKEY_MENU));
        if (inState.containsKey(PERSISTKEY_URL)) setActiveUrl(inState.getString(PERSISTKEY_URL));
        if (inState.containsKey(PERSISTKEY_USER)) setActiveUser(inState.getString(PERSISTKEY_USER));
        if (inState.containsKey(PERSISTKEY_HASH)) setActiveHash(inState.getString(PERSISTKEY_HASH));
    }
    
    /**
     * Convenience method for simple toast messages. 
     * @param context
     * @param newMessage
     */
    private void display(Context context, String newMessage) {
        int duration=Toast.LENGTH_SHORT;
        Toast toast=Toast.makeText(context, newMessage, duration);
        toast.show();
    }
    
    
    /**
     * This method sends the GCM device id for the current device to the server, indicating that
     * we are ready to receive notification on this device.
     * @return Always false. Watch logs for actual result.
     */
    private boolean registerDeviceOnServer() {
        // GCMRegistrar returns an empty string when the device is not registered. In that case
        // nothing is sent and no user is stored.
        String regId= GCMRegistrar.getRegistrationId(context);
        String userName= AndroidApplication.getInstance().getCredentialsObject().getUserName();
        String basicAuthString=AndroidApplication.getInstance().getCredentialsObject().getBasicCredentials();
       
        if (!regId.equals("")){
            //If the GCM device is registered, send the device id to the server
            setActiveUser(userName);
            setActiveHash(basicAuthString); //Used on de-registration
           
            StringBuilder sb=new StringBuilder(AndroidApplication.getInstance().getConfigObject().getServiceUrl());
            // Builds <serviceUrl>/Users/<userName>/Devices, with the user name encoded as one path segment.
            sb.append("/Users/").append(Uri.encode(userName)).append("/Devices");
            JSONObject jsonData=new JSONObject();
            try {
                jsonData.put("id",regId);
                jsonData.put("devicetype","GCM");
                jsonData.put("locale","no");
                CallRestService task=new CallRestService();
                task.setBaseUrlString(sb.toString());
                task.setApplicationContext(context);
                task.setAuthorization(basicAuthString);
                task.setErrorMessage("Failed to register device for "+userName+" on server");
                task.setErrorLogMessage("Failed to register device for "+userName+" on server");
                // Runs asynchronously, so this method returns before the server answers. Failures
                // show up in onPostExecute only.
                task.execute(jsonData);
             
            } catch (JSONException ex) {
                log.error("Exception creating JSON data for registering device on server", ex);
            }
         
        }
        return false;
    }
    
    /**
     * This method removes the GCM device id for the current device from the server.
     * This is called (non-blocking) when the user logs out.
     * 
     */
    private void unregisterDeviceOnServer() {
        String regId= GCMRegistrar.getRegistrationId(context);
        String userName= getActiveUser();
        String basicAuthString=getActiveHash();
        // All three values must be non-empty. Otherwise unregistering is silently skipped, for
        // example when the user was never registered in this session.
        if (StringUtil.isNullOrEmpty(userName) || StringUtil.isNullOrEmpty(basicAuthString) || StringUtil.isNullOrEmpty(regId)) {
            return;
        }
       
        StringBuilder sb=new StringBuilder(AndroidApplication.getInstance().getConfigObject().getServiceUrl());
        // Builds <serviceUrl>/Users/<userName>/Devices/<regId> for the DELETE call.
        sb.append("/Users/").append(Uri.encode(userName)).append("/Devices/").append(regId);
        CallRestService task=new CallRestService();
        task.setBaseUrlString(sb.toString());
        task.setApplicationContext(context);
        task.setAuthorization(basicAuthString);
        // No user-facing error message is set, so a failed unregister is only logged and no toast
        // is shown.
        task.setErrorLogMessage("Failed to unregister device for "+userName+" on server");   
        // A null parameter tells doInBackground to send DELETE instead of POST.
        task.execute((JSONObject)null);
    }
    
    /**
     * Inner class to make POST and DELETE calls to remove and add device id from/to server.
     */
    public class CallRestService extends AsyncTask<JSONObject, Void, Void>{
        
        private Context applicationContext;
        /**
         * Stays -1 if the request throws before a response code is read, so the log line shows -1.
         */
        private int responseCode=-1;
        private String baseUrlString;
        private String authorization;
        private String errorMessage;
        private String errorLogMessage;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask orders these two calls.
         */
        boolean success=false;
        
        public void setBaseUrlString(String uri){
            baseUrlString=uri;
        }
        
        public void setAuthorization(String authStr){
            authorization=authStr;
        }
        
        public void setErrorMessage(String newMessage) {
            errorMessage=newMessage;
        }
        
        public void setErrorLogMessage(String newMessage) {
            errorLogMessage=newMessage;
        }
        
        public void setApplicationContext(Context ctx) {
            applicationContext=ctx;
        }
       
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, which is why the toast can be shown here.
            if (!success){
                if (!StringUtil.isNullOrEmpty(errorLogMessage)) log.warn(errorLogMessage+" -Response code:"+responseCode);
                if (!StringUtil.isNullOrEmpty(errorMessage)) display(applicationContext,errorMessage);
            }
        }
       
       
        @Override
        protected Void doInBackground(JSONObject... params) {
            RestClient client = new RestClient(baseUrlString);
            client.addHeader("Authorization",authorization);
            client.addHeader("accept","application/json");
           
            try {
                if (params[0]!=null) {
                    //params[0] will only be supplied for POST calls (registering devices)
                    StringEntity entity=new StringEntity(params[0].toString());
                    entity.setContentEncoding("UTF-8");
                    entity.setContentType("application/json");
                    client.execute(RestClient.RequestMethod.POST, entity);
                } else {
                    //if no params supplied, send DELETE call to unregister devices
                    client.execute(RestClient.RequestMethod.DELETE);
                }
                
                responseCode = client.getResponseCode();

                // Only 200, 201 and 202 count as success. Any other code, including 204, is
                // treated as a failure.
                if(responseCode == 200 || responseCode == 201 || responseCode == 202) {
                    this.success=true;
                }
            } catch (Exception ex) {
                // For DELETE calls errorMessage is null, so the exception is logged with a null
                // message.
                log.error(errorMessage, ex);
            }
            return null;
        }
    }

}
