/*
 * Supplies a two-level, string-keyed map of DeviceSupport.ToolSupport entries.
 */
package com.microchip.crownking.mplabinfo;

import java.util.Map;

public interface DeviceSupportProvider {
    public Map<String, Map<String, DeviceSupport.ToolSupport>> getDeviceSupport();
}
