/*
 * Reads platform-tool descriptions into mpPlatformTool and checks identity, USB IDs, capabilities,
 * configuration objects and per-device support. Because the constructor loads DeviceSupport, each
 * test first points packslib.packsfolder at stubs/packs. One test reads a description from a
 * resource file. The other builds one inline whose deviceSupport element looks in MPLAB, then
 * compares the resulting maps with every device DeviceSupport knows.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.mplabinfo.DeviceSupport.ToolSupport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

public class PlatformToolTest {

    @Test
    public void platformToolDescriptionIsRead() throws Exception {
        System.setProperty("packslib.packsfolder", "stubs/packs"); // the constructor loads DeviceSupport
        mpPlatformTool tool = new mpPlatformTool(DocumentIndex.openDoc(getClass().getResourceAsStream("/tools/platformtool.xml")));
        assertEquals("PICkit3PlatformTool", tool.getID());
        assertEquals("PICkit 3", tool.getName());
        assertEquals("0x04D8", tool.getUSBVendorID());
        assertEquals(Arrays.asList("0x900A", "0x900B"), tool.getUSBProductIDs());
        assertEquals(Arrays.asList("windows", "linux"), tool.getDevelopmentPlatforms());
        assertTrue(tool.isLicensedDebugger());
        assertTrue(tool.isHeaderDebuggingSupported());
        assertEquals(Boolean.TRUE, tool.hasCapability("debug"));
        // hasCapability returns a Boolean: TRUE for a listed capability and null for one not
        // mentioned at all.
        assertNull(tool.hasCapability("power"));

        assertEquals(Arrays.asList("PK3Options", "PK3Power"), tool.getConfigurationObjectIDs());
        assertEquals("/pk3/power.xml", tool.getSignature("PK3Power").getIntraJarGrammarPath());
        mpPlatformTool.MakefileCharacteristics mc = tool.getMakefileInfo("PK3Options");
        // For PK3Options only the named options affect makefiles, while PK3Power affects them by
        // default.
        assertFalse(mc.isAffectsMakefilesByDefault());
        assertEquals(Collections.singletonList("voltage"), mc.getOptionNamesThatAffectMakefile());
        assertTrue(tool.getMakefileInfo("PK3Power").isAffectsMakefilesByDefault());

        Map<String, ToolSupport> support = tool.getSupport();
        assertEquals(ToolSupport.GREEN, support.get("PIC16F1829"));
        assertEquals(ToolSupport.YELLOW, support.get("PIC16F1503"));
        assertEquals(ToolSupport.THIRD_PARTY_OK, support.get("PIC16F18346"));
        // This description lists its device support directly, and one map comes back; the inline
        // description in the next test gets two.
        assertEquals(1, tool.getSupportForDebuggerAndProgrammer().size());
    }

    @Test
    public void debuggerAndProgrammerSupportComeFromDeviceSupport() throws Exception {
        System.setProperty("packslib.packsfolder", "stubs/packs");
        String xml = "<mp:platformTool xmlns:mp='http://crownking/mplab' mp:id='PK' mp:developmentplatforms='linux'>"
                + "<mp:deviceSupport mp:lookInMplab='true' mp:mplabDebuggerName='pkdbg' mp:mplabProgrammerName='pkprg'/></mp:platformTool>";
        mpPlatformTool tool = new mpPlatformTool(DocumentIndex.openDoc(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        Set<String> devices = new HashSet<String>();
        for (DeviceSupport.Device d : DeviceSupport.getInstance().getDevices()) {
            devices.add(d.getName());
        }
        assertTrue(devices.contains("PIC16F19999"));
        List<Map<String, ToolSupport>> both = tool.getSupportForDebuggerAndProgrammer();
        // There are two maps, one for each of the two names given on deviceSupport, and each is
        // keyed by every device that DeviceSupport returns.
        assertEquals(2, both.size());
        assertEquals(devices, both.get(0).keySet());
        assertEquals(devices, both.get(1).keySet());
        // Support taken from MPLAB does not fill the tool's own support map, which stays empty.
        assertTrue(tool.getSupport().isEmpty());
    }
}
