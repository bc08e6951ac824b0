package no.qualaza.android.HentMeg;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen: notification type, map type, log level and server URL.
 */
public class SetPreferenceActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Registered here and unregistered in onDestroy, so changes are heard only while this
		// screen exists.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * The main page is reloaded when the user comes back to it.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		// Any key counts, and the changed value is not looked at.
		AndroidApplication.getInstance().setRefreshNeeded(true);
	}

}
