// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (edc.edcDocumentLocator, mplabinfo.DeviceSupport, MPLABPackProvider).
package com.microchip.packslib;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IPackManager {

    List<IDevice> getDeviceList();

    List<IDevice> getCompatibleDeviceList(String consumer, String version);

    List<IDevice> getDeviceListFromSpecificPackVersion(String packName, String packVersion);

    List<IPack> getInstalledPacks();

    List<IPack> getLastKnownPackInformation();

    IDevice getLatestVersionOfDevice(String name);

    IDevice getVersionOfDevice(String name, String packName, String packVendor, String packVersion);

    List<IComponent> getComponentsFromAllPackVersions(List<FilterCriteria> filterCriteria);

    IPackRelease getPackRelease(String name, String vendor, String version);

    IPackRelease getPackReleaseFromAllPacks(String name, String vendor, String version);

    List<PackContext> getLatestCompatibleToolPacks(String device, String consumer, String version);

    List<String> getSubToolNames(String tool);

    void updateToolSupport(InputStream toolSupport, Map<String, String> toolCompatibilityTarget);

    boolean isToolSupportCompatible(String platformId, String version);

    Set<String> getAllToolKeywords();
}
