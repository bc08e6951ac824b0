/*
 * Exercises each JavaScript bridge object the pages call: every test launches its own app, fetches
 * a bridge by its registered name and checks the result through Robolectric shadows, such as
 * toasts, log entries, dialogs, the location manager and the javascript: URL the WebView last
 * loaded. Calls that open a dialog are either wrapped in AppRun.onBridgeThread or followed by
 * AppRun.idle before the dialog is read. HentMegTestBase supplies the Robolectric runner and the
 * page prefix PAGES, and resets BlackBox after each test.
 */
package no.qualaza.android.HentMeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import no.qualaza.android.HentMeg.WebAppInterface.Base64Object;
import no.qualaza.android.HentMeg.WebAppInterface.ConfigObject;
import no.qualaza.android.HentMeg.WebAppInterface.CredentialsObject;
import no.qualaza.android.HentMeg.WebAppInterface.DialogsObject;
import no.qualaza.android.HentMeg.WebAppInterface.HeaderObject;
import no.qualaza.android.HentMeg.WebAppInterface.I18nObject;
import no.qualaza.android.HentMeg.WebAppInterface.NavigationObject;
import no.qualaza.android.HentMeg.WebAppInterface.NotificationsObject;
import no.qualaza.android.HentMeg.WebAppInterface.ServiceObject;
import no.qualaza.android.HentMeg.WebAppInterface.StateObject;
import no.qualaza.android.HentMeg.WebAppInterface.StorageObject;
import no.qualaza.android.HentMeg.WebAppInterface.UtilObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-18, 20, 24, 25: the bridge objects the pages call. */
public class BridgeTest extends HentMegTestBase {

	@Test
	public void credentialsAreStoredAndReset() {
		// bridge is generic in its return type, so assigning its result needs no cast, while
		// calling a method straight on the result, as in timePickerOutlivesRecreation, does.
		CredentialsObject credentials = AppRun.launch().bridge("ZZwrapperCredentials");
		credentials.setUserName("bob");
		credentials.setPassword("secret");
		credentials.setRemember(true);
		// getBasicCredentials is expected to give a whole Authorization header value, scheme
		// prefix included, built from the name and password set just above; setRemember plays no
		// part in it.
		assertEquals("Basic Ym9iOnNlY3JldA==", credentials.getBasicCredentials());
		assertTrue(credentials.isRemember());
		credentials.reset();
		// After reset no header is formed at all: the test expects null.
		assertNull(credentials.getBasicCredentials());
	}

	@Test
	public void storageSetsGetsAndClears() {
		StorageObject storage = AppRun.launch().bridge("ZZwrapperStorage");
		storage.setData("plan", "42");
		assertEquals("42", storage.getData("plan"));
		// clear empties the whole store, so a key set earlier reads back as null.
		storage.clear();
		assertNull(storage.getData("plan"));
	}

	@Test
	public void base64EncodesAndDecodes() {
		Base64Object base64 = AppRun.launch().bridge("ZZwrapperBase64");
		// The input starts with a non-ASCII letter, so the round trip also checks that encode and
		// decode use the same character encoding.
		assertEquals("w6ZyZnVn", base64.encode("\u00e6rfug"));
		assertEquals("\u00e6rfug", base64.decode("w6ZyZnVn"));
	}

	@Test
	public void i18nGivesStringsWithFormatArgs() {
		I18nObject i18n = AppRun.launch().bridge("ZZwrapperI18n");
		assertEquals("Help", i18n.getString("help"));
		// The array supplies the resource's format arguments in order; here one argument is
		// substituted into the gcm_error text.
		assertEquals("Push notification error: x", i18n.getString("gcm_error", new String[] { "x" }));
	}

	@Test
	public void i18nUnknownKeyIsUndefined() {
		I18nObject i18n = AppRun.launch().bridge("ZZwrapperI18n");
		// An unknown key gives UNDEFINED: followed by the key, and any format arguments are then
		// dropped.
		assertEquals("UNDEFINED:nope", i18n.getString("nope"));
		assertEquals("UNDEFINED:nope", i18n.getString("nope", new String[] { "x" }));
	}

