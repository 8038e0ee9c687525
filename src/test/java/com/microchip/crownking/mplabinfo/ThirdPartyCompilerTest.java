/*
 * Writes the XML files for a custom third-party compiler into a fresh temporary folder, then reads
 * them back through ThirdPartyCompilersCache and the generic device-only toolchain. write takes
 * the family codes the compiler supports and returns the folder path. That path is then the key
 * for getting, caching and removing the compiler. The second test checks, against the packs under
 * stubs/packs, that a compiler declared for 16x reports third-party support for mid-range devices
 * and none for dsPIC33 devices.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.mplabinfo.DeviceSupport.ToolSupport;
import com.microchip.crownking.mplabinfo.ThirdPartyCompilersCache.ThirdPartyCompilerXMLFilesDescriptor;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ThirdPartyCompilerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String write(String... families) throws Exception {
        String dir = tmp.newFolder().getPath();
        ThirdPartyCompilersCache.writeXMLFilesForNewCustomCompiler(new ThirdPartyCompilerXMLFilesDescriptor(dir,
                "SDCC", "4.2", "SDCC Global", "SDCC C", "SDCC Asm", "SDCC Link", "sdcc", "sdas", "sdld",
                new String[] {"/usr/share/sdcc/include", ""}, families, "c,rel;s,rel", "ihx", "cdb"));
        return dir;
    }

    @Test
    public void writtenCompilerReadsBack() throws Exception {
        String dir = write("16x");
        mpThirdPartyCompiler c = ThirdPartyCompilersCache.getThirdPartyCompiler(dir);
        // The ID joins name and version with nothing between: SDCC and 4.2 give SDCC4.2.
        assertEquals("SDCC4.2", c.getID());
        assertEquals("SDCC", c.getName());
        assertEquals("4.2", c.getVersion());
        assertEquals("SDCC Global", c.getToolchainCustomizerNodeName());
        // Tool node names come back as Asm, C, Link, not in the C, Asm, Link order they were
        // written.
        assertEquals(Arrays.asList("SDCC Asm", "SDCC C", "SDCC Link"), c.getToolCustomizerNodeNames());
        assertEquals("sdcc", c.getExecutableFilename("cCompiler"));
        assertArrayEquals(new String[] {"/usr/share/sdcc/include"}, c.getIncludePaths());
        assertEquals("ihx", c.getProductionBuildOutputFileFormat());
        assertEquals("cdb", c.getDebugBuildOutputFileFormat());
        Map<String, String> ext = new HashMap<String, String>();
        ext.put("c", "rel");
        ext.put("s", "rel");
        assertEquals(ext, c.getMakefileWriterInfo().getMapInputToOutputExtensions());
        // A second lookup of the same folder returns the same cached object.
        assertSame(c, ThirdPartyCompilersCache.getThirdPartyCompiler(dir));

        ThirdPartyCompilersCache.removeThirdPartyCompiler(dir);
        assertFalse(new File(dir, ThirdPartyCompilersCache.COMPILER_IDENTIFICATION_XML_FILE_NAME).exists());
        // Removal deletes the identification file and drops the cache entry, so the lookup gives
        // null.
        assertNull(ThirdPartyCompilersCache.getThirdPartyCompiler(dir));
    }

    @Test
    public void genericToolchainSupportsWholeFamilies() throws Exception {
        System.setProperty("packslib.packsfolder", "stubs/packs");
        String dir = write("16x");
        mpLanguageToolchainGenericDeviceOnly generic = new mpLanguageToolchainGenericDeviceOnly(
                DocumentIndex.openDoc(new File(dir, ThirdPartyCompilersCache.DEVICE_SUPPORT_IDENTIFICATION_XML_FILE_NAME)));
        String[] midrange = DeviceSupport.getInstance().getDeviceNamesInFamily(FamilyDefinitions.Family.Midrange);
        assertTrue(midrange.length > 0);
        // The generic toolchain lists exactly the mid-range devices, in the order DeviceSupport
        // returns them.
        assertEquals(Arrays.asList(midrange), generic.getSupportedDevices());
        assertEquals(ToolSupport.THIRD_PARTY_OK, generic.getSupport(midrange[0], "1.0"));
        String[] dspic33 = DeviceSupport.getInstance().getDeviceNamesInFamily(FamilyDefinitions.Family.DSPIC33);
        assertTrue(dspic33.length > 0);
        // A device outside the declared family is reported as RED rather than left out.
        assertEquals(ToolSupport.RED, generic.getSupport(dspic33[0], "1.0"));
    }
}
