/*
 * Indexes a list of devices by name for one IComponent, so that support checks become map lookups.
 * The constructor builds the map before storing the component. A device counts as supported
 * exactly when its name is a key in that map.
 */
package com.microchip.crownking.mplabinfo.toolpacks;

import com.microchip.packslib.IComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolPackSupportInfo {
    private Map<String, DeviceWithToolSupportOnly> devices;
    private final IComponent component;

    public ToolPackSupportInfo(List<DeviceWithToolSupportOnly> devices, IComponent component) {
        initializeDeviceWithToolSupportMap(devices);
        this.component = component;
    }

    private void initializeDeviceWithToolSupportMap(List<DeviceWithToolSupportOnly> deviceList) {
        devices = new HashMap<>();
        for(DeviceWithToolSupportOnly deviceWithToolSupportOnly : deviceList){
            // When a device name repeats, the last entry in list order is kept.
            devices.put(deviceWithToolSupportOnly.getName(), deviceWithToolSupportOnly);
        }
    }

    public IComponent getComponent() { return component; }

    public boolean isDeviceSupported(String name) {
        DeviceWithToolSupportOnly deviceFromDeviceName = getDeviceFromDeviceName(name);

        return deviceFromDeviceName != null;
    }

    /**
     * Returns null for an unknown name, which isDeviceSupported turns into false.
     */
    public DeviceWithToolSupportOnly getDeviceFromDeviceName(String name) {
        if (devices.containsKey(name)){
            return devices.get(name);
        }
        return null;
    }
}
