/*
 * Builds one entry as "[time] [identifier] [LEVEL] message", followed by the throwable's stack
 * trace when there is one.
 */
package no.qualaza.android.blackbox.formatters;

import java.io.PrintWriter;
import java.io.StringWriter;

import no.qualaza.android.blackbox.Formatter;
import no.qualaza.android.blackbox.LogRecord;

public class DefaultFormatter implements Formatter {

	@Override
	public String format(LogRecord record) {
		StringWriter sb = new StringWriter();
		sb.append("[");
		sb.append(record.getTime().format("%Y-%m-%d %H:%M:%S"));
		sb.append("] [");
		sb.append(record.getIdentifier());
		sb.append("] [");
		sb.append(record.getLevel().toString());
		sb.append("] ");
		sb.append(record.getMessage());
		Throwable t = record.getThrowable();
		if (t != null) {
			// The trace goes into the same StringWriter, so it follows the message text.
			t.printStackTrace(new PrintWriter(sb));
		}
		return sb.toString();
	}

}
