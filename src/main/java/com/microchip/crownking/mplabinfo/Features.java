/*
 * Loads feature toggles from a file named feature.properties in the parent folder of the location
 * this class was loaded from. The enum's single constant carries no state, and the reading is done
 * by a static method. That method builds a new Properties on each call and returns it empty, after
 * an INFO log, when the file is missing or cannot be read.
 */
package com.microchip.crownking.mplabinfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum Features {
    
    INSTANCE; 
    
    public static final String PROPERTY_FILE_WITH_FEATURE_TOGGLES = "feature.properties";

    private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();
    
    /**
     * Reads the feature toggles from the properties file next to the code location.
     *
     * @return the loaded properties, empty if the file is missing or unreadable
     */
    public static Properties readProperties()
     {
         Properties properties = new Properties();
         Path pathToPropertiesFile = null;
         pathToPropertiesFile = getPropertyFilesDirectory();
         File propertyFile = new File(pathToPropertiesFile.toFile() , PROPERTY_FILE_WITH_FEATURE_TOGGLES);
         // Checking existence first lets the missing case log the absolute path; the open can
         // still throw FileNotFoundException, for instance if the path is a directory.
         if (propertyFile.exists()) {
             try (FileInputStream in = new FileInputStream( propertyFile )) {
                 properties.load( in );
             }catch(FileNotFoundException ex){
                 String error = "Could not find feature properties file "+PROPERTY_FILE_WITH_FEATURE_TOGGLES+". Exception: "+ex.getMessage();
                 logger.info( error );
             } catch (IOException ex) {
                 String error = "Could not open feature properties file "+PROPERTY_FILE_WITH_FEATURE_TOGGLES+". Exception: "+ex.getMessage();
                 logger.info( error );
             }         
         } else {
             logger.log(Level.INFO, "File {0} does not exist", propertyFile.getAbsolutePath() );
         }
         return properties;
      }    
    
    private static Path getPropertyFilesDirectory() {      
        String path = ClientInfo.cleanPath(Features.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        // Takes the parent of the code location, which for a class loaded from a jar is the folder
        // holding the jar.
        return Paths.get(path).getParent();
    } 
    
    
}
