/*
 * Keeps one lazily created instance of PackageLogging for this package and supplies its logger
 * name and default log file name through the two overridden hooks. getInstance creates the object
 * on the first call and returns that same object afterwards. The private constructor and the
 * throwing clone keep any second instance from being made.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.PackageLogging;

/**
 * Singleton implementation of PackageLogging for this client package
 */
public class PackageLoggingImpl extends PackageLogging
{

    /**
     * The logger name equals this package name; the default log file name appends ".log" to it.
     */
    public static final String LOGGER_NAME = "com.microchip.crownking.opt";
    public static final String DEFAULT_LOG_FILE_NAME = "com.microchip.crownking.opt.log";

    // =========================================================================
    // Access Methods
    // -------------------------------------------------------------------------
    // getInstance()
    //   Get the Unique Instance of this singleton
    // =========================================================================
    public static PackageLogging getInstance()
    {
        // The first call creates the instance; later calls return it unchanged.
        if (instance == null)
        {
            instance = new PackageLoggingImpl();
        }
        return instance;
    }

    // =========================================================================
    // Override Abstracts
    // =========================================================================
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

    // =========================================================================
    // Data Members
    // =========================================================================
    private static PackageLoggingImpl instance = null;

    // =========================================================================
    // Constructor
    // =========================================================================
    private PackageLoggingImpl()
    {
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Cloning would bypass the private constructor, so it always throws.
        throw new CloneNotSupportedException("This is a singleton!");
    }

}
