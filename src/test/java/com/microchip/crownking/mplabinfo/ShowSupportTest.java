/*
 * Runs the ShowSupport command-line entry point against the packs under stubs/packs and checks the
 * text it prints. run swaps System.out for an in-memory stream, calls main, and restores the
 * original stream in a finally block, so a failing run does not leave output redirected. Class
 * setup reloads the DeviceSupport singleton first, so the listing reflects only the devices in
 * those packs.
 */
package com.microchip.crownking.mplabinfo;

import static org.junit.Assert.assertTrue;

import com.microchip.packslib.parsers.PackManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Optional;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShowSupportTest {

    @BeforeClass
    public static void loadStandInPacks() throws DeviceSupportException {
        System.setProperty("packslib.packsfolder", "stubs/packs");
        // the singleton may already hold what an earlier test loaded: load it again from the stand-in packs
        DeviceSupport.getInstance(new MPLABPackProvider(Optional.empty(), PackManager.getInstance()));
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so nothing stays in the PrintStream when the buffer is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            ShowSupport.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void showsFamiliesWithTheirDevices() {
        String shown = run();
        assertTrue(shown, shown.contains("Mid-Range 8-bit MCUs (PIC10/12/16/MCP)\n    PIC16F19999 {}\n"));
        assertTrue(shown, shown.contains("DSCs (dsPIC33)\n    dsPIC33FJ99GP999 {}\n"));
    }

    @Test
    public void unknownOptionShowsUsage() {
        assertTrue(run("--bogus").startsWith("Unknown option: --bogus\nUsage: showsupport [options]\n"));
    }
}
