/*
 * Reads an oscillator element's clock-switching flag and maximum clock MIPS once at construction,
 * defaulting to false and 0.
 */
package com.microchip.crownking.edc;

import org.w3c.dom.Node;

public class Oscillator extends edcDendron
{
    protected boolean bHasClockSwitching;
    protected long nMaxClockMIPS;

    public Oscillator(Node Oscillator_node) {
        node = Oscillator_node;

        bHasClockSwitching = getAsBooleanElse("hasclockswitching", false);
        nMaxClockMIPS = getAsLongElse("maxclockmips", 0L);
    }
    
    public boolean hasClockSwitching() { return bHasClockSwitching; }
    public long getMaxClockMIPS() { return nMaxClockMIPS; }
}
