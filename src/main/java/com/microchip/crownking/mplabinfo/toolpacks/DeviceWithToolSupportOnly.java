/*
 * Holds a device name with a map from tool key to its DeviceSupport.ToolSupport value. The
 * constructor copies the given map, so later changes to the caller's map are not seen. The getter
 * returns that copy itself, not a further copy.
 */
package com.microchip.crownking.mplabinfo.toolpacks;

import com.microchip.crownking.mplabinfo.DeviceSupport;

import java.util.HashMap;
import java.util.Map;

public class DeviceWithToolSupportOnly {
    private final String name;
    private final Map<String, DeviceSupport.ToolSupport> fromToolToSupport;

    public DeviceWithToolSupportOnly(String name, Map<String, DeviceSupport.ToolSupport> fromToolToSupport) {
        this.name = name;
        this.fromToolToSupport = new HashMap<>(fromToolToSupport);
    }

    public String getName() { return name; }

    public Map<String, DeviceSupport.ToolSupport> getFromToolToSupport() { return fromToolToSupport; }
}
