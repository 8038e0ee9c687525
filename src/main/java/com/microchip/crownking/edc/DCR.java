/*
 * Derives a DCR's start-up value lazily and caches it. getInit begins from default, or
 * factorydefault when there is none. It forces unimplemented bits to 0 or 1 by the unimplval rule
 * and masks the value to the register width. It then writes in the value of every field that has
 * exactly one non-range option, at that field's place. getFactoryInit does the same from
 * factorydefault but skips the field step.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import java.util.Map;

import org.w3c.dom.Node;

public class DCR extends Register {
    /**
     * Null until the first getInit computes and caches it.
     */
    protected Long init = null; //As per DFP spec Init is intialization value
    protected Long factoryInit = null;

    private Long useinchecksum;

    public DCR(Node node) {
        super(node);
        this.useinchecksum = FDOM.get2(node, "useinchecksum", FDOM.STRING2LONG, null);
    }

    public Long getDefault() {
        if (FDOM.has(node, "default")) return getAsLong(node, "default");
        return getFactoryDefault();
    }

    public Long getFactoryDefault() {
        return getAsLong(node, "factorydefault");
    }

    public Long getInit() {
        if (init == null) {
            initInit();
        }
        return init;
    }
    
    public long getFactoryInit() {
        if (factoryInit == null) {
            initFactoryInit();
        }
        return factoryInit;
    }
    
    public Long getBackwardCompatibleInit() {
    	if (has("backwardcompatibleinit"))
    		return getAsLong("backwardcompatibleinit");    		
    	
    	return getInit();
    }

    private void initInit() {
        init = getDefault();
        init = accountForMissingBits (init);
        
        for (Map.Entry<Long, Node> entry : getPlaceOntoField().entrySet()) {
            long place = entry.getKey();
            Node field_node = entry.getValue();

            Field field = new Field(field_node);
            if (field.getOptions().size() == 1) {

                Option option = new Option(field.getOptions().get(0));
                if (option.isRange() == false) {

                    long optionMask = option.getMask();
                    long optionValue = option.getValue();

                    // Clears the field's bits and then ORs in the option value. For example, place
                    // 4, mask 0x3 and value 0x1 clear 0x30 and then set 0x10.
                    init &= ~(optionMask << place);
                    init |= (optionValue << place);
                }
            }
        }
    }
    
    private void initFactoryInit() {
        factoryInit = getFactoryDefault();
        factoryInit = accountForMissingBits (factoryInit);
    }
    
    private long accountForMissingBits (long someValue) {
        someValue = accountForUnimplementedBits(someValue);
        
        return someValue & fullRegisterMask();
    }
    
    private long accountForUnimplementedBits (long someValue) {
        // With unimplval 0, unimplemented bits are cleared by AND with the impl mask; otherwise
        // they are set. For example, impl 0x0F on an 8-bit register ORs in 0xF0.
        if (unimplConfigValue() == 0)
            return someValue & getImpl();
        
        return someValue | (~ getImpl() & fullRegisterMask());
    }
    
    private long unimplConfigValue() {
        long unimplConfigValue = deviceUnimplConfigValue();
        
        // The register's own unimplval takes precedence over the device-wide value.
        return getAsLongElse ("unimplval", unimplConfigValue);
    }
    
    /**
     * The value that goes in unimplemented config bits, as stated by
     * the device's MemTraits element.
     * @return  the MemTraits value, or 1 when there is no MemTraits element.
     */
    private long deviceUnimplConfigValue() {
        // Builds a new MemTraits on every call, so each lookup repeats this work.
        Node PIC_node = node.getOwnerDocument().getDocumentElement();
        
        if (PIC_node != null) {
            Node MemTraits_node = first (PIC_node, "MemTraits");
            if (MemTraits_node != null) {
                MemTraits memTraits = new MemTraits (MemTraits_node);
                return memTraits.getUnimplConfigValue();
            }
        }
        
        return 0x01L;
    }
    
    /**
     * Widths not listed, such as 8 or 13, fall back to 0xFF.
     */
    private long fullRegisterMask() {
        long registerWidth = getAsLong(node, "nzwidth");
        
        if (registerWidth == 32) return 0xFFFFFFFFL;
        if (registerWidth == 24) return 0x00FFFFFFL;
        if (registerWidth == 16) return 0x0000FFFFL;
        if (registerWidth == 14) return 0x00003FFFL;
        if (registerWidth == 12) return 0x00000FFFL;
        if (registerWidth == 10) return 0x000003FFL;
        
        return 0x000000FFL;
    }

    public Long getUseInChecksum() {
        return this.useinchecksum;
    }

}
