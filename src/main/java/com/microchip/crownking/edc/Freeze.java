/*
 * Locates the Freeze All Other Peripherals bit. It prefers a FreezeBit child of the node and
 * otherwise falls back to fixed values chosen by the architecture string.
 */
package com.microchip.crownking.edc;

import org.w3c.dom.Node;

public class Freeze extends edcDendron {

    public Freeze(Node node, String arch) {
        this.node = node;
        this.arch = arch;
    }
    private String arch;


    public FreezeBit getFreezeAllOtherPeripheralsBit() {

        if (node != null) {
            Node FreezeBit_node = first("FreezeBit");
            if (FreezeBit_node != null)
                return new FreezeBit(FreezeBit_node);
        }

        // No <edc:FreezeBit> node: fall back to per-architecture defaults.
        if (arch.equals("32xxxx")) {
            // The arguments are address, mask and value, and each default sets the value equal to
            // the mask. Here 1 << 14 is 0x4000, so the freeze value sets the bit.
            return new FreezeBit(0xbf880130L, 0x00004000L, 1 << 14);
        }
        if (arch.equals("33xxxx") || arch.equals("24xxxx")) {
            return new FreezeBit(0xfd0036L, 0x00000001L, 1 << 0);
        }
        if (arch.equals("16xxxx")) {
            return new FreezeBit(0x18eL, 0x00000040L, 1 << 6);
        }
        if (arch.equals("16Exxx")) {
            return new FreezeBit(0xf8dL, 0x00000040L, 1 << 6);
        }
        if (arch.equals("18xxxx")) {
            return new FreezeBit(0xfd4L, 0x00000040L, 1 << 6);
        }
        // Any other architecture has no default and yields null.
        return null;
    }
}
