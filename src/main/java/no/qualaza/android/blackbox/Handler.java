/*
 * BlackBox.log calls write with each record that passes its filters.
 */
package no.qualaza.android.blackbox;

public interface Handler {

	void write(LogRecord record);

}
