/*
 * Classifies devices with 64-bit bit masks: each Family owns a block of bits and each SubFamily
 * owns one bit inside a block. Family and SubFamily are linked only through these masks, by a
 * non-zero AND of the two masks. A sub-family finds its family when its constant is built, and a
 * family finds its sub-families on demand. Both enums also answer fixed questions about word size
 * or instruction set by switching on the constant, and a static array lists device names as SMPS
 * parts.
 */
package com.microchip.crownking.mplabinfo;

import java.util.ArrayList;
import java.util.List;

public class FamilyDefinitions {
    // Family masks; each one covers the bits of its sub-families
    private static final long FAM_MASK_FOR_BASELINE    =   0x000000000000000FL;
    private static final long FAM_MASK_FOR_MIDRANGE    =   0x0000000000000FF0L;
    private static final long FAM_MASK_FOR_PIC18       =   0x00000000000FF000L;
    private static final long FAM_MASK_FOR_PIC24       =   0x000000000FF00000L;
    private static final long FAM_MASK_FOR_DSPIC30     =   0x00000000F0000000L;
    private static final long FAM_MASK_FOR_DSPIC33     =   0x000000FF00000000L;
    private static final long FAM_MASK_FOR_PIC32       =   0x0000FF0000000000L;
    /**
     * Two bits wide, though only the lower bit is given to a sub-family (HCS); a mask holding only
     * the upper bit would still map to this family.
     */
    private static final long FAM_MASK_FOR_HCS         =   0x0003000000000000L;
    private static final long FAM_MASK_FOR_SEE         =   0x0004000000000000L;
    private static final long FAM_MASK_FOR_SST         =   0x0008000000000000L;   
    private static final long FAM_MASK_FOR_ARM_32BIT   =   0x00F0000000000000L;
    private static final long FAM_MASK_FOR_AVR         =   0x0100000000000000L;
    /**
     * Covers two sub-family bits, DSPIC33A and PIC32A, so PIC32A resolves to the DSPIC33A family
     * rather than to PIC32, whose block is bits 40 to 47.
     */
    private static final long FAM_MASK_FOR_DSPIC33A    =   0x0600000000000000L;
    /**
     * Bit 62 is the highest bit used; the sign bit 63 stays clear, so every mask here is a
     * positive long.
     */
    private static final long FAM_MASK_FOR_UNKNOWN     =   0x4000000000000000L; 
    
    // Sub-family masks, each lying inside the mask of its family
    private static final long SUBFAM_MASK_FOR_BASELINE       =   0x0000000000000001L;
    private static final long SUBFAM_MASK_FOR_BASELINE_ENH   =   0x0000000000000002L;
    private static final long SUBFAM_MASK_FOR_MIDRANGE       =   0x0000000000000010L;
    private static final long SUBFAM_MASK_FOR_MIDRANGE_ENH   =   0x0000000000000020L; 
    private static final long SUBFAM_MASK_FOR_PIC18          =   0x0000000000001000L;
    private static final long SUBFAM_MASK_FOR_PIC18_EGG      =   0x0000000000002000L;
    private static final long SUBFAM_MASK_FOR_PIC18J         =   0x0000000000004000L;
    private static final long SUBFAM_MASK_FOR_PIC18K         =   0x0000000000008000L;    
    private static final long SUBFAM_MASK_FOR_PIC24H         =   0x0000000000100000L;
    private static final long SUBFAM_MASK_FOR_PIC24F         =   0x0000000000200000L;
    private static final long SUBFAM_MASK_FOR_PIC24F_EDS     =   0x0000000000400000L;
    private static final long SUBFAM_MASK_FOR_PIC24EP        =   0x0000000000800000L;
    private static final long SUBFAM_MASK_FOR_DSPIC30        =   0x0000000010000000L;
    private static final long SUBFAM_MASK_FOR_DSPIC30_SMPS   =   0x0000000020000000L;    
    private static final long SUBFAM_MASK_FOR_DSPIC33        =   0x0000000100000000L;
    private static final long SUBFAM_MASK_FOR_DSPIC33_LIGHT  =   0x0000000200000000L;
    private static final long SUBFAM_MASK_FOR_PIC32          =   0x0000010000000000L;
    private static final long SUBFAM_MASK_FOR_PIC32MZ        =   0x0000020000000000L;
    private static final long SUBFAM_MASK_FOR_PIC32_MEC      =   0x0000040000000000L;
    private static final long SUBFAM_MASK_FOR_PIC32_MM       =   0x0000080000000000L;
    private static final long SUBFAM_MASK_FOR_PIC32WK        =   0x0000100000000000L;
    private static final long SUBFAM_MASK_FOR_HCS            =   0x0001000000000000L;
    /**
     * SEE, SST, AVR and UNKNOWN use the same value for family and sub-family, so each of those
     * families has exactly one sub-family.
     */
    private static final long SUBFAM_MASK_FOR_SEE            =   0x0004000000000000L;
    private static final long SUBFAM_MASK_FOR_SST            =   0x0008000000000000L;    
    private static final long SUBFAM_MASK_FOR_ARM32          =   0x0010000000000000L;
    private static final long SUBFAM_MASK_FOR_ARM32MPU       =   0x0020000000000000L;
    private static final long SUBFAM_MASK_FOR_AVR            =   0x0100000000000000L;
    private static final long SUBFAM_MASK_FOR_DSPIC33A       =   0x0200000000000000L;
    private static final long SUBFAM_MASK_FOR_PIC32A         =   0x0400000000000000L;    
    private static final long SUBFAM_MASK_FOR_UNKNOWN        =   0x4000000000000000L;
    
