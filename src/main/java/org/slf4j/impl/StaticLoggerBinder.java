package org.slf4j.impl;

import no.qualaza.android.blackbox.BlackBoxLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * The slf4j 1.7 binding: LoggerFactory.getLogger hands out BlackBoxLoggers.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

	/**
	 * Built when the class loads. slf4j finds this class by its fixed name and calls getSingleton.
	 */
	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	/**
	 * The slf4j API version this binding is written for; slf4j reads it at start.
	 */
	public static String REQUESTED_API_VERSION = "1.7.36";

	/**
	 * One factory for the whole process, so every LoggerFactory.getLogger call goes through it.
	 */
	private final ILoggerFactory loggerFactory = new BlackBoxLoggerFactory();

	private StaticLoggerBinder() {
	}

	public static StaticLoggerBinder getSingleton() {
		return SINGLETON;
	}

	@Override
	public ILoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	@Override
	public String getLoggerFactoryClassStr() {
		return BlackBoxLoggerFactory.class.getName();
	}

}
