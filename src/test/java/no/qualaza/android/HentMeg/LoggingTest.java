/*
 * Checks that logging through slf4j reaches BlackBox's handlers, with logcat seen through
 * ShadowLog and the log file read by AppRun.logFile. AppRun.testMode before launch lets TRACE
 * records through, while a plain launch keeps only WARNING and above; HentMegTestBase resets
 * BlackBox after each test, so levels and the blacklist do not carry over. The last two tests
 * drive the file handlers directly, without the app.
 */
package no.qualaza.android.HentMeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;

import no.qualaza.android.HentMeg.WebAppInterface.UtilObject;
import no.qualaza.android.blackbox.BlackBox;
import no.qualaza.android.blackbox.LogLevel;
import no.qualaza.android.blackbox.LogRecord;
import no.qualaza.android.blackbox.handlers.FileLogHandler;
import no.qualaza.android.blackbox.handlers.RotatingFileLogHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

/** Job 28: slf4j through BlackBox to logcat and HentMeg.log. */
public class LoggingTest extends HentMegTestBase {

	@Test
	public void testModeLogsTraceToLogcatAndFile() throws Exception {
		AppRun.testMode();
		AppRun.launch();
		String log = AppRun.logFile();
		// A file line is expected as [yyyy-MM-dd HH:mm:ss] [tag] [LEVEL] message; (?s) lets .* run
		// across the file's other lines.
		assertTrue(log, log.matches("(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\[HentMeg\\] \\[TRACE\\] onCreate\\(null\\).*"));
		assertTrue(log, log.contains("[HentMeg] [TRACE] showURL(" + PAGES + "login.html) - clearHistory:true"));
		boolean inLogcat = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HentMeg")) {
			// TRACE records are expected in logcat at the VERBOSE priority.
			inLogcat |= item.type == Log.VERBOSE && item.msg.equals("onCreate(null)");
		}
		assertTrue(inLogcat);
	}

	@Test
	public void outsideTestModeOnlyWarningsAndAboveAreLogged() throws Exception {
		AppRun run = AppRun.launch();
		((UtilObject) run.bridge("ZZwrapperUtil")).logInfo("plan opened");
		((UtilObject) run.bridge("ZZwrapperUtil")).logWarning("plan late");
		String log = AppRun.logFile();
		// Without testMode both the onCreate trace and the INFO message are absent, while the
		// warning is written.
		assertFalse(log, log.contains("onCreate"));
		assertFalse(log, log.contains("plan opened"));
		assertTrue(log, log.contains("[HentMeg] [WARNING] plan late"));
	}

	@Test
	public void trailingThrowableIsLoggedWithItsStackTrace() throws Exception {
		AppRun.launch();
		// slf4j takes a throwable after the last placeholder argument as the exception rather than
		// a format value, so {} becomes plan and the exception's class and message are written
		// with its stack trace.
		LoggerFactory.getLogger("HentMeg").error("upload of {} failed", "plan", new IllegalStateException("boom"));
		String log = AppRun.logFile();
		assertTrue(log, log.contains("[ERROR] upload of plan failed"));
		assertTrue(log, log.contains("java.lang.IllegalStateException: boom"));
	}

	@Test
	public void blacklistedNameWritesNothing() throws Exception {
		AppRun.launch();
		// A blacklisted name loses even its ERROR records, while other names still log at that
		// level.
		BlackBox.blacklist("Noisy");
		LoggerFactory.getLogger("Noisy").error("from noisy");
		LoggerFactory.getLogger("HentMeg").error("from app");
		String log = AppRun.logFile();
		assertFalse(log, log.contains("from noisy"));
		assertTrue(log, log.contains("from app"));
	}

	@Test
	public void unknownLogLevelNameIsRefused() {
		AppRun.launch();
		try {
			// An unknown level name throws IllegalArgumentException and leaves the level at
			// Warning, the level a plain launch starts with; if nothing is thrown, assertTrue with
			// false fails the test.
			AndroidApplication.getInstance().setLogLevel("LOUD");
			assertTrue("no exception", false);
		} catch (IllegalArgumentException expected) {
			assertEquals("Warning", AndroidApplication.getInstance().getLogLevel());
		}
	}

	@Test
	public void fileHandlerThatCannotOpenItsFileDropsRecords() {
		// The parent folders do not exist and the handler is not expected to create them: the
		// record is dropped without an exception and no file appears.
		File missing = new File(AndroidApplication.getInstance().getCacheDir(), "no/such/dir/x.log");
		new FileLogHandler(missing.getPath()).write(new LogRecord("HentMeg", LogLevel.ERROR, "lost"));
		assertFalse(missing.exists());
	}

	@Test
	public void rotatingHandlerRollsOverAtItsSize() throws Exception {
		File file = new File(AndroidApplication.getInstance().getCacheDir(), "rolling.log");
		// With a size limit of 100 the test expects two records to fit and the third to roll the
		// file over: records 0 and 1 end up in the .old file and only record 2 in the new one.
		RotatingFileLogHandler handler = new RotatingFileLogHandler(file.getPath(), 100);
		for (int i = 0; i < 3; i++) {
			handler.write(new LogRecord("HentMeg", LogLevel.INFO, "record " + i + " of fifty characters"));
		}
		String old = AppRun.read(new File(file.getPath() + ".old"));
		String current = AppRun.read(file);
		assertTrue(old, old.contains("record 0") && old.contains("record 1"));
		assertTrue(current, current.contains("record 2") && !current.contains("record 1"));
	}
}
