/*
 * Gives web pages a key-value store in the private shared preferences file named by STORAGE_NAME.
 * Each method opens that same file anew, so values from setData are read back by getData, removed
 * by clear, and kept across app restarts.
 */
package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages JavaScript communication for local storage (key-value).
 * Very simple :)
 */
public class StorageObject {
    public static final String STORAGE_NAME = "HentMegStorage";
    private static final String TRACE_PREFIX = "StorageObject.";
    Context context;
    
    private static Logger log=LoggerFactory.getLogger("HentMeg");

    public StorageObject(Context ctx) {
        this.context = ctx;
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "This is the StorageObject";
    }
    
    //clears the local storage
    @JavascriptInterface
    public void clear() {
        log.trace(TRACE_PREFIX +"clear()");
        SharedPreferences prefs=context.getSharedPreferences(STORAGE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        editor.clear();
        // commit writes before returning, so a getData call made right after sees the change.
        editor.commit();
    }
    
    //Gets data for a key in the local storage
    @JavascriptInterface
    public String getData(String key) {
        SharedPreferences prefs=context.getSharedPreferences(STORAGE_NAME,Context.MODE_PRIVATE);
        // An absent key gives the page null, not an empty string.
        String result=prefs.getString(key,null);
        
        log.trace("{}getData({}) returns:{}",TRACE_PREFIX,key,result);
        return result;
    }
    
    //sets data for a key in the local storage
    @JavascriptInterface
    public void setData(String key, String data) {
        // Only the key fills the placeholder, so the data value does not appear in the log.
        log.trace(TRACE_PREFIX +"setData({})",key,data);
        SharedPreferences prefs=context.getSharedPreferences(STORAGE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        // On Android, putting a null value removes the key, so a later getData returns null.
        editor.putString(key, data);
        editor.commit();
    }
}
