/*
 * Static logging hub: log passes each record whose level is at or above the current threshold and
 * whose identifier is not blacklisted to every registered handler in turn. Handlers and the
 * blacklist are each guarded by their own lock, while the enabled flag and the level are read and
 * written without locking.
 */
package no.qualaza.android.blackbox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BlackBox {

	private static boolean enabled = true;
	private static LogLevel logLevel = LogLevel.INFO;
	private static final List<Handler> handlers = new ArrayList<Handler>();
	private static final Set<String> blacklist = new HashSet<String>();

	private BlackBox() {
	}

	public static void addHandler(Handler handler) {
		synchronized (handlers) {
			handlers.add(handler);
		}
	}

	public static void reset() {
		enabled = true;
		logLevel = LogLevel.INFO;
		synchronized (handlers) {
			handlers.clear();
		}
		synchronized (blacklist) {
			blacklist.clear();
		}
	}

	public static void log(LogRecord record) {
		// compareTo follows declaration order, so at INFO a DEBUG record gives a positive result
		// and is dropped, while WARNING gives a negative one and passes.
		if (enabled && (logLevel.compareTo(record.getLevel()) <= 0)) {
			synchronized (blacklist) {
				if (blacklist.contains(record.getIdentifier())) {
					return;
				}
			}
			synchronized (handlers) {
				for (Handler handler : handlers) {
					handler.write(record);
				}
			}
		}
	}

	public static void blacklist(String identifier) {
		synchronized (blacklist) {
			blacklist.add(identifier);
		}
	}

	public static void enable() {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static LogLevel getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(LogLevel logLevel) {
		BlackBox.logLevel = logLevel;
	}

}
