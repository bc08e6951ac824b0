/*
 * Tells the web page which backend to talk to. getServerUrl picks the base address from the
 * application's test-mode flag and, in test mode, from the default shared preferences;
 * getServiceUrl adds a fixed path to that result.
 */
package no.qualaza.android.HentMeg.WebAppInterface;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import no.qualaza.android.HentMeg.AndroidApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigObject {
	private static final String TRACE_PREFIX = "ConfigObject.";

	private static Logger log = LoggerFactory.getLogger("HentMeg");
	
	private static final String SERVERURL="http://dev.backend.example";
	
	private Context context = null;

	public ConfigObject(Context context) {
		this.context = context;
	}

	@Override
	@JavascriptInterface
	public String toString() {
		return "This is the ConfigObject";
	}
	
	@JavascriptInterface
	public String getServerUrl() {
		String result;
		if (AndroidApplication.getInstance().isTestMode()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// An unset "hentmegurl" falls back to the same address that is used outside test mode.
			result = prefs.getString("hentmegurl", "http://backend.example");
			// The value "test", in any letter case, stands for the fixed test server address
			// rather than a URL.
			if (result.equalsIgnoreCase("test")) {
				//Set default test url
				result = "http://203.0.113.10:9780";
			}
		} else {
			result = "http://backend.example";
		}
		log.trace("{}getServerUrl() returning:{}", TRACE_PREFIX, result);
		return result;
	}

	@JavascriptInterface
	public String getServiceUrl() {
		StringBuilder sb = new StringBuilder(getServerUrl());
		sb.append("/Service");
		log.trace("{}getServiceUrl() returning:{}", TRACE_PREFIX, sb);
		return sb.toString();
	}
}
