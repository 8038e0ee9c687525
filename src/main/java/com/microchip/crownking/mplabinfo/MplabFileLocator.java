package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.DocumentLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Finds a named XML file, first in a folder given by a system property, then in the bundled
 * resources.
 */
public abstract class MplabFileLocator implements DocumentLocator {
	
    // logger for messages
	protected static final Logger logger = PackageLoggingImpl.getInstance().getLogger();

    // for use in mplabinfo jar files
    private static final String DIR_FOR_FILE_NAME = "xml";

    // this is a property that works on the mplabinfo library if set
    public static final String PROPERTY_XMLFOLDER = "mplabinfo.xmlfolder";

    /**
     * File path to the last located file.
     */
    protected String path;

    /**
     * File path to the last located file.
     * @return filepath of the last found file - only valid if file has been found
     */
    public String getPath() {
        return path;
    }
    
    public InputStream locateDoc() {
    	// we will search for a folder via property mplabinfo.xmlfolder
    	// if it is set, we will try to open the file in there.
    	// if we dont find anything or its not set, search within internal jar
    	String xmlFolderPath = System.getProperties().getProperty(PROPERTY_XMLFOLDER);
    	// The property is read on each call; if the file is not in that folder, the search falls
    	// back to the resources.
    	if (xmlFolderPath != null) {
    		InputStream is = searchFolderForFile(xmlFolderPath);
    		if (is != null) {
    			return is;
    		}
    		// if we find nothing oh well...
    	}
    	return searchJarForFile();
    } // locateDoc
    
    protected abstract String getFileName();
    
    /**
     * @param folderPath - custom folder to search in
     * @return the opened file, or null if it does not exist
     */
    public InputStream searchFolderForFile(String folderPath) {   
        try {
            // path is set before opening, so after a failed folder search it names the folder file
            // until the resource search overwrites it. For MplabSupportLocator, folder /opt/x
            // gives /opt/x/mplab.deviceSupport.
            path = folderPath + File.separator + this.getFileName();
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			return null;
		}
    } // searchFolderForFile
    
    /**
     * @return the resource stream from the library, or null if not found
     */
    public InputStream searchJarForFile() {   
        // Locate the input stream in the library resources
        path = "/" + DIR_FOR_FILE_NAME + "/" + this.getFileName();
    	logger.fine(path);
    	// The leading slash resolves from the classpath root; null means not found, and the caller
    	// must close any stream returned.
    	return MplabFileLocator.class.getResourceAsStream(path);  	
    } // searchJarForFile

}