	@Test
	public void configGivesServerAndServiceUrl() throws Exception {
		ConfigObject config = AppRun.launch().bridge("ZZwrapperConfig");
		assertEquals("http://backend.example/Service", config.getServiceUrl());

		// pointAt comes after the config object was fetched, so the same object must report the
		// new server: getServerUrl is read when called, not fixed at launch.
		AppRun.pointAt("test");
		assertEquals("http://203.0.113.10:9780", config.getServerUrl());
	}

	@Test
	public void stateGivesLastKnownLocation() throws Exception {
		StateObject state = AppRun.launch().bridge("ZZwrapperState");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(60.39);
		fix.setLongitude(5.32);
		// simulateLocation feeds this GPS fix to the shadow location manager, and getLocation is
		// expected to return it as JSON text with lat and lng fields.
		shadowOf(locationManager()).simulateLocation(fix);
		JSONObject position = new JSONObject(state.getLocation());
		// A delta of 0 demands the exact doubles set above, so getLocation must not round them.
		assertEquals(60.39, position.getDouble("lat"), 0);
		assertEquals(5.32, position.getDouble("lng"), 0);
	}

	@Test
	public void stateWithoutFixIsNull() {
		StateObject state = AppRun.launch().bridge("ZZwrapperState");
		// With no fix ever reported, getLocation gives null rather than JSON.
		assertNull(state.getLocation());
	}

	/**
	 * The location tests and the GPS check all act on the application's LocationManager through
	 * its shadow.
	 */
	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void utilToastsLogsAndTellsGps() {
		UtilObject util = AppRun.launch().bridge("ZZwrapperUtil");
		util.toast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		util.logError("page failed");
		// Only the newest entry under the HentMeg tag is compared, so other entries logged under
		// that tag during launch do not matter.
		assertEquals("page failed", ShadowLog.getLogsForTag("HentMeg").get(ShadowLog.getLogsForTag("HentMeg").size() - 1).msg);
		// The provider is switched off and on again, so isGPSEnabled is shown to follow the
		// provider state rather than give a fixed answer.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(util.isGPSEnabled());
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(util.isGPSEnabled());
	}

	@Test
	public void notificationsShowInfoErrorAndSpinner() throws Exception {
		NotificationsObject notifications = AppRun.launch().bridge("ZZwrapperNotifications");
		notifications.showInfo("Plan saved");
		assertEquals("Plan saved", ShadowToast.getTextOfLatestToast());
		// showError is run through onBridgeThread before its alert is read, unlike showInfo, whose
		// toast is checked right after a direct call.
		AppRun.onBridgeThread(() -> notifications.showError("No connection"));
		assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		notifications.showSpinner("Loading");
		// The same ProgressDialog reference is checked again after clearSpinner, so clearSpinner
		// must dismiss the very dialog showSpinner opened.
		AppRun.idle();
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		notifications.clearSpinner();
		AppRun.idle();
		assertFalse(spinner.isShowing());
	}

