// Stand-in for the maker's pack library (com.microchip.packslib), which cannot be had here:
// written from this project's callers (mplabinfo.MPLABPackProvider).
package com.microchip.packslib;

public class FilterCriteria {

    private final FilterAttribute attribute;
    private final String value;

    public FilterCriteria(FilterAttribute attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public FilterAttribute getAttribute() { return attribute; }
    public String getValue() { return value; }
}