    /**
     * Family masks do not overlap one another, which keeps the first-match lookup in SubFamily
     * unambiguous; the declaration order here is also the order of values() scanned by that
     * lookup.
     */
    public enum Family {
        
        /**
         * Each constant with a body is an anonymous subclass whose toString returns a display
         * label, overriding the enum-level toString further down.
         */
        Baseline(FAM_MASK_FOR_BASELINE)           { @Override public String toString() {return "Baseline 8-bit MCUs (PIC10/12/16)";} },
        Midrange(FAM_MASK_FOR_MIDRANGE)           { @Override public String toString() { return "Mid-Range 8-bit MCUs (PIC10/12/16/MCP)"; } },
        PIC18(FAM_MASK_FOR_PIC18)                 { @Override public String toString() { return "Advanced 8-bit MCUs (PIC18)"; } },
        AVR(FAM_MASK_FOR_AVR)                     { @Override public String toString() { return "8-bit AVR MCUs (XMega/Mega/Tiny/AVR)"; } },
        PIC24(FAM_MASK_FOR_PIC24)                 { @Override public String toString() { return "16-bit MCUs (PIC24)"; } },
        DSPIC30(FAM_MASK_FOR_DSPIC30)             { @Override public String toString() {return "DSCs (dsPIC30)";} },
        DSPIC33(FAM_MASK_FOR_DSPIC33)             { @Override public String toString() {return "DSCs (dsPIC33)";} }, 
        DSPIC33A(FAM_MASK_FOR_DSPIC33A)           { @Override public String toString() {return "DSCs (dsPIC33A)";} },
        PIC32(FAM_MASK_FOR_PIC32)                 { @Override public String toString() { return "32-bit MCUs (PIC32)"; }    },
        ARM32BIT(FAM_MASK_FOR_ARM_32BIT)          { @Override public String toString() {return "32-bit MCUs and MPUs (PIC32C/SAM)";} },
        HCS(FAM_MASK_FOR_HCS)                     { @Override public String toString() { return "KeeLoq (HCS)"; } },
        SEE(FAM_MASK_FOR_SEE)                     { @Override public String toString() { return "Serial EEPROMs"; } },
        SST(FAM_MASK_FOR_SST)                     { @Override public String toString() { return "Silicon Storage Technology"; } },
        UNKNOWN(FAM_MASK_FOR_UNKNOWN);
        
        private Family(long mask) {
            this.mask = mask;
        }
        
        public long getMask() { return mask; }


        /**
         * True when the masks share any bit; for example PIC18 (0xFF000) and PIC18J (0x4000) give
         * 0x4000, so true, while Midrange (0xFF0) and PIC18J give 0, so false.
         */
        public boolean hasSubFamily(SubFamily sub){
            return (mask & sub.getMask())!=0;
        }

        /**
         * Builds a new list on each call by scanning every SubFamily in declaration order; for
         * PIC18 the result is PIC18, PIC18EGG, PIC18J, PIC18K, and for DSPIC33A it is DSPIC33A
         * then PIC32A.
         */
        public List<SubFamily> getSubFamilies() {
            List<SubFamily> res = new ArrayList<>();
            for (SubFamily sub : SubFamily.values()) {
                if ((mask & sub.getMask())!=0) {res.add(sub);}
            }
            return res;
        }
        
        /**
         * A fixed classification by constant, not by mask bits; constants not listed fall through
         * the switch and return false.
         */
        public boolean is8Bit() {
            boolean res=false;
            switch (this ) {
                case Baseline:
                case Midrange:
                case PIC18:
                case AVR:
                    res = true;
                    break;
            }
            return res;
        }
        
        /**
         * DSPIC33A is not a case here; it is reported by is32Bit instead.
         */
        public boolean is16Bit() {
            boolean res=false;
            switch (this ) {
                case PIC24:
                case DSPIC30:
                case DSPIC33:
                    res = true;
                    break;
            }
            return res;
        }
        
