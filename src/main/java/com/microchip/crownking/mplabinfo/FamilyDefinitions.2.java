/*
 * Encodes device families and subfamilies as 64-bit masks. Each subfamily is a single bit, and
 * each family mask spans the bits of its subfamilies. The Family and SubFamily enums carry these
 * masks. A subfamily finds its family once, at construction, as the first Family in declaration
 * order whose mask shares a bit with its own. A family lists its subfamilies by scanning every
 * SubFamily constant. Bit-width and instruction-set queries are fixed switch tables over the
 * constants. A list of dsPIC30 part names sits alongside.
 */
package com.microchip.crownking.mplabinfo;

import java.util.ArrayList;
import java.util.List;

public class FamilyDefinitions
{
   private static final long FAM_MASK_FOR_BASELINE                =          0x0f; // covers SUBFAM_MASK_FOR_BASELINE  and SUBFAM_MASK_FOR_BASELINE_ENH,
   private static final long FAM_MASK_FOR_MIDRANGE                =        0xff0; // covers SUBFAM_MASK_FOR_MIDRANGE and SUBFAM_MASK_FOR_MIDRANGE_ENH,
   private static final long FAM_MASK_FOR_PIC18                   =       0xff000; // covers SUBFAM_MASK_FOR_PIC18
   /**
    * 0xff00000 spans bits 20 to 27, so it holds all four PIC24 subfamily bits, 0x100000 through
    * 0x800000.
    */
   private static final long FAM_MASK_FOR_PIC24                   =    0xff00000; // covers SUBFAM_MASK_FOR_PIC24...
   /**
    * The L suffix matters here. As an int, 0xf0000000 is negative and would sign-extend to
    * 0xfffffffff0000000 when widened to long, overlapping every higher family's bits.
    */
   private static final long FAM_MASK_FOR_DSPIC30                 =  0xf0000000L; // covers SUBFAM_MASK_FOR_DSPIC30...
   private static final long FAM_MASK_FOR_DSPIC33                 =  0xff00000000L; // covers SUBFAM_MASK_FOR_DSPIC33...
   private static final long FAM_MASK_FOR_PIC32                   = 0xff0000000000L; // covers SUBFAM_MASK_FOR_PIC32 ...
   private static final long FAM_MASK_FOR_HCS                     = 0x3000000000000L; // covers SUBFAM_MASK_FOR_HCS
   /**
    * SEE and SST use the same bit. Family.SEE and Family.SST therefore each report both the SEE
    * and the SST subfamily.
    */
   private static final long FAM_MASK_FOR_SEE                     = 0x4000000000000L; // covers SUBFAM_MASK_FOR_SEE
   private static final long FAM_MASK_FOR_SST                     = 0x4000000000000L; // covers SUBFAM_MASK_FOR_SST
   private static final long FAM_MASK_FOR_UNKNOWN                 = 0x4000000000000000L; // covers SUBFAM_MASK_FOR_UNKNOWN

   // Each subfamily is one bit of a 64-bit mask; a family mask covers the bits
   // of its subfamilies.
   private static final long SUBFAM_MASK_FOR_BASELINE             =        0x01;
   private static final long SUBFAM_MASK_FOR_BASELINE_ENH         =        0x02;
   private static final long SUBFAM_MASK_FOR_MIDRANGE             =        0x10;
   private static final long SUBFAM_MASK_FOR_MIDRANGE_ENH         =        0x20;
   private static final long SUBFAM_MASK_FOR_PIC18                =      0x1000;
   private static final long SUBFAM_MASK_FOR_PIC18_EGG            =      0x2000;
   private static final long SUBFAM_MASK_FOR_PIC18J               =      0x4000;
   private static final long SUBFAM_MASK_FOR_PIC18K               =      0x8000;
   private static final long SUBFAM_MASK_FOR_PIC24H               =     0x100000;
   private static final long SUBFAM_MASK_FOR_PIC24F               =     0x200000;
   private static final long SUBFAM_MASK_FOR_PIC24F_EDS           =     0x400000;
   private static final long SUBFAM_MASK_FOR_PIC24EP              =     0x800000;
   private static final long SUBFAM_MASK_FOR_DSPIC30              =   0x10000000;
   private static final long SUBFAM_MASK_FOR_DSPIC30_SMPS         =   0x20000000;
   private static final long SUBFAM_MASK_FOR_DSPIC33              =  0x100000000L;
   private static final long SUBFAM_MASK_FOR_DSPIC33_LIGHT        =  0x200000000L;
   private static final long SUBFAM_MASK_FOR_PIC32                =  0x10000000000L;
   private static final long SUBFAM_MASK_FOR_PIC32MZ              =  0x20000000000L;
   private static final long SUBFAM_MASK_FOR_PIC32_MEC            =  0x40000000000L;
   private static final long SUBFAM_MASK_FOR_PIC32_MM             =  0x80000000000L;
   private static final long SUBFAM_MASK_FOR_HCS                  =  0x1000000000000L;
   private static final long SUBFAM_MASK_FOR_SEE                  =  0x4000000000000L;
   private static final long SUBFAM_MASK_FOR_SST                  =  0x4000000000000L;
   private static final long SUBFAM_MASK_FOR_UNKNOWN              =  0x4000000000000000L;
                                                 
   /**
    * dsPIC30 part names, spelled in this exact mixed case. This list is separate from the
    * SubFamily masks.
    */
   public static String[] listOfSMPSParts =  {
      "DSPIC30f1010",
      "DSPIC30f2020",
      "DSPIC30f2020PS",
      "DSPIC30f2021",
      "DSPIC30f2022",
      "DSPIC30f2023"
   };

