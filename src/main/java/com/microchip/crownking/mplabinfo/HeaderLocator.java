package com.microchip.crownking.mplabinfo;

public class HeaderLocator extends MplabFileLocator   {

    @Override
    protected String getFileName() {
        return DEVICE_SUPPORT_FILE_NAME ;
    }



    private static final String DEVICE_SUPPORT_FILE_NAME="MPHeader.xml";
 
}
