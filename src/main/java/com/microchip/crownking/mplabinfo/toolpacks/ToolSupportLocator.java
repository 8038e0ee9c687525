/*
 * Gives SupportLocator the resource /xml/tool_support.xml and the system property
 * tool.support.overide.location, whose non-empty value names a file that is read instead.
 */
package com.microchip.crownking.mplabinfo.toolpacks;

import com.microchip.crownking.mplabinfo.supportlocator.SupportLocator;

public class ToolSupportLocator extends SupportLocator {
    public static final String FILE_NAME                        = "tool_support.xml";
    public static final String DIR_NAME_FOR_FILE                = "xml";
    public static final String TOOL_SUPPORT_OVERRIDE_LOCATION   = "tool.support.overide.location";

    public ToolSupportLocator() {
        super(DIR_NAME_FOR_FILE, FILE_NAME, TOOL_SUPPORT_OVERRIDE_LOCATION);
    }
}
