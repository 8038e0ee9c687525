package com.microchip.crownking.mplabinfo;

import java.io.InputStream;

/**
 * Locates the mplab.deviceSupport file
 *
 */
public class MplabSupportLocator extends MplabFileLocator {	
    private static final String DEVICE_SUPPORT_FILE_NAME = "mplab.deviceSupport";

    @Override
    protected String getFileName() {
    	return DEVICE_SUPPORT_FILE_NAME;
    }
    
    /**
     * @return the legacy tool support resource stream, or null if not found
     */
    @Override
    public InputStream searchJarForFile() {   
        // Locate the input stream in the library resources
        path = "/xml/legacy_tool_support.xml";
    	// The folder search still looks for mplab.deviceSupport, while this resource search loads
    	// a fixed, differently named file.
    	logger.fine(path);
    	return MplabFileLocator.class.getResourceAsStream(path);  	
    } // searchJarForFile
}
