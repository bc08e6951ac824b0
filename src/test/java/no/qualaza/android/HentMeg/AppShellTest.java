/*
 * Drives the app through AppRun as a user would and checks MainActivity's drawer menus, start
 * pages, refresh, back key, link commands, test mode, settings, log view and recreation. Each test
 * launches the app, acts, then asserts on the WebView's last load, the drawer or the intents
 * started.
 */
package no.qualaza.android.HentMeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import no.qualaza.android.HentMeg.WebAppInterface.CredentialsObject;
import no.qualaza.android.HentMeg.WebAppInterface.MenuObject;
import no.qualaza.android.HentMeg.WebAppInterface.MessagesObject;
import no.qualaza.android.HentMeg.WebAppInterface.NavigationObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1-9: MainActivity and AndroidApplication. */
public class AppShellTest extends HentMegTestBase {

	/**
	 * Without stored credentials the logged-out menu and login.html come up; the list pins both
	 * order and count.
	 */
	@Test
	public void startShowsNotLoggedInMenuAndLoginPage() {
		AppRun run = AppRun.launch();
		assertEquals(Arrays.asList("Login", "Registration", "Settings", "Help", "About"), run.drawerEntries());
		assertEquals(PAGES + "login.html", run.page());
	}

	@Test
	public void startWithStoredCredentialsShowsLoggedInMenu() {
		// Credentials stored through fresh objects before launch must reach the starting app.
		new CredentialsObject(RuntimeEnvironment.getApplication()).setUserName("bob");
		new CredentialsObject(RuntimeEnvironment.getApplication()).setPassword("secret");
		AppRun run = AppRun.launch();
		assertEquals("Plans", run.drawerEntries().get(0));
		assertEquals("Logout", run.drawerEntries().get(run.drawerEntries().size() - 1));
		assertEquals(PAGES + "plansOverview.html", run.page());
	}

	@Test
	public void drawerEntryOpensItsPage() {
		AppRun run = AppRun.launch().tap("Help");
		assertEquals(PAGES + "help.html", run.page());
	}

	@Test
	public void refreshReloadsAndHidesWhileDrawerIsOpen() {
		AppRun run = AppRun.launch();
		// The refresh item is taken from the menu the shadow recorded; selecting it must reload
		// exactly once.
		MenuItem refresh = shadowOf(run.activity()).getOptionsMenu().findItem(R.id.menu_refresh);
		run.activity().onOptionsItemSelected(refresh);
		assertEquals(1, shadowOf(run.webView()).getReloadInvocations());
		assertTrue(refresh.isVisible());

		// Selecting home opens the drawer here; frames() runs the animation and draws twice, so a
		// change made when it ends is seen.
		run.activity().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		run.frames();
		assertFalse(shadowOf(run.activity()).getOptionsMenu().findItem(R.id.menu_refresh).isVisible());
	}

	@Test
	public void backKeyGoesBackThenToDefaultPageThenFinishes() {
		AppRun run = AppRun.launch().tap("Help");
		ShadowWebView webView = shadowOf(run.webView());
		// Two history entries let the first press go back inside the WebView, counted by
		// goBackInvocations.
		webView.pushEntryToHistory(PAGES + "help.html");
		webView.pushEntryToHistory(PAGES + "faq.html");
		back(run);
		assertEquals(1, webView.getGoBackInvocations());

		// The second press loads the default page, login.html when logged out, instead of
		// finishing; only the third finishes.
		back(run);
		assertEquals(PAGES + "login.html", run.page());
		assertFalse(run.activity().isFinishing());
		back(run);
		assertTrue(run.activity().isFinishing());
	}

	private static void back(AppRun run) {
		run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run.deliver();
	}

