/*
 * Runs the ShowPIC command line in-process and checks its printed text. run redirects System.out,
 * System.err, Stream.out and Stream.err to buffers, sets packslib.packsfolder, calls ShowPIC.main,
 * then restores all of them in finally; only standard output is captured, and error output goes to
 * a buffer that is never read. PACKS and setPacks are also used by EdcModelTest to switch the
 * packs folder.
 */
package com.microchip.crownking.edc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.microchip.crownking.Stream;

public class ShowPICTest {

	/**
	 * Also used by EdcModelTest to point the factory at a packs folder.
	 */
	static final String PACKS = "packslib.packsfolder";
	static final String FILE = "src/test/resources/edc/EDCTEST.PIC";

	/** Runs ShowPIC.main with the packs folder set to packs (null: unset) and returns what it printed. */
	static String run(String packs, String... args) throws Exception {
		// The four streams and the property are saved before anything changes, so the finally
		// block can put each back even when main throws.
		PrintStream out = System.out, err = System.err, streamOut = Stream.out, streamErr = Stream.err;
		String saved = System.getProperty(PACKS);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush, so everything printed is already in buf when it is read.
		PrintStream ps = new PrintStream(buf, true);
		// Error output goes to a buffer that is never read, keeping it out of the checked text.
		PrintStream sink = new PrintStream(new ByteArrayOutputStream());
		System.setOut(ps);
		System.setErr(sink);
		// Stream output and System.out share one buffer, so their lines stay in print order.
		Stream.out = ps;
		Stream.err = sink;
		setPacks(packs);
		try {
			ShowPIC.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
			Stream.out = streamOut;
			Stream.err = streamErr;
			setPacks(saved);
		}
		return buf.toString();
	}

	static void setPacks(String packs) {
		// null clears the property, since System.setProperty rejects a null value.
		if (packs == null)
			System.clearProperty(PACKS);
		else
			System.setProperty(PACKS, packs);
	}

	@Test
	public void describesADeviceFile() throws Exception {
		// No packs folder: the argument is a file path that is read directly.
		String out = run(null, FILE);
		assertTrue(out.contains("Device name: EDCTEST"));
		assertTrue(out.contains("Instruction set: cpu_mid_v10"));
		// An SFR line is two spaces, the hex address, " : " and the name.
		assertTrue(out.contains("  0x103 : CCP1CON\n"));
		// A DCR line adds the init value, the same 0x300b that EdcModelTest works out.
		assertTrue(out.contains("  0x8007 : CONFIG1 : 0x300b\n"));
		assertTrue(out.contains("nmmr @ [5, 7] # These are nmmrids"));
		// Field lines appear only with --show-fields.
		assertFalse(out.contains("<1:0> : FOSC"));
	}

	@Test
	public void switchesChangeWhatIsShown() throws Exception {
		// Four switches at once: fields and options on, SFR map off, mirrors on.
		String out = run(null, "--show-fields", "--show-options", "--hide-sfrs", "--show-mirrors", FILE);
		// A field line gives the bit range, name and description; each option follows on its own
		// line with its bit pattern, name and description.
		assertTrue(out.contains("<1:0> : FOSC : Oscillator, 100% sure\n      00 : INTOSC : Internal\n      10 : HS : High speed\n"));
		assertTrue(out.contains("Mirrors:\n  [0x0, 0x2), [0x100, 0x102)\n"));
		// --hide-sfrs removes the SFR memory map section.
		assertFalse(out.contains("\nSFR memory map:"));
		// a % in a field description of a register mode is printed as it is
		assertTrue(run(null, "--show-fields", FILE).contains("<6:5> : RP : Bank 50%\n"));
	}

	@Test
	public void unknownOptionGivesUsageAndHelpGivesDetails() throws Exception {
		// An unknown switch prints the usage summary and stops before describing the device.
		String out = run(null, "--show-everything", FILE);
		assertTrue(out.contains("Usage Summary for 'showpic'"));
		assertTrue(out.contains("--show-fields"));
		assertFalse(out.contains("Device name"));
		// --help on its own gives the detailed help.
		assertTrue(run(null, "--help").contains("Detailed Help for 'showpic'"));
	}

	@Test
	public void describesNamesPairsAndACsFromThePacksFolder() throws Exception {
		// Three arguments: a device name, a pair joined by ':', and the other name alone; the
		// output is split at each run of 70 '=' characters ending a line.
		String[] parts = run("stubs/packs", "--hide-regions", "PIC16F19999", "AC999999:PIC16F19999", "AC999999").split("={70}\n");
		assertEquals(3, parts.length);
		assertTrue(parts[0].contains("Device name: PIC16F19999"));
		assertTrue(parts[0].contains("  0x19 : OSCCON\n")); // from the newest pack version
		assertTrue(parts[1].contains("Device name: PIC16F19999"));
		// The pair form describes the device first, then prints the section that starts with the
		// line checked here.
		assertTrue(parts[1].contains("This is an AC.\nProgramming:\n"));
		assertTrue(parts[1].endsWith("32\n2500\n0\n0\n0.0\n"));      // the AC's programming rows and wait
		assertTrue(parts[2].startsWith("This is an AC."));
		// The name alone gives only that section, with no device description.
		assertFalse(parts[2].contains("Device name"));
	}

	@Test
	public void unknownDeviceOrACIsReportedNotFound() throws Exception {
		// Each unknown name, the pair form included, is reported with the argument exactly as
		// given.
		assertTrue(run("stubs/packs", "PIC99NOSUCH").contains("Cannot find product: PIC99NOSUCH"));
		assertTrue(run("stubs/packs", "AC99NOSUCH").contains("Cannot find product: AC99NOSUCH"));
		assertTrue(run("stubs/packs", "AC99NOSUCH:PIC16F19999").contains("Cannot find product: AC99NOSUCH:PIC16F19999"));
	}
}
