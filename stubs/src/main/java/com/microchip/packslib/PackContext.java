// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (mplabinfo.MPLABPackProvider).
package com.microchip.packslib;

public class PackContext {

    private final String packName;
    private final String packVendor;
    private final String packVersion;

    public PackContext(String packName, String packVendor, String packVersion) {
        this.packName = packName;
        this.packVendor = packVendor;
        this.packVersion = packVersion;
    }

    public String getPackName() { return packName; }
    public String getPackVendor() { return packVendor; }
    public String getPackVersion() { return packVersion; }
}