	@Test
	public void dialogsAnswerThePageCallbacks() throws Exception {
		AppRun run = AppRun.launch();
		DialogsObject dialogs = run.bridge("ZZwrapperDialogs");
		AppRun.onBridgeThread(() -> dialogs.confirm("Delete", "Delete the plan?", "onConfirm"));
		// Clicking the positive button is expected to load onConfirm(true) into the page as a
		// javascript: URL.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertEquals("javascript:onConfirm(true);", run.page());

		// A parseable start time, here 08:30, presets the picker's hour to 8; only the start of
		// the callback URL is checked, so the exact form of the chosen time is not fixed by this
		// test.
		dialogs.getTime("08:30", "onTime");
		AppRun.idle();
		AlertDialog timeDialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker timePicker = (TimePicker) shadowOf(timeDialog).getView();
		assertEquals(8, (int) timePicker.getCurrentHour());
		timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertTrue(run.page(), run.page().startsWith("javascript:onTime('"));

		// Here the date picker is expected to open on today's year and day, although a date is
		// passed in.
		dialogs.getDate("2000-01-01", "onDate");
		AppRun.idle();
		AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
		DatePicker datePicker = (DatePicker) shadowOf(dateDialog).getView();
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR), datePicker.getYear());
		assertEquals(today.get(Calendar.DAY_OF_MONTH), datePicker.getDayOfMonth());
		dateDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		Calendar picked = Calendar.getInstance();
		// Every non-digit is stripped from the loaded URL to get the callback's millisecond value,
		// for example javascript:onDate(1234); gives 1234; this holds only because the name onDate
		// has no digits, and comparing the day of year alone makes the time of day irrelevant.
		picked.setTimeInMillis(Long.parseLong(run.page().replaceAll("\\D", "")));
		assertEquals(today.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
	}

	@Test
	public void timePickerOutlivesRecreation() {
		AppRun run = AppRun.launch();
		((DialogsObject) run.bridge("ZZwrapperDialogs")).getTime("08:30", "onTime");
		AppRun.idle();
		// recreate destroys and rebuilds the activity; the time dialog must still be showing
		// afterwards, with its hour kept.
		run.controller.recreate();
		AppRun.idle();
		AlertDialog timeDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(timeDialog.isShowing());
		assertEquals(8, (int) ((TimePicker) shadowOf(timeDialog).getView()).getCurrentHour());
		// Confirming the dialog shown after recreation must run without an exception.
		timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
	}

	@Test
	public void dialogsWithBadInitialValuesStartAtNow() {
		DialogsObject dialogs = AppRun.launch().bridge("ZZwrapperDialogs");
		Calendar now = Calendar.getInstance();
		// Start values that can't be parsed make both pickers open at the current time; only the
		// hour and month are compared, so the checks could differ only if the test crosses an hour
		// or month boundary.
		dialogs.getTime("half past", "onTime");
		AppRun.idle();
		TimePicker timePicker = (TimePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(now.get(Calendar.HOUR_OF_DAY), (int) timePicker.getCurrentHour());
		dialogs.getDate("someday", "onDate");
		AppRun.idle();
		DatePicker datePicker = (DatePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(now.get(Calendar.MONTH), datePicker.getMonth());
	}

	@Test
	public void navigationOpensPagesAndGoesBack() {
		AppRun run = AppRun.launch();
		NavigationObject navigation = run.bridge("ZZwrapperNavigation");
		// A bare file name is loaded under PAGES; run.deliver comes before the loaded page is
		// read.
		navigation.navigateTo("plan.html", false);
		run.deliver();
		assertEquals(PAGES + "plan.html", run.page());

		// Two history entries are pushed so navigateBack has a page to return to; both the active
		// page and the WebView's original URL must then be login.html.
		shadowOf(run.webView()).pushEntryToHistory(PAGES + "login.html");
		shadowOf(run.webView()).pushEntryToHistory(PAGES + "plan.html");
		navigation.navigateBack();
		run.deliver();
		assertEquals(PAGES + "login.html", navigation.getActivePage());
		assertEquals(PAGES + "login.html", run.webView().getOriginalUrl());

		// The drawer's targets clear the history; back then opens the page shown before.
		navigation.navigateTo("plan", true);
		// Names without .html are expected to resolve to the matching .html pages, as the final
		// check on plan.html shows.
		run.deliver();
		navigation.navigateTo("help", true);
		run.deliver();
		navigation.navigateBack();
		run.deliver();
		assertEquals(PAGES + "plan.html", run.page());
	}

	@Test
	public void headerTextBecomesTitle() {
		AppRun run = AppRun.launch();
		((HeaderObject) run.bridge("ZZwrapperHeader")).setText("Plans");
		// setText is expected to become the activity's title, which is read after AppRun.idle.
		AppRun.idle();
		assertEquals("Plans", run.activity().getTitle());
	}

	@Test
	public void serviceStartNavigationIsNotAvailable() {
		// startNavigation is expected to return false.
		assertFalse(((ServiceObject) AppRun.launch().bridge("ZZwrapperService")).startNavigation());
	}
}
