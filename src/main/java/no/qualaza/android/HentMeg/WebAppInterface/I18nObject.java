/*
 * Looks up Android string resources by name for the web page, with optional format arguments. It
 * returns a marker string instead of a resource when the name is unknown.
 */
package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.JavascriptInterface;

public class I18nObject {

	private Resources resources;
	
	public I18nObject(Context context) {
		this.resources = context.getResources();
	}

	private int getId(String key) {
		// getIdentifier returns 0 when no string resource has this name in the app package.
		return resources.getIdentifier(key, "string", "no.qualaza.android.HentMeg");
	}
	
	@JavascriptInterface
	public String getString(String key) {
		String result;
		int id=getId(key);
		if (id>0) {
			//key is a valid Id towards string resource
			result = resources.getString(id);
		} else {
			// An unknown key such as "foo" gives "UNDEFINED:foo" instead of null.
			result = "UNDEFINED:" + key;
		}
	    return result;
	  }
	  
	  @JavascriptInterface
	  public String getString(String key, String[] formatArgs) {
		  
		  String result;
			int id=getId(key);
			if (id>0) {
				//key is a valid Id towards string resource
				if (formatArgs == null) {
					// Null arguments fall back to the plain lookup, which resolves the id a second
					// time.
					result = getString(key);
				} else {
					// The strings fill the resource's format specifiers in order.
					result = resources.getString(id, (Object[]) formatArgs);
				}
			} else {
				result = "UNDEFINED:" + key;
			}
	    return result;
	  }
}
