/*
 * Tests how DeviceSupport merges devices found in packs with the device support XML: tool support
 * levels, legacy exclusions per consumer, headers and plugin boards, display families, a device
 * offered by two packs, and recovery after a failed load. load sets the packs folder and, when
 * asked, the XML and exclusion locations, builds the instance through getInstance and clears the
 * XML properties again in finally. reloadDefaults repeats the load without the test XML after the
 * last test, and the packs folder property stays set by each test.
 */
package com.microchip.crownking.mplabinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.microchip.crownking.mplabinfo.FamilyDefinitions.Family;
import com.microchip.packslib.parsers.PackManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DeviceSupport on the stand-in packs (or the test's own) and the device support XML files of src/test/resources/mplabinfo. */
public class DeviceSupportTest {

    /**
     * Holds the test's XML files, the exclusions file among them, and a packs folder of its own
     * under packs.
     */
    private static final String DATA = "src/test/resources/mplabinfo";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Loads from the packs folder; with the test's XML files, or else the library's own. */
    private static DeviceSupport load(String packsFolder, boolean testXml) throws DeviceSupportException {
        // Set before getInstance, which is where the devices are read, as the failed-load test
        // shows.
        System.setProperty("packslib.packsfolder", packsFolder);
        if (testXml) {
            System.setProperty(MplabFileLocator.PROPERTY_XMLFOLDER, DATA);
            System.setProperty("legacy.exclusions.overide.location", DATA + "/mplab.legacy_exclusions.xml");
        }
        try {
            // Each call with a provider loads again, so every test gets an instance built from the
            // properties just set.
            return DeviceSupport.getInstance(new MPLABPackProvider(Optional.empty(), PackManager.getInstance()));
        } finally {
            // Cleared in finally so a failed load does not leave the test XML in place for later
            // loads.
            System.clearProperty(MplabFileLocator.PROPERTY_XMLFOLDER);
            System.clearProperty("legacy.exclusions.overide.location");
        }
    }

    /** Leave the singleton as the other tests expect it: the library's own XML on the stand-in packs. */
    @AfterClass
    public static void reloadDefaults() throws DeviceSupportException {
        System.setProperty("packslib.packsfolder", "stubs/packs");
        // The return value is dropped; only the state of the singleton matters.
        load("stubs/packs", false);
    }

    @Test
    public void packDevicesTakeTheToolSupportOfTheXml() throws Exception {
        DeviceSupport ds = load("stubs/packs", true);
        // Only devices present in the packs are listed; a device found only in the XML is not.
        assertArrayEquals(new String[] {"PIC16F19999", "dsPIC33FJ99GP999"}, ds.getDeviceNames());
        Map<String, DeviceSupport.ToolSupport> support = ds.getDeviceFromDeviceName("PIC16F19999").getFromToolToSupport();
        // Each tool maps to its support level as given by the XML.
        assertEquals(DeviceSupport.ToolSupport.YELLOW, support.get("PK4"));
        assertEquals(DeviceSupport.ToolSupport.RED, support.get("ICD5"));
        assertFalse(support.containsKey("SIM")); // unknown level
        // The device keeps a reference to the pack it came from.
        assertEquals("Stub_DFP", ds.getDeviceFromDeviceName("PIC16F19999").getPackContext().getName());
        assertEquals(Family.Midrange, ds.getDeviceFromDeviceName("PIC16F19999").getFamily());
        assertNull(ds.getDeviceFromDeviceName("PIC16F00000")); // only in the XML
    }

    @Test
    public void legacyExclusionsDropFromXAndFromIpe() throws Exception {
        DeviceSupport ds = load("stubs/packs", true);
        // excluded from X: its XML entry is dropped, the pack still offers the device
        for (DeviceSupport.Device d : ds.getDevicesFromDeviceSupportXml()) {
            // The XML's device list no longer holds the excluded device.
            assertFalse(d.getName().equals("dsPIC33FJ99GP999"));
        }
        // The pack still offers it, but with no tool support because its XML entry was dropped.
        assertTrue(ds.getDeviceFromDeviceName("dsPIC33FJ99GP999").getFromToolToSupport().isEmpty());
        // excluded from IPE: gone for that consumer only
        assertArrayEquals(new String[] {"dsPIC33FJ99GP999"}, ds.getDeviceNames("ipe"));
        // With a consumer argument, the devices excluded from that consumer are left out; the
        // other consumer still sees both.
        assertEquals(2, ds.getDeviceNames("mplab").length);
        // The family filter and the consumer filter combine: the only device of this family is
        // excluded for one consumer but not for the other.
        assertEquals(0, ds.getDeviceNamesInFamily(Family.Midrange, "ipe").length);
        assertArrayEquals(new String[] {"PIC16F19999"}, ds.getDeviceNamesInFamily(Family.Midrange, "mplab"));
    }

    @Test
    public void headersAndPluginBoardsOfADevice() throws Exception {
        DeviceSupport ds = load("stubs/packs", true);
        // One header, whose device-select address, value and support level all come from the XML.
        List<DeviceSupport.HeaderInfoPerDevice> headers = ds.getHeaderInfoListForDevice("PIC16F19999");
        assertEquals(1, headers.size());
        DeviceSupport.HeaderInfoPerDevice header = headers.get(0);
        assertEquals("AC999999", header.getHeader().getName());
        assertEquals(Long.valueOf(0x8009), header.getHeader().getDevSelAddr());
        assertEquals(Long.valueOf(0x3a60), header.getDevSelVal());
        assertEquals(DeviceSupport.ToolSupport.GREEN, header.getSupport());
        // A device with no headers gives null, not an empty array.
        assertNull(ds.getHeaderNamesForDevice("dsPIC33FJ99GP999"));

        // Both plugin boards of the device, by name.
        assertArrayEquals(new String[] {"PB-1", "PB-2"}, ds.getPluginBoardNamesForDevice("PIC16F19999"));
        // Passing a tool keeps only the boards that list it; the remaining board's toString is its
        // description.
        DeviceSupport.PluginBoard[] boards = ds.getPluginBoards("PIC16F19999", "ICD5");
        assertEquals(1, boards.length);
        assertEquals("Plugin board two", boards[0].toString());
    }

    @Test
    public void familiesForDisplayAndADeviceOfTwoPacks() throws Exception {
        // The test's own packs folder with the library's XML, which holds the family cases below.
        DeviceSupport ds = load(DATA + "/packs", false);
        // PIC32A parts sit in the dsPIC33A family but are shown with PIC32
        assertEquals(Arrays.asList("dsPIC33AK90001"), ds.getDeviceNamesInFamilyForDisplay(Family.DSPIC33A));
        assertEquals(Arrays.asList("PIC32AK90001"), ds.getDeviceNamesInFamilyForDisplay(Family.PIC32));
        assertEquals("PIC32AK90001", ds.getDeviceObjectsInFamilyForDisplay(Family.PIC32).get(0).getName());
        // The part shown under that display family is not a member of the family itself.
        assertEquals(0, ds.getDeviceNamesInFamily(Family.PIC32).length);

        // The device offered by both test packs is the only duplicate; its packs are compared as a
        // set, so their order does not matter.
        List<DeviceSupport.Pack> packs = ds.getDuplicateDevicePacks().get("PIC16F90001");
        assertEquals(1, ds.getDuplicateDevicePacks().size());
        assertEquals(new HashSet<>(Arrays.asList("TestA_DFP", "TestB_DFP")),
                new HashSet<>(Arrays.asList(packs.get(0).getName(), packs.get(1).getName())));
    }

    @Test
    public void ipeExclusionsIgnoreCaseAndEachDeviceKeepsItsOwn() throws Exception {
        DeviceSupport ds = load("stubs/packs", true);
        // The consumer name matches without regard to case.
        assertEquals(0, ds.getDeviceNamesInFamily(Family.Midrange, "IPE").length);
        // the pack's device is a copy of the XML's: changing its exclusions leaves the XML's alone
        ds.getDeviceFromDeviceName("PIC16F19999").addExcludeFrom("mplab");
        for (DeviceSupport.Device d : ds.getDevicesFromDeviceSupportXml()) {
            if (d.getName().equals("PIC16F19999")) {
                // So the XML's entry still lists only its original exclusion.
                assertEquals(Arrays.asList("ipe"), d.getExcludeFrom());
            }
        }
    }

    @Test
    public void installedDevicesWithoutVersionInfo() {
        // The provider built without the Optional argument lists the installed devices by name.
        System.setProperty("packslib.packsfolder", "stubs/packs");
        assertEquals(Arrays.asList("PIC16F19999", "dsPIC33FJ99GP999"),
                new MPLABPackProvider(PackManager.getInstance()).getInstalledCompatibleNonDeprecatedDevices());
    }

    @Test
    public void aFailedLoadIsReportedAndTriedAgain() throws Exception {
        System.setProperty("packslib.packsfolder", "stubs/packs");
        File dir = tmp.newFolder();
        // A root start tag with no end makes the XML unparsable.
        Files.write(new File(dir, "mplab.deviceSupport").toPath(), "<mp:deviceSupport xmlns:mp='http://crownking/mplab'>".getBytes());
        System.setProperty(MplabFileLocator.PROPERTY_XMLFOLDER, dir.getPath());
        try {
            // The failed load must surface as DeviceSupportException.
            DeviceSupport.getInstance(new MPLABPackProvider(Optional.empty(), PackManager.getInstance()));
            fail();
        } catch (DeviceSupportException expected) {
        } finally {
            System.clearProperty(MplabFileLocator.PROPERTY_XMLFOLDER);
        }
        // Afterwards getInstance without arguments still answers with the two pack devices.
        assertEquals(2, DeviceSupport.getInstance().getDeviceNames().length);
    }

    @Test
    public void eachCallGetsAFreshToolSupportStream() throws Exception {
        try (InputStream first = DeviceSupport.getToolSupportInputStream()) {
            // The first stream is read to its end and closed.
            first.readAllBytes();
        }
        try (InputStream second = DeviceSupport.getToolSupportInputStream()) {
            // The second still has a byte to read, so each call opens a new stream rather than
            // handing back the used one.
            assertTrue(second.read() >= 0);
        }
    }
}
