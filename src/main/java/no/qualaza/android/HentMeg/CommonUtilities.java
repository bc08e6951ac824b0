package no.qualaza.android.HentMeg;

/**
 * Constants shared by the application's components, e.g.
 * {@link GCMIntentService}.
 */
public final class CommonUtilities {

	/**
	 * Tag used on log messages.
	 */
	public static final String TAG = "HentMeg";
	
	/**
	 * Filename used to temporarily enable test mode.
	 */
	public static final String TESTMODE_FILE = "Debug.patch";

	/**
	 * Intent used to display a message in the screen.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "no.qualaza.android.HentMeg.DISPLAY_MESSAGE";

	/**
	 * Intent used to alert application of push notification.
	 */
	static final String DISPLAY_NOTIFICATION_ACTION = "no.qualaza.android.HentMeg.DISPLAY_NOTIFICATION";

	/**
	 * Intent's extra that contains the name of the notification.
	 */
	static final String EXTRA_MESSAGE = "message";

	/**
	 * Google API project id registered to use GCM.
	 */
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
