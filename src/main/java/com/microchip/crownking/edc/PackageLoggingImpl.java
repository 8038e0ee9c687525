/*
 * Supplies this package's logger name and default log file name to the shared logging base through
 * a lazily created singleton.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.PackageLogging;

public class PackageLoggingImpl extends PackageLogging {
        public static final String LOGGER_NAME = "com.microchip.crownking.edc";
        /**
         * Yields "com.microchip.crownking.edc.log".
         */
        public static final String DEFAULT_LOG_FILE_NAME = LOGGER_NAME+".log";
        
	public static PackageLogging getInstance() {
		if (instance == null)
			instance = new PackageLoggingImpl();
		return instance;
	}

	protected String getLoggerName() {
		return LOGGER_NAME;
	}

	protected String getDefaultLogFileName() {
		return DEFAULT_LOG_FILE_NAME;
	}

	//////////////////////////////////////////////////////////////////////////////////
	// boiler-plate code below

	private static PackageLoggingImpl instance = null;

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private PackageLoggingImpl() {
	}

	/**
	 * Prevent cloning.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Always throws, so no second copy of the singleton can be made.
		throw new CloneNotSupportedException("This is a singleton!");
	}
}
