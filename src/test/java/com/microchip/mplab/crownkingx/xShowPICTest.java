/*
 * Tests the MPLAB extension of the device model (xPIC, xAC and xPICFactory) and the xShowPIC
 * command. For the whole class, the packslib.packsfolder property points at the stubs/packs folder
 * and is restored afterwards, so devices are looked up in those packs. pic32 instead builds a
 * 32-bit device directly from a test file, and run captures what xShowPIC prints for one device.
 */
package com.microchip.mplab.crownkingx;

import static org.junit.Assert.*;

import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;
import com.microchip.crownking.edc.PIC;
import com.microchip.crownking.mplabinfo.FamilyDefinitions.Family;
import com.microchip.crownking.mplabinfo.FamilyDefinitions.SubFamily;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The MPLAB extension on the stand-in packs (stubs/packs) and on a 32-bit device of its own. */
public class xShowPICTest {

	static final String PACKS = "packslib.packsfolder";
	/**
	 * Holds the value the property had before the class ran, or null if it was unset, so
	 * restorePacks knows whether to clear it or reset it.
	 */
	static String saved;

	@BeforeClass
	public static void usePacks() {
		saved = System.getProperty(PACKS);
		System.setProperty(PACKS, "stubs/packs");
	}

	@AfterClass
	public static void restorePacks() {
		if (saved == null)
			System.clearProperty(PACKS);
		else
			System.setProperty(PACKS, saved);
	}

	static String run(String device) {
		// Both the System and the Stream streams are swapped because output may go through either.
		// Only standard output is kept; error output goes to a sink that is never read. The
		// finally block restores all four streams even if main throws.
		PrintStream out = System.out, err = System.err, streamOut = Stream.out, streamErr = Stream.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true), sink = new PrintStream(new ByteArrayOutputStream());
		System.setOut(ps);
		System.setErr(sink);
		Stream.out = ps;
		Stream.err = sink;
		try {
			xShowPIC.main(new String[] {device});
		} finally {
			System.setOut(out);
			System.setErr(err);
			Stream.out = streamOut;
			Stream.err = streamErr;
		}
		return buf.toString();
	}

	/** The test's own 32-bit device; it is in no pack, so DeviceSupport is not asked for its family. */
	static xPIC pic32(String name) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets the edc-prefixed attributes be read and set by namespace.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new File("src/test/resources/crownkingx/PIC32MZ9999.PIC"));
		// Writes the device name into the root's edc:name attribute, so one file serves as both
		// PIC32MZ9999 and PIC32MX9999.
		doc.getDocumentElement().setAttributeNS("http://crownking/edc", "edc:name", name);
		return new xPIC(doc) {
			@Override
			protected void initFamily() {}
		};
	}

	@Test
	public void showsADeviceWithTheMplabExtension() {
		String out = run("PIC16F19999");
		assertTrue(out.contains("Device name: PIC16F19999\n"));
		// Ranges print half-open as [start, end), so the file registers run from 0x0 up to but not
		// including 0x100.
		assertTrue(out.contains("File Registers (MPLAB Extension):\n  [0x0, 0x100)\n"));
		assertTrue(out.contains("Inst Regions (MPLAB Extension):\ncode @ [0x0, 0x2000)\nSFR memory map:\n"));
		assertTrue(out.contains("  0x19 : OSCCON\n"));
	}

	@Test
	public void unknownDevice() {
		// An unknown device produces only this one line on standard output.
		assertEquals("Can't find device: PIC16F00001\n", run("PIC16F00001"));
	}

	@Test
	public void familyAndSubfamilyFromDeviceSupport() throws Exception {
		xPIC mid = new xPIC("PIC16F19999");
		assertEquals(Family.Midrange, mid.getFamily());
		assertEquals(SubFamily.MidrangeEnh, mid.getSubFamily());
		xPIC ds = new xPIC("dsPIC33FJ99GP999");
		assertEquals(Family.DSPIC33, ds.getFamily());
		assertEquals(SubFamily.DSPIC33, ds.getSubFamily());
	}

	@Test
	public void factoryHandsOutSharedXPICs() throws Exception {
		// Each get is matched by one release. While the device is held, get returns the same
		// object; once both gets are released, the next get builds a new one.
		xPICFactory factory = xPICFactory.getInstance();
		PIC pic = factory.get("PIC16F19999");
		assertTrue(pic instanceof xPIC);
		assertSame(pic, factory.get("PIC16F19999"));
		factory.release(pic);
		factory.release(pic);
		PIC again = factory.get("PIC16F19999");
		assertNotSame(pic, again);
		factory.release(again);

		// Asking with an AC name and a device name gives an xPIC whose AC is an xAC.
		PIC emulated = factory.get("AC999999", "PIC16F19999");
		assertTrue(emulated instanceof xPIC);
		assertTrue(emulated.getAC() instanceof xAC);
		factory.release(emulated);
	}

	@Test
	public void instRangeOfA32BitDeviceIsItsCodeRange() throws Exception {
		xPIC pic = pic32("PIC32MZ9999");
		// Although the device has two instruction regions, getInstRange is its code range alone:
		// 0x1d000000 up to 0x1d004000, which is 16 KiB.
		assertEquals(2, pic.getInstRegions().size());
		Pair<Long, Long> range = pic.getInstRange();
		assertEquals(0x1d000000L, (long) range.first);
		assertEquals(0x1d004000L, (long) range.second);
	}

	@Test
	public void firmwareAddressesProjectOnlySFRs() throws Exception {
		xPIC pic = pic32("PIC32MZ9999");
		// On PIC32MZ9999 the SFR address 0x1f800010 maps to 0xbf800010, while the code address
		// 0x1d000010 stays unchanged. PIC32MX9999 leaves the SFR address unchanged too.
		assertEquals(0xbf800010L, pic.toFirmwareConsumableAddr(0x1f800010L));
		assertEquals(0x1d000010L, pic.toFirmwareConsumableAddr(0x1d000010L));
		assertEquals(0x1f800010L, pic32("PIC32MX9999").toFirmwareConsumableAddr(0x1f800010L));
		assertEquals(0x19L, new xPIC("PIC16F19999").toFirmwareConsumableAddr(0x19L)); // no projection table
	}
}
