/*
 * Sets packslib.packsfolder to stubs/packs once for the class and restores it afterwards, then
 * builds PIC objects, and one AC, by name. A name alone picks the newest pack version, pack
 * coordinates pin one version, and unknown names throw Anomaly.
 */
package com.microchip.crownking.edc;

import static org.junit.Assert.*;

import com.microchip.crownking.Anomaly;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Devices looked up by name through the pack manager, in the stand-in packs folder stubs/packs. */
public class PacksFolderTest {

    /**
     * The property's value before the class ran; null when it was unset.
     */
    private static String saved;

    @BeforeClass
    public static void usePacksFolder() {
        saved = System.getProperty("packslib.packsfolder");
        System.setProperty("packslib.packsfolder", "stubs/packs");
    }

    @AfterClass
    public static void restore() {
        // Cleared when it was unset, since System.setProperty rejects a null value.
        if (saved == null) System.clearProperty("packslib.packsfolder");
        else System.setProperty("packslib.packsfolder", saved);
    }

    @Test
    public void deviceByNameComesFromTheNewestPackVersion() throws Exception {
        // Only the device name is given, so the newest pack version is used.
        PIC pic = new PIC("PIC16F19999");
        assertEquals("PIC16F19999", pic.getName());
        // OSCCON is new in 1.1.0
        assertEquals("OSCCON", new Register(pic.getMainPartition().getRegisterMap().getAddrOntoSFR().get(0x19L)).getName());
        // The configuration register at 0x8007 is found through the DCR map.
        assertEquals("CONFIG1", new DCR(pic.getMainPartition().getRegisterMap().getAddrOntoDCR().get(0x8007L)).getName());
    }

    @Test
    public void acByNameAndThePICItEmulates() throws Exception {
        AC ac = new AC("AC999999", "PIC16F19999");
        assertEquals("PIC16F19999", ac.getTargets().get(0).getName());
        PIC pic = ac.getPIC();
        assertEquals("PIC16F19999", pic.getName());
        // assertSame checks identity: the PIC gives back the very object it was obtained from.
        assertSame(ac, pic.getAC());
    }

    @Test
    public void specificPackVersionAnswersForThatVersionOnly() throws Exception {
        PIC pic = new PIC("PIC16F19999", "Stub_DFP", "Microchip", "1.0.0");
        // The version asked for is the one reported.
        assertEquals("1.0.0", pic.getPackVersion());
        // Without 1.1.0, address 0x19 holds no SFR.
        assertFalse(pic.getMainPartition().getRegisterMap().getAddrOntoSFR().containsKey(0x19L));
        assertEquals("dsPIC33FJ99GP999", new PIC("dsPIC33FJ99GP999", "Stub_DFP", "Microchip", "1.1.0").getName());
        try {
            // A device absent from the requested version throws Anomaly even though the newer
            // version holds it.
            new PIC("dsPIC33FJ99GP999", "Stub_DFP", "Microchip", "1.0.0");
            fail("1.0.0 does not hold dsPIC33FJ99GP999");
        } catch (Anomaly expected) {
        }
    }

    @Test
    public void unknownDeviceIsAnAnomaly() throws Exception {
        try {
            // Unknown names throw Anomaly rather than giving an empty model.
            new PIC("PIC16F00000");
            fail("no such PIC");
        } catch (Anomaly expected) {
        }
        try {
            new AC("AC000000");
            fail("no such AC");
        } catch (Anomaly expected) {
        }
    }
}
