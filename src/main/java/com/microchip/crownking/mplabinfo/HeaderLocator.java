/*
 * Directs the inherited MplabFileLocator lookup to the file MPHeader.xml.
 */
package com.microchip.crownking.mplabinfo;

public class HeaderLocator extends MplabFileLocator   {

    @Override
    protected String getFileName() {
        return HEADER_FILE_NAME ;
    }



    private static final String HEADER_FILE_NAME="MPHeader.xml";
 
}
