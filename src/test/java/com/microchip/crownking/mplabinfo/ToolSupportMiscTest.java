/*
 * Groups smaller checks on toolchain support classes: finding tool executables in a folder,
 * indexing suppressible messages, reading device attributes from packs, loading legacy exclusions
 * from an override file, and reading client info and feature toggles. Several tests change
 * JVM-wide system properties or files beside the classes and undo the change in finally blocks, so
 * later tests see the original state. The toolchain comes from ToolchainTest.load and folders from
 * the TemporaryFolder rule.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.mplabinfo.legacyexclusions.LegacyExclusions;
import com.microchip.crownking.mplabinfo.legacyexclusions.LegacyExclusionsException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ToolSupportMiscTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void toolsAreFoundInTheirFolder() throws Exception {
        mpLanguageToolchain tc = ToolchainTest.load("/tools/toolchain.xml");
        mpLanguageTool cc = new mpLanguageTool(tc.getLanguageTool(0));
        assertEquals(0, cc.getKind());
        // The object name swaps the extension, main.c becoming main.p1, matching the c-to-p1
        // mapping in the same toolchain file.
        assertEquals("main.p1", cc.deriveObjectFromSource("main.c"));
        File bin = tmp.newFolder();
        new File(bin, "xc8-cc").createNewFile();
        // With only the compiler present the folder does not count, because every executable of
        // the toolchain must be found.
        assertFalse(FolderResidenceTester.Default.hasAllExecutableFiles(tc, bin.getPath()));
        File hlink = new File(bin, "hlink.exe"); // the linker under its old name, with the Windows suffix
        hlink.createNewFile();
        assertTrue(FolderResidenceTester.Default.hasAllExecutableFiles(tc, bin.getPath()));
        // Tool 9 resolves to the file actually on disk, so the absolute path of hlink.exe comes
        // back.
        assertEquals(hlink.getAbsolutePath(), new mpLanguageTool(tc.getLanguageTool(9)).findActualExecutableFilename(bin.getPath()));
    }

    @Test
    public void suppressibleMessagesAreIndexedByScopeAndCategory() throws Exception {
        SuppressibleMessageSet set = new SuppressibleMessageSet(DocumentIndex.openDoc(getClass().getResourceAsStream("/tools/messages.xml")));
        // Messages 1 and 4 have global scope, 2 project scope and 3 configuration scope, keyed by
        // their IDs as strings.
        assertEquals(new HashSet<String>(Arrays.asList("1", "4")), set.getIDOntoGlobalMessage().keySet());
        assertTrue(set.getIDOntoProjectMessage().containsKey("2"));
        assertTrue(set.getIDOntoConfMessage().containsKey("3"));
        // Counts are per exact category path, so /XC8 and /XC8/Linker are separate keys with
        // separate lists.
        assertEquals(1, set.getDisplayCategoryOntoMessage().get("/XC8").size());
        assertEquals(3, set.getDisplayCategoryOntoMessage().get("/XC8/Linker").size());
    }

    @Test
    public void picAttributePeekerReadsTheStandInDevice() throws Exception {
        System.setProperty("packslib.packsfolder", "stubs/packs");
        PicAttributePeeker peeker = PicAttributePeeker.getInstance();
        // Lookups take a device name, an element name and a qualified attribute name, and the
        // value comes back as a string.
        assertEquals("16Exxx", peeker.peekForAttributeValue("PIC16F19999", "PIC", "edc:arch"));
        assertEquals("true", peeker.peekForAttributeValue("PIC16F19999", "Power", "edc:hashighvoltagemclr"));
        try {
            // An unknown device throws PicPeekerException rather than returning null.
            peeker.peekForAttributeValue("PIC99X999", "PIC", "edc:arch");
            fail();
        } catch (PicAttributePeeker.PicPeekerException expected) {
        }
    }

    @Test
    public void legacyExclusionsComeFromTheOverrideFile() throws Exception {
        // The override location is a JVM-wide property, so it is cleared in finally for the tests
        // that follow.
        String key = "legacy.exclusions.overide.location";
        try {
            System.setProperty(key, new File(getClass().getResource("/tools/exclusions.xml").toURI()).getPath());
            LegacyExclusions ex = new LegacyExclusions();
            assertEquals(Arrays.asList("X", "ipe"), ex.getExclusions("PIC16F84"));
            // A device with nothing listed gives an empty list rather than null.
            assertEquals(Collections.emptyList(), ex.getExclusions("PIC16F1829"));
            File bad = tmp.newFile("bad.xml");
            // The constructor refuses this file's layout with LegacyExclusionsException.
            Files.write(bad.toPath(), "<mp:x xmlns:mp='http://crownking/mplab'><mp:device mp:name='A'/></mp:x>".getBytes());
            System.setProperty(key, bad.getPath());
            try {
                new LegacyExclusions();
                fail();
            } catch (LegacyExclusionsException expected) {
            }
        } finally {
            System.clearProperty(key);
        }
    }

    @Test
    public void clientInfoAndFeaturesFromProperties() throws Exception {
        String[] keys = {ClientInfo.PROPERTY_NAME_FOR_CLIENT_NAME, ClientInfo.PROPERTY_NAME_FOR_IPECLIENT_NAME, ClientInfo.PROPERTY_NAME_FOR_CLIENT_VERSION};
        try {
            System.setProperty(keys[0], "MPLAB X");
            System.setProperty(keys[1], "MPLAB IPE");
            System.setProperty(keys[2], "6.20.1234");
            ClientInfo info = new ClientInfo();
                    // Only major and minor are kept: 6.20.1234 gives 6.20.
                    assertEquals("6.20", info.getClientVersion());
            // A non-numeric minor part makes the constructor throw ClientInfoException.
            System.setProperty(keys[2], "6.x.1");
            try {
                new ClientInfo();
                fail();
            } catch (ClientInfoException expected) {
            }
        } finally {
            for (String k : keys) {
                System.clearProperty(k);
            }
        }
        // feature toggles live in feature.properties beside the library's classes (or jar)
        Path dir = Paths.get(Features.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path file = dir.resolve(Features.PROPERTY_FILE_WITH_FEATURE_TOGGLES);
        // The check runs only when no feature file exists yet, so an existing one is never
        // overwritten or deleted.
        if (!Files.exists(file)) {
            try {
                Files.write(file, "devicesupport.suppressindextools=true\n".getBytes());
                assertEquals("true", Features.readProperties().getProperty("devicesupport.suppressindextools"));
            } finally {
                Files.delete(file);
            }
        }
    }
}
