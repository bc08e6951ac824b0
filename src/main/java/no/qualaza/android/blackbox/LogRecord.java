/*
 * Holds one log event, made up of an identifier, a level, a message and an optional throwable,
 * stamped with the moment it was constructed.
 */
package no.qualaza.android.blackbox;

import android.text.format.Time;

public class LogRecord {

	private final Time time = new Time();
	private final String identifier;
	private final LogLevel level;
	private final String message;
	private final Throwable throwable;

	public LogRecord(String identifier, LogLevel level, String message) {
		// Records made this way carry no throwable, so getThrowable returns null.
		this(identifier, level, message, null);
	}

	public LogRecord(String identifier, LogLevel level, String message,
			Throwable throwable) {
		// The timestamp is taken when the record is built, not when a handler later writes it.
		time.setToNow();
		this.identifier = identifier;
		this.level = level;
		this.message = message;
		this.throwable = throwable;
	}

	public Time getTime() {
		return time;
	}

	public String getIdentifier() {
		return identifier;
	}

	public LogLevel getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getThrowable() {
		return throwable;
	}

}
