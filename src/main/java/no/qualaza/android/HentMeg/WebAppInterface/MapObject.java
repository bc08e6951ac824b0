/*
 * Opens MapActivity from the web page. It either shows JSON data passed in, or starts the activity
 * for a result and carries the page's callback name in the intent.
 */
package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import no.qualaza.android.HentMeg.MainActivity;
import no.qualaza.android.HentMeg.MapActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapObject {
	private static final String TRACE_PREFIX = "MapObject.";

	private static Logger log = LoggerFactory.getLogger("HentMeg");
	
	private FragmentActivity context = null;

	public MapObject(FragmentActivity context) {
		this.context = context;
	}

	@Override
	@JavascriptInterface
	public String toString() {
		return "This is the MapObject";
	}
	
	@JavascriptInterface
	public void showMap(String jsonData) {
		log.trace("{}showMap: {}", TRACE_PREFIX, jsonData);
		Intent intent = new Intent(context, MapActivity.class);
		// The JSON string is passed on unchanged under the "json" extra.
		intent.putExtra("json", jsonData);
		// SINGLE_TOP reuses a MapActivity that is already on top of the stack instead of adding a
		// second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}
	
	@JavascriptInterface
	public void showMapWithCallback(String callback) {
		log.trace("{}showMapWithCallback:{}", TRACE_PREFIX, callback);
		Intent intent = new Intent(context, MapActivity.class);
		intent.putExtra("callback", callback);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The result returns to this activity's onActivityResult under REQUESTCODE_SELECTNODE, and
		// the callback name travels in the "callback" extra.
		context.startActivityForResult(intent, MainActivity.REQUESTCODE_SELECTNODE);
	}
}
