// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (mplabinfo.MPLABPackProvider).
package com.microchip.packslib;

/** A component attribute of a .pdsc file, by its attribute name. */
public enum FilterAttribute {
    CGROUP("Cgroup"),
    CCLASS("Cclass");

    private final String pdscAttribute;

    FilterAttribute(String pdscAttribute) { this.pdscAttribute = pdscAttribute; }

    public String getPdscAttribute() { return pdscAttribute; }
}
