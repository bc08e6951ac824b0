package no.qualaza.android.HentMeg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import no.qualaza.android.blackbox.BlackBox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for the tests: launches the app as Android does, delivers the intents the
 * app sends, and calls the bridge objects as the pages' script would.
 */
final class AppRun {

	final ActivityController<MainActivity> controller;
	/** Intents for other activities than MainActivity, in the order the app started them. */
	final List<Intent> started = new ArrayList<Intent>();

	private AppRun(ActivityController<MainActivity> controller) {
		this.controller = controller;
		// Handles what the launch produced, so a new run starts with no pending intents.
		deliver();
	}

	/** Starts the app from its manifest's launcher entry. */
	static AppRun launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return new AppRun(Robolectric.buildActivity(MainActivity.class, launch).setup());
	}

	/** Turns test mode on with its marker file, as a tester does before the app starts. */
	static void testMode() throws Exception {
		AndroidApplication app = AndroidApplication.getInstance();
		// The marker file is created before the application initialises again, so the new setup
		// sees it. BlackBox is reset first, so logging starts over.
		new File(app.getExternalFilesDir(null), CommonUtilities.TESTMODE_FILE).createNewFile();
		BlackBox.reset();
		app.initializeInstance();
	}

	MainActivity activity() {
		return controller.get();
	}

	/** Test mode, with the preference hentmegurl pointing the app at a server. */
	static void pointAt(String serverUrl) throws Exception {
		testMode();
		// commit rather than apply, so the value is written before the next launch reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("hentmegurl", serverUrl).commit();
	}

	/**
	 * MainActivity is singleTop: the intents it sends itself reach it as new intents. A service it
	 * starts (the push registration) runs.
	 */
	AppRun deliver() {
		// Pending main-thread work runs first, because it may start services or activities.
		idle();
		Intent service;
		// Services are handled before activities, and each one runs to the end.
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			push(service);
		}
		Intent next;
		while ((next = shadowOf(activity()).getNextStartedActivity()) != null) {
			// An intent naming no component counts as not MainActivity's and goes to started.
			if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
				controller.newIntent(next);
				// Idle after each intent, because handling it may start more intents, which this
				// loop then picks up.
				idle();
			} else {
				started.add(next);
			}
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	<T> T bridge(String name) {
		return (T) shadowOf(webView()).getJavascriptInterface(name);
	}

	WebView webView() {
		return (WebView) activity().findViewById(R.id.webView);
	}

	String page() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	String webViewData() {
		return shadowOf(webView()).getLastLoadDataWithBaseURL().data;
	}

	ListView drawer() {
		return (ListView) activity().findViewById(R.id.left_drawer);
	}

	List<String> drawerEntries() {
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < drawer().getAdapter().getCount(); i++) {
			entries.add((String) drawer().getAdapter().getItem(i));
		}
		return entries;
	}

	/** The user taps a drawer entry. */
	AppRun tap(String entry) {
		shadowOf(drawer()).performItemClick(drawerEntries().indexOf(entry));
		return deliver();
	}

	/** The user follows a link in the page. */
	AppRun link(String url) {
		shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
		return deliver();
	}

	/** The host lets animations run and draws the screen. */
	AppRun frames() {
		View decor = activity().getWindow().getDecorView();
		// Each round moves the main looper's clock on by a second and then draws the whole window
		// into a bitmap.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		return deliver();
	}

	/** The push service hands an intent to the app's GCMIntentService. */
	static void push(Intent intent) {
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		idle();
	}

	/** A page's script calls the bridge on a thread of the WebView's own, not the UI thread. */
	static void onBridgeThread(Runnable call) throws Exception {
		// The call runs on a new thread. get rethrows its exception wrapped, and fails after 20
		// seconds. idle then runs whatever the call posted to the UI thread.
		FutureTask<Void> task = new FutureTask<Void>(call, null);
		new Thread(task).start();
		task.get(20, TimeUnit.SECONDS);
		idle();
	}

	Intent lastStarted() {
		return started.get(started.size() - 1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, e.g. an AsyncTask's answer. */
	static void await(Callable<Boolean> condition) throws Exception {
		// The limit is 20 seconds. The condition is checked before each wait, so one that is
		// already true returns at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The app's log file, HentMeg.log. */
	static String logFile() throws Exception {
		return read(AndroidApplication.getInstance().getLogFile());
	}

	/** Waits until the AsyncTasks started so far are done, then runs their onPostExecute. */
	static void background() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this marker finishes only after every task
		// queued before it. idle then runs their onPostExecute.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue("timed out", done.await(20, TimeUnit.SECONDS));
		idle();
	}

	/** The backend stand-in as a process on a free port of 127.0.0.1; its lines go to out. */
	static final class Backend {
		final Process process;
		final String url;
		final List<String> out = new ArrayList<String>();
		final File uploads;

		/**
		 * Each user is passed to the process as one argument, as in "bob:secret".
		 */
		Backend(String... users) throws Exception {
			uploads = Files.createTempDirectory("uploads").toFile();
			List<String> command = new ArrayList<String>();
			command.add(System.getProperty("java.home") + "/bin/java");
			command.add("stubs/backend/Backend.java");
			// Port 0 lets the process choose a free port. Its first output line contains the URL.
			command.add("0");
			command.add(uploads.getPath());
			for (String user : users) {
				command.add(user);
			}
			// stderr is merged into stdout, so error lines also land in out.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String first = reader.readLine();
			url = first.substring(first.indexOf("http://"));
			Thread pump = new Thread() {
				@Override
				public void run() {
					try {
						String line;
						while ((line = reader.readLine()) != null) {
							// out is shared with the test thread, and both sides lock it.
							synchronized (out) {
								out.add(line);
							}
						}
					} catch (Exception e) {
						// the process ended
					}
				}
			};
			// A daemon thread, so the pump never keeps the test JVM running.
			pump.setDaemon(true);
			pump.start();
		}

		boolean printed(String line) {
			synchronized (out) {
				return out.contains(line);
			}
		}
	}
}
