/*
 * Reads the debugmoduletype attribute and the hasappinout flag, false when absent, from the node
 * once in the constructor; the getters return those stored values.
 */
package com.microchip.crownking.edc;

import org.w3c.dom.Node;

public class Breakpoints extends edcDendron {
    // instance data
    protected String strDebugModuleFlavor;
    protected boolean bHasAppInOut;

    // constructors
    public Breakpoints(Node node) {
        this.node = node;
        this.strDebugModuleFlavor = get("debugmoduletype");
        this.bHasAppInOut = getAsBooleanElse("hasappinout", false);
    }

    // accessors
    public String getDebugModuleFlavor() { return strDebugModuleFlavor; }
    public boolean hasAppInOut() { return bHasAppInOut; }
}