	@Test
	public void linksDialAndRunInternalCommands() {
		// A tel: link becomes a dial intent with the number unchanged.
		AppRun run = AppRun.launch().link("tel:+4755000000");
		assertEquals(Intent.ACTION_DIAL, run.lastStarted().getAction());
		assertEquals("tel:+4755000000", run.lastStarted().getDataString());

		// After internal:, script runs as a javascript: URL, markup loads as page data, and
		// debugOn/debugOff set the URL display flag.
		run.link("internal:alert('hi')");
		assertEquals("javascript:alert('hi')", run.page());
		run.link("internal:<p>offline</p>");
		assertEquals("<p>offline</p>", run.webViewData());
		run.link("internal:debugOn");
		assertTrue(AndroidApplication.getInstance().isShowUrl());
		run.link("internal:debugOff");
		assertFalse(AndroidApplication.getInstance().isShowUrl());
	}

	@Test
	public void testModeOnPutsTestInMenusAndTestModeOffTakesItOut() {
		AppRun run = AppRun.launch().link("internal:testModeOn");
		// The same bridge object is read after both commands, so its menu must follow the change.
		MenuObject menu = run.bridge("ZZwrapperMenu");
		assertTrue(Arrays.asList(menu.getActiveMenu()).contains("Test"));
		run.link("internal:testModeOff");
		assertFalse(Arrays.asList(menu.getActiveMenu()).contains("Test"));
	}

	@Test
	public void testPageListsVersionBuildServerAndLog() throws Exception {
		// Test mode is on before launch so the Test entry exists to tap.
		AppRun.testMode();
		String page = AppRun.launch().tap("Test").webViewData();
		assertTrue(page, page.contains("Version:<i> 1.0</i>"));
		assertTrue(page, page.contains("Build:<i> 1.0.0</i>"));
		assertTrue(page, page.contains("Server:<i> http://backend.example</i>"));
		assertTrue(page, page.contains("HentMeg.log</i>"));
		assertTrue(page, page.contains("Log level:<i> Trace</i>"));
	}

	@Test
	public void changedSettingRefreshesPageOnReturn() {
		AppRun run = AppRun.launch().tap("Settings");
		// The main activity is paused and stopped as when covered, then settings are built from
		// the intent the tap started.
		run.controller.pause().stop();
		ActivityController<SetPreferenceActivity> settings = Robolectric
				.buildActivity(SetPreferenceActivity.class, run.lastStarted()).setup();
		@SuppressWarnings("deprecation")
		PreferenceActivity screen = settings.get();
		for (String key : new String[] { "notificationType", "mapType", "logLevel", "hentmegurl" }) {
			assertNotNull(key, screen.findPreference(key));
		}
		((ListPreference) screen.findPreference("mapType")).setValue("2");
		// The mapType change above fired the settings screen's listener, flagging the main page
		// for refresh; the screen is then closed.
		settings.pause().stop().destroy();

		run.controller.restart().start().resume();
		assertEquals(1, shadowOf(run.webView()).getReloadInvocations());
	}

	@Test
	public void showlogShowsLogFile() throws Exception {
		AppRun.testMode();
		// The log must already hold the line written for this link, as the view reads the file at
		// creation.
		AppRun run = AppRun.launch().link("internal:showlog");
		LogViewActivity logView = Robolectric.buildActivity(LogViewActivity.class, run.lastStarted()).setup().get();
		// The content is a ScrollView whose only child is the TextView, so the text is reached by
		// position.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) logView.findViewById(android.R.id.content)).getChildAt(0);
		String text = ((TextView) scroll.getChildAt(0)).getText().toString();
		assertTrue(text, text.contains("showURL(internal:showlog)"));
	}

	@Test
	public void recreationKeepsBridgeState() {
		AppRun run = AppRun.launch().tap("Help");
		((MessagesObject) run.bridge("ZZwrapperMessages")).onReceive("onPush");
		// recreate destroys and rebuilds the activity; the callback set before it, the active
		// menu, page and drawer entries must survive.
		run.controller.recreate();
		assertEquals("notLoggedInMenu", ((MenuObject) run.bridge("ZZwrapperMenu")).getActive());
		assertEquals("onPush", ((MessagesObject) run.bridge("ZZwrapperMessages")).getCallback());
		assertEquals("help", ((NavigationObject) run.bridge("ZZwrapperNavigation")).getActivePage());
		assertEquals(Arrays.asList("Login", "Registration", "Settings", "Help", "About"), run.drawerEntries());
	}
}
