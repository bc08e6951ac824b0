package no.qualaza.android.HentMeg;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuInflater;

/**
 * Gives an activity the action bar behaviour of the platform it runs on.
 */
public abstract class ActionBarHelper {

	protected Activity mActivity;

	/**
	 * ICS and later get ActionBarHelperICS, Honeycomb gets ActionBarHelperHoneycomb.
	 */
	public static ActionBarHelper createInstance(final Activity activity) {
		// Every SDK below ICE_CREAM_SANDWICH, not only Honeycomb, falls through to the Honeycomb
		// helper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new ActionBarHelperICS(activity);
		}
		return new ActionBarHelperHoneycomb(activity);
	}

	protected ActionBarHelper(final Activity activity) {
		mActivity = activity;
	}

	/**
	 * Does nothing by default. ActionBarActivity calls it after its own onCreate.
	 */
	public void onCreate(final Bundle savedInstanceState) {
	}

	/**
	 * The platform's own action bar inflates the menu, so the activity's inflater is returned.
	 */
	public MenuInflater getMenuInflater(final MenuInflater superMenuInflater) {
		return superMenuInflater;
	}

}
