package no.qualaza.android.HentMeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

@SuppressLint("NewApi")
public class ActionBarHelperHoneycomb extends ActionBarHelper {

	/**
	 * Built by createInstance only when SDK_INT is below ICE_CREAM_SANDWICH.
	 */
	protected ActionBarHelperHoneycomb(final Activity activity) {
		super(activity);
	}

	/**
	 * Before ICS the action bar has no themed context of its own.
	 */
	protected Context getActionBarThemedContext() {
		return mActivity;
	}

}
