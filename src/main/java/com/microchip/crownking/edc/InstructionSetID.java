/*
 * Maps instructionsetid attribute strings to enum constants through a lookup table filled once
 * from values() when the class loads. Strings without an entry, including null, resolve to
 * UNKNOWN.
 */
package com.microchip.crownking.edc;

import java.util.HashMap;
import java.util.Map;

/**
 * The instruction set id mapped to an enumeration.
 */
public enum InstructionSetID {
    DSPIC("dspic"),
    DSPIC_V2("dspicv2"),
    DSP_R2("dspr2"),
    EGG("egg"),
    CPU_PIC18F_V5("cpu_pic18f_v5"),
    LIGHTNING("lightning"),
    MCUASE("mcuase"),
    MICROMIPS("micromips"),
    MIPS_16("mips16"),
    MIPS_32_R2("mips32r2"),
    P12C5XX("pic12c5xx"),
    P12F529("pic12f529"),
    P16F527("pic16f527"),
    P16F77("pic16f77"),
    P18("pic18"),
    P24("pic24"),
    P24_V2("pic24v2"),
    UNKNOWN("");

    private final String picValue;


    private InstructionSetID(String picValue) {
        this.picValue = picValue;
    }


    private static final Map<String, InstructionSetID> valueToEnum =
            new HashMap<String, InstructionSetID>();
    static {
        for (InstructionSetID is : InstructionSetID.values()) {
            // UNKNOWN registers the empty string, so an empty id maps to UNKNOWN through the table
            // itself rather than through the fallback.
            valueToEnum.put(is.picValue, is);
        }
    }


    /**
     * Return the enumerated InstructionSetID from <edc:InstructionSet id="ID" ...
     */
    public static InstructionSetID idToInstructionSet(String id) {
        InstructionSetID result = valueToEnum.get(id);

        // Callers never receive null: for example, idToInstructionSet("pic32") finds no entry and
        // returns UNKNOWN.
        if (result == null) {
            result = InstructionSetID.UNKNOWN;
        }

        return result;
    }

    /**
     * Return true for both the "egg" and "cpu_pic18f_v5" instruction sets.
     */
    public static boolean isEgg(InstructionSetID isid) {
        // Comparing by identity is enough because enum constants are singletons; a null argument
        // returns false.
        return InstructionSetID.EGG == isid ||
               InstructionSetID.CPU_PIC18F_V5 == isid;
    }
}
