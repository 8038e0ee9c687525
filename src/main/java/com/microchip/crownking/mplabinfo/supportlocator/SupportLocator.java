/*
 * Provides a stream for a named XML file, read either from disk or from the classpath. The
 * constructor stores three public fields: a folder and a file name that form the resource path,
 * and the name of a system property. locateDoc reads that property on every call, so changing it
 * affects later calls.
 */
package com.microchip.crownking.mplabinfo.supportlocator;

import com.microchip.crownking.DocumentLocator;
import com.microchip.crownking.mplabinfo.PackageLoggingImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Locates a document either as a classpath resource or at a location
 * given by a system property.
 */
public class SupportLocator implements DocumentLocator {
    private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();
    public String baseFolder;
    public String fileName;
    public String envOverideLocation;
    
    public SupportLocator (String baseFolder, String fileName, String overideLocation) {
        this.baseFolder             = baseFolder;
        this.fileName               = fileName;
        this.envOverideLocation     = overideLocation;
    }
    
    /**
     * Opens the document from the override file if the override property is set,
     * otherwise from the classpath resource.
     * 
     * @return the document stream
     */
    @Override
    public InputStream locateDoc() {
        // With an empty default, an unset property and a property set to the empty string both
        // fall through to the classpath resource.
        String overrideFileName = System.getProperty(envOverideLocation, "");

        if (!overrideFileName.isEmpty()) {
            return getOverriddenInputStream(overrideFileName);
        } else {
            // With folder xml and file tool_support.xml the path is /xml/tool_support.xml; the
            // leading slash makes it absolute from the classpath root, and a missing resource
            // yields null.
            return SupportLocator.class.getResourceAsStream(getFileName());
        }
    }
    
    public String getFileName () {
        return "/" + baseFolder + "/" + fileName;
    }

    private InputStream getOverriddenInputStream(String overrideFileName) throws RuntimeException {
        File overrideFile = new File(overrideFileName);
        // A missing override file is an unchecked error rather than a fallback to the classpath
        // resource.
        if(!overrideFile.exists()){
            String error = String.format("SupportLocator::locateDoc, %s property is set to %s, but file does not exist",
                    envOverideLocation, overrideFileName);
            logger.severe(error);
            throw new RuntimeException(error);
        }
        
        try {
            return new FileInputStream(overrideFile);
        } catch (FileNotFoundException ex) {
            logger.severe(ex.getMessage());
        }
        
        // Reached only when the file exists but cannot be opened, for example when it is a
        // directory; the caller then gets null.
        return null;
    }
}
