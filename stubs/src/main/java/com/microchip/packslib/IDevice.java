// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (edc.edcDocumentLocator, mplabinfo.DeviceSupport, MPLABPackProvider).
package com.microchip.packslib;

import java.nio.file.Path;

public interface IDevice {

    String getName();

    boolean isDeprecated();

    IProcessor getProcessor();

    String getPackName();

    String getPackVersion();

    String getPackVendor();

    boolean hasCompatibilityInformation(String consumer);

    boolean meetsPrerequisitesForComponent(String consumer, String version);

    Path getDevicePICLocation();

    Path getDeviceACLocation();

    Path getDeviceACAsPICLocation(String acName);
}
