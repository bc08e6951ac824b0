/*
 * Severities from lowest to highest; BlackBox compares them by this order.
 */
package no.qualaza.android.blackbox;

public enum LogLevel {
	TRACE, DEBUG, INFO, WARNING, ERROR, FATAL
}
