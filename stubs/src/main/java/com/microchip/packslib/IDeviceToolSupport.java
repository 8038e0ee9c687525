// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (mplabinfo.MPLABPackProvider).
package com.microchip.packslib;

import java.util.Map;

public interface IDeviceToolSupport {

    String getName();

    /** Tool id to "no", "alpha", "beta" or "yes". */
    Map<String, String> getToolSupport();
}
