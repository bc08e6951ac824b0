/*
 * Forwards each record to android.util.Log, using the identifier as the tag and picking the Log
 * method from the level; the throwable, which may be null, is passed along.
 */
package no.qualaza.android.blackbox.handlers;

import android.util.Log;

import no.qualaza.android.blackbox.Handler;
import no.qualaza.android.blackbox.LogRecord;

public class AndroidLogHandler implements Handler {

	@Override
	public void write(LogRecord record) {
		switch (record.getLevel()) {
		case TRACE:
			Log.v(record.getIdentifier(), record.getMessage(),
					record.getThrowable());
			break;
		case DEBUG:
			Log.d(record.getIdentifier(), record.getMessage(),
					record.getThrowable());
			break;
		case INFO:
			Log.i(record.getIdentifier(), record.getMessage(),
					record.getThrowable());
			break;
		case WARNING:
			Log.w(record.getIdentifier(), record.getMessage(),
					record.getThrowable());
			break;
		case ERROR:
			Log.e(record.getIdentifier(), record.getMessage(),
					record.getThrowable());
			break;
		// FATAL maps to Log.wtf, the platform's report for conditions that should never happen.
		case FATAL:
			Log.wtf(record.getIdentifier(), record.getMessage(),
					record.getThrowable());
			break;
		// No case reaches this while LogLevel keeps its six values; it notes the unknown level,
		// then logs as FATAL would.
		default:
			Log.v(record.getIdentifier(), "Unknown log level", null);
			Log.wtf(record.getIdentifier(), record.getMessage(),
					record.getThrowable());
			break;
		}
	}

}
