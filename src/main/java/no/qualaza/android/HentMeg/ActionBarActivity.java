package no.qualaza.android.HentMeg;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A FragmentActivity whose action bar is set up by the ActionBarHelper for the platform.
 */
public class ActionBarActivity extends FragmentActivity {

	/**
	 * Created with the object, so the helper already exists when onCreate passes the saved state
	 * to it.
	 */
	private final ActionBarHelper mActionBarHelper = ActionBarHelper.createInstance(this);

	protected ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper's setup runs after the activity's own onCreate has finished.
		mActionBarHelper.onCreate(savedInstanceState);
	}

}
