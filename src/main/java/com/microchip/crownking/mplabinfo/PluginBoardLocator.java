package com.microchip.crownking.mplabinfo;

public class PluginBoardLocator extends MplabFileLocator {
	
	private static final String DEVICE_SUPPORT_FILE_NAME = "PluginBoardSupport.xml";
	
	@Override
	protected String getFileName() {
		return DEVICE_SUPPORT_FILE_NAME;
	}
}
