/*
 * Checks how sub-families map to their families and which traits each family reports, using only
 * the enum constants of FamilyDefinitions, with no files or shared state. The first test looks
 * sub-families up by name with valueOf and asks each one for its family. It then reads a family's
 * ordered sub-family list and its membership test. The second test checks bit-width and
 * instruction-set flags and the display strings.
 */
package com.microchip.crownking.mplabinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.microchip.crownking.mplabinfo.FamilyDefinitions.Family;
import com.microchip.crownking.mplabinfo.FamilyDefinitions.SubFamily;

import java.util.Arrays;

import org.junit.Test;

public class FamilyDefinitionsTest {

    @Test
    public void subFamilyNamesFallInTheFamilyWhoseMaskCoversThem() {
        assertEquals(Family.Midrange, SubFamily.valueOf("MidrangeEnh").getFamily());
        assertEquals(Family.PIC18, SubFamily.valueOf("PIC18K").getFamily());
        assertEquals(Family.DSPIC30, SubFamily.valueOf("DSPIC30SMPS").getFamily());
        // PIC32A parts share the dsPIC33A family mask
        assertEquals(Family.DSPIC33A, SubFamily.valueOf("PIC32A").getFamily());
        assertEquals(Family.ARM32BIT, SubFamily.valueOf("ARM32MPU").getFamily());
        // The list is compared in order, so it must match PIC24's sub-families exactly, with none
        // missing, none extra and no reordering.
        assertEquals(Arrays.asList(SubFamily.PIC24H, SubFamily.PIC24F, SubFamily.PIC24F_EDS, SubFamily.PIC24EP),
                Family.PIC24.getSubFamilies());
        assertTrue(Family.DSPIC33.hasSubFamily(SubFamily.DSPIC33LIGHT));
        // A DSPIC33A sub-family exists, but the dsPIC33 family does not count it among its own,
        // even though the names share a prefix.
        assertFalse(Family.DSPIC33.hasSubFamily(SubFamily.DSPIC33A));
    }

    @Test
    public void familyTraits() {
        assertTrue(Family.AVR.is8Bit());
        assertTrue(Family.DSPIC33A.is32Bit());
        assertFalse(Family.DSPIC33A.hasDSPicInstructions());
        assertTrue(Family.DSPIC30.is16Bit() && Family.DSPIC30.hasDSPicInstructions());
        assertTrue(SubFamily.PIC18J.hasPIC18ExtendedInstructionSet());
        assertFalse(SubFamily.PIC18.hasPIC18ExtendedInstructionSet());
        assertEquals("Advanced 8-bit MCUs (PIC18)", Family.PIC18.toString());
        // Unlike PIC18, whose toString gives a descriptive label, UNKNOWN's toString gives the
        // bare constant name.
        assertEquals("UNKNOWN", Family.UNKNOWN.toString());
    }
}