        /**
         * True only for DSPIC30 and DSPIC33; DSPIC33A returns false.
         */
        public boolean hasDSPicInstructions() {
            boolean res = false;
            switch (this) {
                case DSPIC30:
                case DSPIC33:
                    res = true;
                    break;
            }
            return res;
        }
        
        public boolean is32Bit() {
            boolean res = false;
            switch (this) {
                case PIC32:
                case ARM32BIT:
                case DSPIC33A:
                    res = true;
                    break;
            }
            return res;
        }

        /**
         * Reached only by constants without their own body, which among the constants above is
         * UNKNOWN alone, so it prints its name.
         */
        public String toString() {
            return name();
        }
        
        private long mask;
    }
    
    /**
     * Declared after Family, and its constructor reads Family.values(); this works because the two
     * enums are separate classes and Family's constants never touch SubFamily while being built.
     */
    public enum SubFamily {
        Baseline(SUBFAM_MASK_FOR_BASELINE), 
        BaselineEnh(SUBFAM_MASK_FOR_BASELINE_ENH),
        Midrange(SUBFAM_MASK_FOR_MIDRANGE), 
        MidrangeEnh(SUBFAM_MASK_FOR_MIDRANGE_ENH),
        PIC18(SUBFAM_MASK_FOR_PIC18),
        PIC18EGG(SUBFAM_MASK_FOR_PIC18_EGG),
        PIC18J(SUBFAM_MASK_FOR_PIC18J),
        PIC18K(SUBFAM_MASK_FOR_PIC18K),
        PIC24H(SUBFAM_MASK_FOR_PIC24H),
        PIC24F(SUBFAM_MASK_FOR_PIC24F),
        PIC24F_EDS(SUBFAM_MASK_FOR_PIC24F_EDS),
        PIC24EP(SUBFAM_MASK_FOR_PIC24EP),
        DSPIC30(SUBFAM_MASK_FOR_DSPIC30),
        DSPIC30SMPS(SUBFAM_MASK_FOR_DSPIC30_SMPS),
        DSPIC33(SUBFAM_MASK_FOR_DSPIC33), 
        DSPIC33LIGHT(SUBFAM_MASK_FOR_DSPIC33_LIGHT), 
        DSPIC33A(SUBFAM_MASK_FOR_DSPIC33A),
        PIC32A(SUBFAM_MASK_FOR_PIC32A),
        PIC32(SUBFAM_MASK_FOR_PIC32),
        PIC32MZ(SUBFAM_MASK_FOR_PIC32MZ),
        MEC(SUBFAM_MASK_FOR_PIC32_MEC),
        PIC32MM(SUBFAM_MASK_FOR_PIC32_MM),
        PIC32WK(SUBFAM_MASK_FOR_PIC32WK),
        HCS(SUBFAM_MASK_FOR_HCS),
        SEE(SUBFAM_MASK_FOR_SEE),   
        SST(SUBFAM_MASK_FOR_SST),
        ARM32(SUBFAM_MASK_FOR_ARM32),
        ARM32MPU(SUBFAM_MASK_FOR_ARM32MPU),
        /**
         * Uses the family constant rather than SUBFAM_MASK_FOR_AVR; both are 0x0100000000000000,
         * so the bit is the same.
         */
        AVR(FAM_MASK_FOR_AVR),
        UNKNOWN(SUBFAM_MASK_FOR_UNKNOWN)
       ;
        SubFamily(long mask) {
            this.mask = mask;
            // the owning family is the first one whose mask overlaps this one
            for (Family f : Family.values()) {   
                // Because family masks are disjoint, at most one family matches; every sub-family
                // mask above lies in some family block, so fam is set for all constants.
                if ( (mask & f.getMask() )  != 0) {
                    fam = f; break;
                }
            }
        }
        
        public long getMask() { return mask; }
        
        public Family getFamily(){return fam;}
        
        /**
         * Plain PIC18 returns false; only the EGG, J and K sub-families answer true.
         */
        public boolean hasPIC18ExtendedInstructionSet(){
            boolean res=false;
            switch (this ) {
                case PIC18EGG:
                case PIC18J:    
                case PIC18K:
                    res = true;
                    break;
            }
            return res;
        }

        private long mask;
        private Family fam;
    }
    
     /**
      * Names of dsPIC30 parts grouped as SMPS devices; the array is public and not final.
      */
     public static String [] listOfSMPSParts = {"DSPIC30f1010","DSPIC30f2020","DSPIC30f2020PS","DSPIC30f2021",
         "DSPIC30f2022","DSPIC30f2023"};
    
}
