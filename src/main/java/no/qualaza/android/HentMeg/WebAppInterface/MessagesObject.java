package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * This class is used to manage the messaging interface between
 * HTML5 pages and the Android application. It keeps the callback
 * the web page registers for received messages.
 */
public class MessagesObject implements PersistState {

    private static final String PERSISTKEY = "Messages_callback";
    private Context context;
    private String callback;

    public MessagesObject(Context ctx) {
        context = ctx;
        
        // Starts as an empty string rather than null, so saveState stores "" before the page
        // registers a callback.
        callback = "";
        
    }

    

    /**
     * @return the callback
     */
    public String getCallback() {
        return callback;
    }

    /**
     * @param callback the callback to set
     */
    public void setCallback(String callback) {
        this.callback = callback;
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "This is the MessagesObject";
    }
    
    //Not implemented yet
    @JavascriptInterface
    public void sendMessage(String recipient, String message) {
        int duration=Toast.LENGTH_SHORT;
        Toast toast=Toast.makeText(context,"SendMessage not implemented: " + message, duration);
        toast.show();
    }
    
     /**
     * Called from the web page when received messages should be dispatched.
     * @param callbackFunc
     */
    @JavascriptInterface
    public void onReceive(String callbackFunc){
        // Only stores the JavaScript function name. Dispatching messages to it happens elsewhere.
        setCallback(callbackFunc);
    }
    
    //Saves key variables of this object (PersistState interface)
    @Override
   public void saveState(Bundle outState) {
        // The callback name survives activity recreation, so the page does not need to register it
        // again.
        outState.putString(PERSISTKEY, getCallback());
    }

    //Restores key variables of this object (PersistState interface)
    @Override
    public void restoreState(Bundle inState) {
        if (inState.containsKey(PERSISTKEY)) setCallback(inState.getString(PERSISTKEY));
    }
}
