/*
 * Lazily created singleton that gives the PackageLogging base this package's logger name and
 * default log file name.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.PackageLogging;

public class PackageLoggingImpl extends PackageLogging {
        public static final String LOGGER_NAME = "com.microchip.crownking.mplabinfo";
        public static final String DEFAULT_LOG_FILE_NAME = "com.microchip.crownking.mplabinfo.log";
        
        public static PackageLogging getInstance() {
            if (instance == null) {
                instance = new PackageLoggingImpl();
            }
            return instance;
        } // getInstance
    
        protected String getLoggerName() {
            return LOGGER_NAME;
        } // getLoggerName
    
        protected String getDefaultLogFileName() {
            return DEFAULT_LOG_FILE_NAME;
        } // getDefaultLogFileName

        //
        // Implementations of Cloneable:
        @SuppressWarnings("CloneDeclaresCloneNotSupported")
        @Override
        public Object clone () throws CloneNotSupportedException {
            // Always throws, so the singleton cannot be duplicated through Cloneable.
            throw new CloneNotSupportedException("This is a singleton!");
        } // clone
    
        private static PackageLoggingImpl instance = null;
    
        /**
         * Private, so getInstance is the only way to obtain an instance.
         */
        private PackageLoggingImpl () {
        } // PackageLoggingImpl   
}
