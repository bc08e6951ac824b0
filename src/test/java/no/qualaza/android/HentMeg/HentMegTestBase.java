package no.qualaza.android.HentMeg;

import no.qualaza.android.blackbox.BlackBox;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric gives each test a new application, but BlackBox is process-wide: each test starts
 * from its own handlers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HentMegTestBase {

	/**
	 * Every page URL the tests expect starts with this asset folder.
	 */
	static final String PAGES = "file:///android_asset/SharedWeb/";

	@After
	public void resetLogging() {
		BlackBox.reset();
	}
}
