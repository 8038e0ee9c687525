/*
 * Lazily builds and configures one java.util.logging Logger per instance, with the name supplied
 * by the subclass, and manages the handlers attached to it. The first getLogger call attaches a
 * console handler and sets the level from the crownking.stream.verbosity system property. Later
 * calls return the cached logger unchanged, so the useParentHandlers flag only counts on that
 * first call. The session variant adds a SessionHandler to the parent logger so its logs can be
 * read back or watched by listeners. File handlers replace every handler already on the logger.
 */
package com.microchip.crownking;

import com.microchip.crownking.logging.SessionHandler;
import com.microchip.crownking.logging.SessionHandlerException;
import com.microchip.crownking.logging.SessionHandlerOnLogPublishListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class PackageLogging
{
	public Logger getLogger(boolean useParentHandlers)
	{
		if (logger == null)
		{
			logger =  Logger.getLogger(getLoggerName());
			logger.setUseParentHandlers(useParentHandlers);
			installConsoleHandler();
			String verbosity = System.getProperties().getProperty("crownking.stream.verbosity");
			if (verbosity == null) {
				// this is the default
				logger.setLevel(Level.INFO);
			} else if (verbosity.equals("very-quiet")) {
				logger.setLevel(Level.SEVERE);
			} else if (verbosity.equals("quiet")) {
				logger.setLevel(Level.WARNING);
			} else if (verbosity.equals("verbose")) {
				logger.setLevel(Level.FINE);
			} else if (verbosity.equals("very-verbose")) {
				logger.setLevel(Level.FINER);
			} else {
				logger.setLevel(Level.INFO);
			}
		}
		return logger;
	}

	public Logger getLogger()
	{
		return getLogger(false);
	}

	public Logger getLoggerWithLogsSessionEnabled()
	{
		return getLoggerWithLogsSessionEnabled(new ArrayList<String>());
	}

	/**
	 * For records to reach the session handler on the parent, this call must be the one that first
	 * builds the logger, because getLogger(true) leaves useParentHandlers unchanged on a logger
	 * that already exists.
	 */
	public Logger getLoggerWithLogsSessionEnabled(List<String> loggerNamesToKeep)
	{
		logger = getLogger(true);
		installSessionHandler(loggerNamesToKeep);
		return logger;
	}

	private void installSessionHandler(List<String> loggerNamesToKeep)
	{
		// Removing the previous session handler first means repeated calls leave only one on the
		// parent; on the first call the field is null, which removeHandler ignores.
		logger.getParent().removeHandler(sessionHandler);
		sessionHandler = new SessionHandler();
		sessionHandler.setLevel(Level.ALL);
		sessionHandler.setFormatter(new SimplerFormatter());
		sessionHandler.setLoggersToIntercept(loggerNamesToKeep);

		logger.getParent().addHandler(sessionHandler);
	}

	/**
	 * Returns null until a session-enabled logger has been requested.
	 */
	public String getSessionLogs()
	{
		if (sessionHandler != null)
		{
			return sessionHandler.getSessionLogs();
		}
		return null;
	}

	/**
	 * getLoggerWithLogsSessionEnabled must have run first, otherwise this throws
	 * SessionHandlerException.
	 */
	public void addSessionHandlerListener(SessionHandlerOnLogPublishListener listener)
	{
		if (sessionHandler != null)
		{
			sessionHandler.addListener(listener);
		}
		else
		{
			throw new SessionHandlerException("SessionHandler is not setup.");
		}
	}

	/**
	 * Clearing the cached logger makes getLogger repeat the setup: console handler, parent
	 * handlers off, and level read again from the property.
	 */
	public Logger _getNewLogger()
	{
		logger = null;
		return getLogger();
	}

	public void installConsoleHandler()
	{
		// Removing before adding keeps this instance's single console handler from being attached
		// twice when setup runs again.
		logger.removeHandler(consoleHandler);
		logger.addHandler(consoleHandler);
	}

	public void installFileHandler() throws IOException
	{
		// The FileHandler is created before any handler is removed, so if the file cannot be
		// opened the current handlers stay in place.
		String logFilePath = System.getProperties().getProperty("java.io.tmpdir") + File.separator
				+ getDefaultLogFileName();
		FileHandler fileHandler = new FileHandler(logFilePath);
		fileHandler.setFormatter(new SimplerFormatter());
		getLogger();
		removeAllHandlers();
		logger.addHandler(fileHandler);
	}

	/**
	 * Replaces every handler, including the console one, so output then goes only to the given
	 * file.
	 */
	public void installFileHandler(String logFilePath) throws IOException
	{
		FileHandler fileHandler = new FileHandler(logFilePath);
		fileHandler.setFormatter(new SimplerFormatter());
		removeAllHandlers();
		logger.addHandler(fileHandler);
	}

	/**
	 * Collects the printStackTrace output, causes included, into a string.
	 */
	public static String getStackTraceAsString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	protected abstract String getLoggerName();

	protected abstract String getDefaultLogFileName();

	/**
	 * The console handler is created once per instance and is reused by every
	 * installConsoleHandler call.
	 */
	protected PackageLogging()
	{
		consoleHandler = new ConsoleHandler();
		consoleHandler.setFormatter(new PrefixedSimplerFormatter());
	}

	/**
	 * Each handler is closed after removal, which releases files held by earlier FileHandlers.
	 */
	private void removeAllHandlers()
	{
		for (Handler handler : getLogger().getHandlers())
		{
			logger.removeHandler(handler);
			handler.close();
		}
	}

	private Logger logger = null;
	private ConsoleHandler consoleHandler = null;
	private SessionHandler sessionHandler = null;

	private static class SimplerFormatter extends Formatter
	{
		@Override
		public String format(LogRecord record)
		{
			Date date = new Date(record.getMillis());
			// The pattern keeps minutes but not seconds, and the literal Z matches the UTC zone
			// set below.
			DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
			isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			return String.format("%s %s %s\n", isoFormat.format(date), record.getLevel(), formatMessage(record));
		}
	}

	private static class PrefixedSimplerFormatter extends SimplerFormatter
	{
		@Override
		public String format(LogRecord record)
		{
			Date date = new Date(record.getMillis());
			DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
			isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Produces the same line as the parent formatter but with the logger name in front, so
			// console output shows which logger wrote it.
			return String.format("%s %s %s %s\n", record.getLoggerName(), isoFormat.format(date), record.getLevel(), formatMessage(record));
		}
	}
}
