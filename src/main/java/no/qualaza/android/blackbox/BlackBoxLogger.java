/*
 * Adapts slf4j logging calls to BlackBox: every level has an enabled check and five overloads that
 * all end in one of two private log methods. Both test BlackBox's switch and level before doing
 * any work, so a filtered call builds no message or record. Formatted calls expand placeholders
 * through slf4j's MessageFormatter; plain and throwable calls pass their text unchanged.
 */
package no.qualaza.android.blackbox;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * The slf4j Logger for one name: each call becomes a LogRecord handed to BlackBox.
 */
public class BlackBoxLogger extends MarkerIgnoringBase {

	/**
	 * The slf4j base class is Serializable, so the version id is fixed here.
	 */
	private static final long serialVersionUID = 1L;

	public BlackBoxLogger(final String name) {
		// name is the slf4j base class's field; getName returns it and every record carries it.
		this.name = name;
	}

	/**
	 * A call passes only when BlackBox is on and the configured level sorts no later than the
	 * call's level in LogLevel's declaration order.
	 */
	private static boolean isEnabled(final LogLevel level) {
		return BlackBox.isEnabled() && BlackBox.getLogLevel().compareTo(level) <= 0;
	}

	/**
	 * "{}" placeholders take the arguments; a trailing Throwable becomes the record's throwable.
	 */
	private void log(final LogLevel level, final String format, final Object... args) {
		if (isEnabled(level)) {
			// For example, debug("x {}", 5, ex) yields the message "x 5" with ex as the throwable.
			FormattingTuple tuple = MessageFormatter.arrayFormat(format, args);
			BlackBox.log(new LogRecord(name, level, tuple.getMessage(), tuple.getThrowable()));
		}
	}

	/**
	 * No formatting here, so braces in msg stay literal; t may be null.
	 */
	private void log(final LogLevel level, final String msg, final Throwable t) {
		if (isEnabled(level)) {
			BlackBox.log(new LogRecord(name, level, msg, t));
		}
	}

	/**
	 * Gives the same answer the trace calls use, so callers can skip building costly arguments
	 * when it is false.
	 */
	@Override
	public boolean isTraceEnabled() {
		return isEnabled(LogLevel.TRACE);
	}

	@Override
	public void trace(final String msg) {
		// The cast picks the throwable overload; a bare null would fit both private log methods
		// and not compile.
		log(LogLevel.TRACE, msg, (Throwable) null);
	}

	@Override
	public void trace(final String format, final Object arg) {
		log(LogLevel.TRACE, format, new Object[] { arg });
	}

	@Override
	public void trace(final String format, final Object arg1, final Object arg2) {
		log(LogLevel.TRACE, format, new Object[] { arg1, arg2 });
	}

	@Override
	public void trace(final String format, final Object... arguments) {
		// The caller's array is passed on as is, without copying.
		log(LogLevel.TRACE, format, arguments);
	}

	@Override
	public void trace(final String msg, final Throwable t) {
		log(LogLevel.TRACE, msg, t);
	}

	@Override
	public boolean isDebugEnabled() {
		return isEnabled(LogLevel.DEBUG);
	}

	@Override
	public void debug(final String msg) {
		log(LogLevel.DEBUG, msg, (Throwable) null);
	}

	@Override
	public void debug(final String format, final Object arg) {
		log(LogLevel.DEBUG, format, new Object[] { arg });
	}

	@Override
	public void debug(final String format, final Object arg1, final Object arg2) {
		log(LogLevel.DEBUG, format, new Object[] { arg1, arg2 });
	}

	@Override
	public void debug(final String format, final Object... arguments) {
		log(LogLevel.DEBUG, format, arguments);
	}

	@Override
	public void debug(final String msg, final Throwable t) {
		log(LogLevel.DEBUG, msg, t);
	}

	@Override
	public boolean isInfoEnabled() {
		return isEnabled(LogLevel.INFO);
	}

	@Override
	public void info(final String msg) {
		log(LogLevel.INFO, msg, (Throwable) null);
	}

	@Override
	public void info(final String format, final Object arg) {
		log(LogLevel.INFO, format, new Object[] { arg });
	}

	@Override
	public void info(final String format, final Object arg1, final Object arg2) {
		log(LogLevel.INFO, format, new Object[] { arg1, arg2 });
	}

	@Override
	public void info(final String format, final Object... arguments) {
		log(LogLevel.INFO, format, arguments);
	}

	@Override
	public void info(final String msg, final Throwable t) {
		log(LogLevel.INFO, msg, t);
	}

	@Override
	public boolean isWarnEnabled() {
		// warn maps to LogLevel.WARNING, the one level whose name differs from its slf4j method.
		return isEnabled(LogLevel.WARNING);
	}

	@Override
	public void warn(final String msg) {
		log(LogLevel.WARNING, msg, (Throwable) null);
	}

	@Override
	public void warn(final String format, final Object arg) {
		log(LogLevel.WARNING, format, new Object[] { arg });
	}

	@Override
	public void warn(final String format, final Object arg1, final Object arg2) {
		log(LogLevel.WARNING, format, new Object[] { arg1, arg2 });
	}

	@Override
	public void warn(final String format, final Object... arguments) {
		log(LogLevel.WARNING, format, arguments);
	}

	@Override
	public void warn(final String msg, final Throwable t) {
		log(LogLevel.WARNING, msg, t);
	}

	@Override
	public boolean isErrorEnabled() {
		return isEnabled(LogLevel.ERROR);
	}

	@Override
	public void error(final String msg) {
		log(LogLevel.ERROR, msg, (Throwable) null);
	}

	@Override
	public void error(final String format, final Object arg) {
		log(LogLevel.ERROR, format, new Object[] { arg });
	}

	@Override
	public void error(final String format, final Object arg1, final Object arg2) {
		log(LogLevel.ERROR, format, new Object[] { arg1, arg2 });
	}

	@Override
	public void error(final String format, final Object... arguments) {
		log(LogLevel.ERROR, format, arguments);
	}

	@Override
	public void error(final String msg, final Throwable t) {
		log(LogLevel.ERROR, msg, t);
	}

}
