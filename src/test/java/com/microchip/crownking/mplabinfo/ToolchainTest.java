/*
 * Reads language-toolchain descriptions into mpLanguageToolchain and checks their fields,
 * per-version device support, and the range checks done by checkSupport. load opens a class-path
 * resource, and parse wraps a body string in a languageToolchain root that declares the mp and opt
 * namespaces; other tests in the package use both helpers. The range test captures SEVERE log
 * records through a handler on the package logger and removes the handler in finally so other
 * tests are unaffected.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.mplabinfo.DeviceSupport.ToolSupport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import static org.junit.Assert.*;

public class ToolchainTest {

    static mpLanguageToolchain load(String resource) throws Exception {
        return new mpLanguageToolchain(DocumentIndex.openDoc(ToolchainTest.class.getResourceAsStream(resource)));
    }

    /**
     * The root fixes id T and host platform linux. The body goes inside it unchanged, so it may
     * use the mp: and opt: prefixes.
     */
    static mpLanguageToolchain parse(String body) throws Exception {
        String xml = "<mp:languageToolchain xmlns:mp='http://crownking/mplab' xmlns:opt='http://crownking/opt'"
                + " mp:id='T' mp:hostplatforms='linux'>" + body + "</mp:languageToolchain>";
        return new mpLanguageToolchain(DocumentIndex.openDoc(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void toolchainDescriptionReadsItsFields() throws Exception {
        mpLanguageToolchain tc = load("/tools/toolchain.xml");
        assertEquals("XC8", tc.getID());
        assertEquals("XC8 Compiler", tc.getName());
        assertEquals(Arrays.asList("windows", "linux"), tc.getHostPlatforms());
        assertEquals("1.00", tc.getOldestKnownVersion());
        assertEquals("ex.XC8Node", tc.getToolchainCustomizerNodeClassName());
        assertEquals(Arrays.asList("XC8-CC", "XC8-LD"), tc.getToolCustomizerNodeIDRefs());
        assertEquals("ex.XC8Version", tc.getVersionProviderClassName());
        assertEquals(Arrays.asList("XC8-CC"), tc.getConfigurationObjectIDs());
        assertEquals("ex.CCProps", tc.getConfigurationObjectRuntimePropertiesClassName("XC8-CC"));
        assertEquals("/tools/cc-options.xml", tc.getSignature("XC8-CC").getIntraJarGrammarPath());
        assertNull(tc.getSignature("XC8-AS"));
        assertEquals(2, tc.getLanguageTools().size());
        // The number is not a list position: with only two tools, tool 9 is also looked up
        // elsewhere in the package.
        assertTrue(tc.hasLanguageTool(0));
        assertFalse(tc.hasLanguageTool(4));
        assertEquals(Boolean.TRUE, tc.hasCapability("code.coverage"));
        assertNull(tc.hasCapability("trace"));
        assertTrue(tc.getSupportedDevices().containsAll(Arrays.asList("PIC16F1829", "PIC16F1503", "PIC16F18346")));
    }

    @Test
    public void deviceSupportFollowsVersionRanges() throws Exception {
        mpLanguageToolchain tc = load("/tools/toolchain.xml");
        // PIC16F1829 is GREEN at 1.45 and YELLOW at 2.20 but RED at 2.05 and 0.90, so its support
        // is made of separate version ranges with gaps between and below them.
        assertEquals(ToolSupport.GREEN, tc.getSupport("PIC16F1829", "1.45"));
        assertEquals(ToolSupport.YELLOW, tc.getSupport("PIC16F1829", "2.20"));
        assertEquals(ToolSupport.RED, tc.getSupport("PIC16F1829", "2.05"));
        assertEquals(ToolSupport.RED, tc.getSupport("PIC16F1829", "0.90"));
        // For PIC16F1503, 1.40 falls outside its ranges and 3.00 falls inside one.
        assertEquals(ToolSupport.RED, tc.getSupport("PIC16F1503", "1.40"));
        assertEquals(ToolSupport.GREEN, tc.getSupport("PIC16F1503", "3.00"));
        assertEquals(ToolSupport.ALPHA, tc.getSupport("PIC16F18346", "0.10"));
        // A device not listed at all is RED.
        assertEquals(ToolSupport.RED, tc.getSupport("PIC18F4550", "1.45"));
    }

    @Test
    public void checkSupportReportsBadRanges() throws Exception {
        final List<String> severe = new ArrayList<String>();
        // Collects only SEVERE messages and ignores every other level.
        Handler h = new Handler() {
            public void publish(LogRecord r) { if (r.getLevel() == Level.SEVERE) severe.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger logger = PackageLoggingImpl.getInstance().getLogger();
        logger.addHandler(h);
        try {
            load("/tools/toolchain.xml").checkSupport();
            // The full toolchain file has valid ranges and logs nothing severe.
            assertEquals(new ArrayList<String>(), severe);
            // Device A's from-version lies above its to-version, and B's beta range 2.0 to 4.0
            // overlaps its release range 1.0 to 3.0. Each message starts with the device name.
            parse("<mp:makefileWriter/><mp:deviceSupport><mp:family mp:family='16x'>"
                    + "<mp:device mp:name='A' opt:fromversion='2.0' opt:toversion='1.0'/>"
                    + "<mp:device mp:name='B'><opt:version opt:fromversion='1.0' opt:toversion='3.0'/>"
                    + "<mp:betaVersion opt:fromversion='2.0' opt:toversion='4.0'/></mp:device>"
                    + "</mp:family></mp:deviceSupport>").checkSupport();
        } finally {
            logger.removeHandler(h);
        }
        assertEquals(Arrays.asList("A: Error: Version range [2.0, 1.0) is invalid.",
                "B: Error: A Version range list must be ascending and disjoint."), severe);
    }
}
