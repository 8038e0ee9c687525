// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (mplabinfo.MPLABPackProvider).
package com.microchip.packslib;

import java.util.List;

public interface IPackRelease {

    String getName();

    String getVersion();

    boolean isDeprecated();

    List<IDeviceToolSupport> getDeviceToolSupport();

    String getToolName();
}
