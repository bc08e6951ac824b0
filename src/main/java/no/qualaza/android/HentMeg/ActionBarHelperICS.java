/*
 * Extends the Honeycomb action bar helper: after the parent's setup it enables the home button,
 * and it returns the action bar's own themed context.
 */
package no.qualaza.android.HentMeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

@SuppressLint("NewApi")
public class ActionBarHelperICS extends ActionBarHelperHoneycomb {

	protected ActionBarHelperICS(final Activity activity) {
		super(activity);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity.getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected Context getActionBarThemedContext() {
		return mActivity.getActionBar().getThemedContext();
	}

}
