/*
 * Hands out one BlackBoxLogger per name, creating it on the first request and returning the same
 * instance afterwards; the lookup and insert both run under the factory's lock.
 */
package no.qualaza.android.blackbox;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ILoggerFactory;

public class BlackBoxLoggerFactory implements ILoggerFactory {

	private final Map<String, BlackBoxLogger> loggerMap;

	public BlackBoxLoggerFactory() {
		loggerMap = new HashMap<String, BlackBoxLogger>();
	}

	@Override
	public BlackBoxLogger getLogger(final String name) {
		synchronized (this) {
			BlackBoxLogger logger = loggerMap.get(name);
			if (logger == null) {
				logger = new BlackBoxLogger(name);
				loggerMap.put(name, logger);
			}
			return logger;
		}
	}

}
