/*
 * Feeds GCM intents to the app through AppRun.push and checks what each kind of push leads to: a
 * javascript: callback into the page that registered through MessagesObject.onReceive, a system
 * notification read from the shadow NotificationManager, a cleared WebView cache with the page
 * reloaded, and a SEND_NOTIFICATION broadcast carrying the text as JSON. Known alert keys are
 * turned into readable text, unknown ones get a generic text and a toast, and StateChanged reaches
 * only the page. A notificationType preference of "0" silences notifications, registration errors
 * appear as toasts, and registration is checked to happen once across launches.
 */
package no.qualaza.android.HentMeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import no.qualaza.android.HentMeg.WebAppInterface.MessagesObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21, 26, 27: push notifications through GCMIntentService. */
public class PushTest extends HentMegTestBase {

	/**
	 * Builds a RECEIVE intent with at most one extra; a null extra name gives an intent with no
	 * text, which pushWithoutTextIsDropped relies on.
	 */
	private static Intent message(String extra, String text) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		if (extra != null) {
			intent.putExtra(extra, text);
		}
		return intent;
	}

	private static List<Notification> notifications() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String notificationText() {
		// Only the first notification is read, so the tests using this expect their push to make
		// exactly that one.
		return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static Intent pebble() {
		// Returns the first recorded broadcast with the SEND_NOTIFICATION action, or null when
		// none was sent.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals("com.getpebble.action.SEND_NOTIFICATION")) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void pushGoesToThePagesCallback() {
		AppRun run = AppRun.launch();
		((MessagesObject) run.bridge("ZZwrapperMessages")).onReceive("onPush");
		AppRun.push(message("msgText", "Waiting"));
		// The text reaches the callback as a quoted JSON string inside the javascript: URL.
		assertEquals("javascript:onPush(\"Waiting\");", run.page());
	}

	@Test
	public void knownPushNotifiesUserReloadsPageAndTellsPebble() {
		// The help page is opened first, so the reload after the push can be shown to keep the
		// page that was showing.
		AppRun run = AppRun.launch().tap("Help");
		AppRun.push(message("alert", "PassengerIsAccepted"));
		// The notification shows the readable text for the alert key, not the key itself.
		assertEquals("The passenger is accepted", notificationText());
		assertTrue(shadowOf(run.webView()).wasClearCacheCalled());
		// After the cache is cleared the page is reloaded, and run.deliver must show help.html
		// again.
		assertEquals(PAGES + "help.html", run.deliver().page());
		assertTrue(pebble().getStringExtra("notificationData").contains("\"body\":\"The passenger is accepted\""));
	}

	@Test
	public void notificationTypeNoneNotifiesNothing() {
		// commit, unlike apply, writes the preference synchronously, so it is stored before launch
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("notificationType", "0").commit();
		AppRun.launch();
		AppRun.push(message("alert", "Waiting"));
		assertTrue(notifications().isEmpty());
		assertEquals(null, pebble());
	}

	@Test
	public void stateChangedTellsOnlyTheApp() {
		AppRun run = AppRun.launch();
		((MessagesObject) run.bridge("ZZwrapperMessages")).onReceive("onPush");
		// StateChanged is handed to the page callback unchanged but makes no notification.
		AppRun.push(message("alert", "StateChanged"));
		assertEquals("javascript:onPush(\"StateChanged\");", run.page());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void pushWithoutTextIsDropped() {
		AppRun.launch();
		// A push with no text extra leaves neither a notification nor a broadcast.
		AppRun.push(message(null, null));
		assertTrue(notifications().isEmpty());
		assertEquals(null, pebble());
	}

	@Test
	public void unknownPushTextIsShownAndNotified() {
		AppRun.launch();
		// An alert key with no known text still notifies, with a generic text, and a toast names
		// the raw key.
		AppRun.push(message("alert", "Teleported"));
		assertEquals("Undefined notification:Teleported", ShadowToast.getTextOfLatestToast());
		assertEquals("Unknown notification", notificationText());
	}

	@Test
	public void pushErrorIsShown() {
		AppRun.launch();
		// A REGISTRATION intent with an error extra is reported through the same text as the
		// gcm_error resource, with the error code filled in.
		Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		error.putExtra("error", "ACCOUNT_MISSING");
		AppRun.push(error);
		assertEquals("Push notification error: ACCOUNT_MISSING", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startRegistersForPushesOnce() {
		Application app = RuntimeEnvironment.getApplication();
		AppRun.launch();
		String regId = GCMRegistrar.getRegistrationId(app);
		// Only the id's length, 36, is fixed by the test; the second launch must leave the same
		// id, so registration is not repeated once an id is stored.
		assertEquals(36, regId.length());
		AppRun.launch();
		assertEquals(regId, GCMRegistrar.getRegistrationId(app));
	}
}
