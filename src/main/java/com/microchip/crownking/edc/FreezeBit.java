package com.microchip.crownking.edc;

import org.w3c.dom.Node;

/**
 * Determine the host location and bit position corresponding to the "Freeze All Other Peripherals"
 * bit.
 */

public class FreezeBit extends edcDendron {

    /**
     * The name used when the node gives none.
     */
    public static final String DEFAULT_NAME = "Freeze All Other Peripherals";

    private String name;   //Freeze or "Freeze All Other Peripherals".
    private long addr;     //Memory address
    private long mask;     //which bit(s) in this mask allow testing or setting the bit.
    private long value;    //value


    /**
     * Read the bit from a <edc:FreezeBit> node; the address comes from its
     * parent node and the mask from its "pos" attribute.
     */
    public FreezeBit(Node node) {
        this.node = node;

        this.name = this.getElse("name", FreezeBit.DEFAULT_NAME);
        // The address is read from the parent node, not from the FreezeBit node itself.
        this.addr = getAsLong(node.getParentNode(), "addr");
        // pos is a bit index: pos 14 gives mask 0x4000.
        this.mask = 1L << getAsLong("pos");
        this.value = 0;
        // The value is either 0 or the whole mask; any freezeval other than 1 leaves it 0.
        if (getAsLong("freezeval") == 1) this.value = mask;
    }

    /**
     * Create a bit from an explicit address, mask and value.
     */
    public FreezeBit(long addr, long mask, long value) {
        // This constructor never sets node.
        this.name = FreezeBit.DEFAULT_NAME;
        this.addr = addr;
        this.mask = mask;
        this.value = value;
    }

    public String getName() { return name; }
    public long getAddr() { return this.addr; }
    public long getMask() { return this.mask; }
    public long getValue() { return this.value; }
}
