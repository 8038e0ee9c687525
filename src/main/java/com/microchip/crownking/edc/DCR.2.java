package com.microchip.crownking.edc;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * A XPath node of type DCR.
 */
public class DCR extends Register {

    /**
     * Initial value for this register from the .PIC document.
     */
    protected Long init = null;

    public DCR(Node node) {
        super(node);
    }

    public Long getDefault() {
        return getAsLong(node, "default");
    }

    /**
     * Computed on first call and cached in init.
     */
    public Long getInit() {
        if (init == null)
            initInit();
        return init;
    }

    public Long getBackwardCompatibleInit() {
        // Return the value in the backwardcompatibleinit attribute (if it exists)
        if (has("backwardcompatibleinit")) {
            return getAsLong("backwardcompatibleinit");
        }
        // Otherwise, get the calculated init value
        return getInit();
    }


    /**
     * Order matters: start from default, then force the unimplemented bits, then fix single-option
     * fields, which may override bits set in the earlier steps.
     */
    private void initInit() {
        init = getDefault();

        long impl = getAsLong(node, "impl");
        long unimplConfigValue = 1; // Default: unimplemented bits are '1'

        // Get the PIC's MemTraits node so can find the unimplconfigvalue value.
        Node PIC_node = node.getOwnerDocument().getDocumentElement();

        if (PIC_node != null) {
            Node MemTraits_node = first(PIC_node, "MemTraits");
            if (MemTraits_node != null) {
                MemTraits memTraits = new MemTraits(MemTraits_node);
                unimplConfigValue = memTraits.getUnimplConfigValue();
            }
        }
        // DCR registers now have unimplval attribute, if it exists, that takes precedence
        unimplConfigValue = getAsLongElse("unimplval", unimplConfigValue);

        if (unimplConfigValue != 0) {
            long fullRegisterMask = 0xff;
            // Any width other than 16 or 32 uses the 8-bit mask. With width 8 and impl 0x3c, 0xc3
            // is ORed into init.
            long registerWidth = getAsLong(node, "nzwidth");
            if (registerWidth == 16) {
                fullRegisterMask = 0xffff;
            } else if (registerWidth == 32) {
                fullRegisterMask = 0xffffffffL;
            }
            init |= ~impl & fullRegisterMask;
        } else {
            init &= impl;
        }

        for (Map.Entry<Long, Node> entry : getPlaceOntoField().entrySet()) {
            long place = entry.getKey();
            Node field_node = entry.getValue();
            Field field = new Field(field_node);
            // With place 4, mask 0x3 and value 0x2, bits 0x30 are cleared and 0x20 is set.
            if (field.getOptions().size() == 1) {
                // If there is only one option for this field
                Option option = new Option(field.getOptions().get(0));
                if (!option.isRange()) {
                    // And that option is not a ValueRange
                    long optionMask = option.getMask();
                    long optionValue = option.getValue();
                    init &= ~(optionMask << place);   // Clear the bit/bits
                    init |= (optionValue << place); // Set the bit/bits with the option's value
                }
            }
        }
    }
}