   /**
    * Each constant carries its family mask. The display text comes from the per-constant toString
    * bodies.
    */
   public static enum Family {
      Baseline (FAM_MASK_FOR_BASELINE) {
         @Override
         public String toString() {
            return "Baseline 8-bit MCUs (PIC10/12/16)";
         }
      },
      Midrange (FAM_MASK_FOR_MIDRANGE) {
         @Override
         public String toString() {
            return "Mid-Range 8-bit MCUs (PIC10/12/16/MCP)";
         }
      },
      PIC18 (FAM_MASK_FOR_PIC18) {
         @Override
         public String toString() {
            return "Advanced 8-bit MCUs (PIC18)";
         }
      },
      PIC24 (FAM_MASK_FOR_PIC24) {
         @Override
         public String toString() {
            return "16-bit MCUs (PIC24)";
         }
      },
      DSPIC30 (FAM_MASK_FOR_DSPIC30) {
         @Override
         public String toString() {
            return "16-bit DSCs (dsPIC30)";
         }
      },
      DSPIC33 (FAM_MASK_FOR_DSPIC33) {
         @Override
         public String toString() {
            return "16-bit DSCs (dsPIC33)";
         }
      },
      PIC32 (FAM_MASK_FOR_PIC32) {
         @Override
         public String toString() {
            return "32-bit MCUs (PIC32)";
         }
      },
      HCS (FAM_MASK_FOR_HCS) {
         @Override
         public String toString() {
            return "KeeLoq (HCS)";
         }
      },
      SEE (FAM_MASK_FOR_SEE) {
         @Override
         public String toString() {
            return "Serial EEPROMs";
         }
      },
      SST (FAM_MASK_FOR_SST) {
         @Override
         public String toString() {
            return "Silicon Storage Technology";
         }
      },
      UNKNOWN (FAM_MASK_FOR_UNKNOWN);

      private long mask;

      private Family(long mask)
      {
         this.mask = mask;
      }

      public long getMask()
      {
         return mask;
      }

      /**
       * True when the subfamily's bit lies inside this family's mask. For example, PIC18 (0xff000)
       * with PIC18K (0x8000) gives 0x8000, so true; with PIC24H (0x100000) the result is 0, so
       * false.
       */
      public boolean hasSubFamily(SubFamily sub)
      {
         return (mask & sub.getMask()) != 0;
      }

      /**
       * Builds a new list on each call, in SubFamily declaration order. Baseline yields Baseline
       * and BaselineEnh, and UNKNOWN yields only SubFamily.UNKNOWN.
       */
      public List<SubFamily> getSubFamilies() {
         List<SubFamily> res = new ArrayList<SubFamily>();
         for (SubFamily sub : SubFamily.values()) {
            if ((mask & sub.getMask()) != 0) {
               res.add(sub);
            }
         }
         return res;
      }

      /**
       * HCS, SEE, SST and UNKNOWN belong to no width group, so they answer false to is8Bit,
       * is16Bit and is32Bit.
       */
      public boolean is8Bit() {
         boolean res = false;
         switch (this) {
            case Baseline:
            case Midrange:
            case PIC18:
               res = true;
               break;
         }
         return res;
      }
      public boolean is16Bit() {
         boolean res = false;
         switch (this) {
            case PIC24:
            case DSPIC30:
            case DSPIC33:
               res = true;
         }
         return res;
      }
      /**
       * Only DSPIC30 and DSPIC33 answer true. PIC24 is 16-bit but answers false here.
       */
      public boolean hasDSPicInstructions() {
         boolean res = false;
         switch (this) {
            case DSPIC30:
            case DSPIC33:
               res = true;
         }
         return res;
      }
      public boolean is32Bit() {
         boolean res = false;
         switch (this) {
            case PIC32:
               res = true;
         }
         return res;
      }

      /**
       * Every constant with a body overrides this method, so only UNKNOWN reaches it and prints
       * "UNKNOWN".
       */
      public String toString() {
         return name();
      }
   };

   /**
    * Each constant holds one bit. Its family link is worked out in the constructor.
    */
   public static enum SubFamily {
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
      PIC32(SUBFAM_MASK_FOR_PIC32),
      PIC32MZ(SUBFAM_MASK_FOR_PIC32MZ),
      MEC(SUBFAM_MASK_FOR_PIC32_MEC),
      PIC32MM(SUBFAM_MASK_FOR_PIC32_MM),
      HCS(SUBFAM_MASK_FOR_HCS),
      SEE(SUBFAM_MASK_FOR_SEE),
      SST(SUBFAM_MASK_FOR_SST),
      UNKNOWN(SUBFAM_MASK_FOR_UNKNOWN);

      private long mask;
      private Family fam;

      /**
       * Reads Family.values() while each SubFamily constant is built. This works because Family's
       * constructor takes only a long and never touches SubFamily.
       */
      private SubFamily(long mask)
      {
         this.mask = mask;
         // The first overlap wins and the loop breaks. SST (0x4000000000000) first overlaps
         // Family.SEE, which is declared before SST, so SubFamily.SST.getFamily() returns
         // Family.SEE. A bit outside every family mask would leave fam null.
         for (Family f : Family.values()) {
            if ((mask & f.getMask()) != 0) {
               fam = f;
               break;
            }
         }
      }

      public long getMask()
      {
         return mask;
      }

      public Family getFamily() {
         return fam;
      }

      /**
       * Only PIC18EGG, PIC18J and PIC18K answer true. Plain PIC18 answers false.
       */
      public boolean hasPIC18ExtendedInstructionSet() {
         boolean res = false;
         switch (this) {
            case PIC18EGG:
            case PIC18J:
            case PIC18K:
               res = true;
         }
         return res;
      }
   }
}
