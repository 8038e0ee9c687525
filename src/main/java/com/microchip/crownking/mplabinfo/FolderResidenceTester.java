/*
 * Lets an implementation say whether a folder is its own, and gives implementers a helper that
 * checks a toolchain's executables against a directory.
 */
package com.microchip.crownking.mplabinfo;

import org.w3c.dom.Node;

public interface FolderResidenceTester {
    boolean isMyFolder(String folder);
    
    public static abstract class Default implements FolderResidenceTester{
        /**
         * Stops at the first tool whose executable is not found and returns false; a toolchain
         * listing no tools returns true.
         */
        public static boolean hasAllExecutableFiles( mpLanguageToolchain languageToolchainMetaInfo, String directory ){
            // Every tool of the suite must have its executable in the directory
            for (Node langTool : languageToolchainMetaInfo.getLanguageTools()) {
                mpLanguageTool languageMetaInfo = new mpLanguageTool( langTool );
                // Does file exist?
                String driverExeFilename = languageMetaInfo.findActualExecutableFilename(directory);
                if( driverExeFilename == null ){
                  return false;
                }
            }
            return true;
        }        
    }
}
