/*
 * Turns a LogRecord into the text a handler writes.
 */
package no.qualaza.android.blackbox;

public interface Formatter {

	String format(LogRecord record);

}
