/*
 * Supplies the crownking logger name and default log file name to PackageLogging, and keeps one
 * lazily created shared instance.
 */
package com.microchip.crownking;

public class PackageLoggingImpl extends PackageLogging
{
	public static final String LOGGER_NAME = "com.microchip.crownking";
	public static final String DEFAULT_LOG_FILE_NAME = "com.microchip.crownking.log";

	public static PackageLogging getInstance()
	{
		if (null == instance)
			instance = new PackageLoggingImpl();
		return instance;
	}
	
	/**
	 * Bypasses the shared instance, giving separate logger state and a separate console handler
	 * under the same logger name.
	 */
	public static PackageLoggingImpl getNewInstance()
	{
		return new PackageLoggingImpl();
	}

	@Override
	protected String getLoggerName()
	{
		return LOGGER_NAME;
	}

	@Override
	protected String getDefaultLogFileName()
	{
		return DEFAULT_LOG_FILE_NAME;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Refusing to clone stops copies of the shared instance from being made.
		throw new CloneNotSupportedException("This is a singleton!");
	}

	private static PackageLoggingImpl instance = null;
	private PackageLoggingImpl() {}
}
