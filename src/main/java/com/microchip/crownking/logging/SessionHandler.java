package com.microchip.crownking.logging;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A custom java util logger handler which also allows the suscription for
 * the on publish event
 * This class is utilised as a log data providing entity, allowing for example
 * to fetch all logs related to an operation to report on them
 */
public class SessionHandler extends Handler {

	private final int SESSION_LOGS_BUFFER_CAPACITY = 1024;

	/**
	 * Every accepted record is appended and kept for the handler's lifetime. Nothing here trims
	 * the buffer.
	 */
	private StringBuffer sessionBuffer = new StringBuffer();
	private List<SessionHandlerOnLogPublishListener> listeners = new ArrayList<SessionHandlerOnLogPublishListener>();
	//The session logger will keep all logs only from these loggers
	private List<String> loggerNamesToKeep = new ArrayList<String>();

	public void addListener(SessionHandlerOnLogPublishListener listener) {
		listeners.add(listener);
	}

	@Override
	public void publish(LogRecord record) {
		if (filterLogRecords(record)) {
			sessionBuffer.append(format(record));
			// Listeners run after the append, so calling getSessionLogs inside onLogPublish
			// already includes the new record.
			notifyOnPublishListeners();
		}
	}

	@Override
	public void flush() {
		// just skip, nothing to be flushed

	}

	@Override
	public void close() throws SecurityException {
	}

	public String getSessionLogs() {
		return sessionBuffer.toString();
	}

	private boolean filterLogRecords(LogRecord record) {

		// if we don't provide any list of loggers to intercept, we save the log anyway
		if (loggerNamesToKeep.isEmpty()) {
			return true;
		}

		// The logger name must match exactly, including case. A child logger is not kept because
		// its parent's name is listed.
		return loggerNamesToKeep.contains(record.getLoggerName());
	}

	private String format(LogRecord record) {

		// the timestamp is always written in UTC
		Date date = new Date(record.getMillis());
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
		// keeps only minutes, so seconds are dropped.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		return String.format("%s %s %s\n", dateFormat.format(date), record.getLevel(), getRecordMessage(record));
	}

	private String getRecordMessage(LogRecord record) {
		Object[] params = record.getParameters();
		// A message with no parameters is returned as is, so braces and quotes in it are not read
		// as a MessageFormat pattern.
		if (params == null || params.length == 0) {
			return record.getMessage();
		}
		return MessageFormat.format(record.getMessage(), record.getParameters());

	}

	public void notifyOnPublishListeners() {
		for (SessionHandlerOnLogPublishListener listener : listeners) {
			listener.onLogPublish();
		}
	}

	public void setLoggersToIntercept(List<String> loggerNamesToKeep) {
		// The list is kept by reference, so later changes to it change the filtering. An empty
		// list keeps every logger.
		this.loggerNamesToKeep = loggerNamesToKeep;
	}

}
