package com.microchip.crownking.edc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A PIC's instructionset.
 */
public class InstructionSet extends edcDendron {

    private String id;             // The instruction set identifier for this InstructionSet node.
    private String arch;           // The architecture for this InstructionSet node.
    private List<String> extensionIDs = new ArrayList<String>(); // A list of extensions


    /**
     * arch comes from the PIC node. A null InstructionSet node leaves id null and the extension
     * list empty.
     */
    public InstructionSet(Node PIC_node, Node InstructionSet_node) {
        this.arch = get(PIC_node, "arch");
        if (InstructionSet_node != null) {
            this.id = get(InstructionSet_node, "instructionsetid");
            // Only direct InstructionSet children count as extensions, kept in document order.
            for (Node child_InstructionSet_node : children(InstructionSet_node, "InstructionSet")) {
                extensionIDs.add(get(child_InstructionSet_node, "instructionsetid"));
            }
        }
    }

    /**
     * @return the instruction set identifier
     */
    public String getID() { return this.id; }


    /**
     * Return a list of strings corresponding to extension names.
     */
    public List<String> getExtensionIDs() { return extensionIDs; }

    /**
     * Return the CALIBRATION memory instruction mnemonic used, or an empty
     * string for other architectures.
     */
    public String getCalMemInstMnemonic() {
        // These architecture comparisons are case-sensitive, unlike the one in hasInstruction.
        if (arch.equals("16c5x"))   return "MOVLW";
        if (arch.equals("16xxxx") ||
            arch.equals("16Exxx"))  return "RETLW";
        return "";
    }

    /**
     * Return the op code of the CALIBRATION memory instruction
     */
    public long getCalMemInstOpcode() {
        if (arch.equals("16c5x"))   return 0xc00L;  // MOVLW 'k'
        if (arch.equals("16xxxx") ||
            arch.equals("16Exxx"))  return 0x3400L; // RETLW 'k'
        return 0L; // Op code for NOP
    }

    /**
     * Return the software breakpoint instruction word, or 0 for architectures
     * without one.
     */
    public long getSoftwareBreakpointInstWord() {
        // Architectures not listed here get 0.
        if (arch.equals("18xxxx"))                    return 0xe0L;       // 0x0000 0000 1110 0000
        if (arch.equals("30xxxx") || arch.equals("24xxxx")) return 0xda4000L;
        if (arch.equals("32xxxx"))                    return 0x7000003fL;
        return 0;
    }


    /**
     * Returns true only for HALT_INSTRUCTION_ICD_IRQ1 on 16Exxx, with both compared ignoring case;
     * every other instruction gives false.
     */
    public boolean hasInstruction(String instruction) {
        // Accommodate pic16Exxx's usage of HALT_INSTRUCTION_ICD_IRQ1
        if (instruction.equalsIgnoreCase("HALT_INSTRUCTION_ICD_IRQ1")) {
            if (arch.equalsIgnoreCase("16Exxx")) {
                return true;
            }
        }
        return false;
    }
    public long getOpCode(String instruction) {
        return 0x03;
    }

}
