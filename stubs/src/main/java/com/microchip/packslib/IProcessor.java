// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (mplabinfo.DeviceSupport).
package com.microchip.packslib;

public interface IProcessor {

    String getDcore();
}
