/*
 * Checked exception for failures while loading the exclusions table or reading a device node.
 */
package com.microchip.crownking.mplabinfo.legacyexclusions;

public class LegacyExclusionsException extends Exception {
    LegacyExclusionsException(String message) {
        super (message);
    }

    public LegacyExclusionsException(Throwable ex) {
        super(ex);
    }
}
