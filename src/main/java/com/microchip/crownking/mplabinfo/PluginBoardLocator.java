/*
 * Names the file that the MplabFileLocator search tries first in the mplabinfo.xmlfolder folder,
 * then under /xml in the jar.
 */
package com.microchip.crownking.mplabinfo;

public class PluginBoardLocator extends MplabFileLocator {
	
	private static final String PLUGIN_BOARD_SUPPORT_FILE_NAME = "PluginBoardSupport.xml";
	
	@Override
	protected String getFileName() {
		return PLUGIN_BOARD_SUPPORT_FILE_NAME;
	}
}
