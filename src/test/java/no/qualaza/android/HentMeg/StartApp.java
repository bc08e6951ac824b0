package no.qualaza.android.HentMeg;

import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, under Robolectric as its host, and prints what the screen
 * shows. Not a test: it runs only when named (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppRun run = AppRun.launch();
		System.out.println("Title:   " + run.activity().getTitle());
		System.out.println("Drawer:  " + run.drawerEntries());
		System.out.println("Page:    " + run.page());
		// Robolectric's WebView shadow keeps each addJavascriptInterface object under its name in
		// this private field, which is read by reflection.
		Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(run.webView()), "javascriptInterfaces");
		// TreeMap sorts the names so the printed list has a fixed order.
		System.out.println("Bridges: " + new TreeMap<String, Object>(bridges).keySet());
	}
}
