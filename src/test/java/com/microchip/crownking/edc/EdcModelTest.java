/*
 * Tests of the EDC device model built from the EDCTEST.PIC test file: register maps, module import
 * and flattening, DCR init values, SelectSFR visibility, unused banks and mirrors, PICFactory user
 * counts, document location and mask/value printing. load builds the model from the unchanged
 * file; loadEdited changes one element of the DOM before building, so a test can vary a single
 * attribute. Tests that use the factory point packslib.packsfolder at stubs/packs and restore the
 * earlier value in finally.
 */
package com.microchip.crownking.edc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Pair;
import com.microchip.crownking.ThreeTuple;

public class EdcModelTest {

	// EDCTEST.PIC imports EDCTEST.Module, found on the class path under /content/edc/Module/
	private static PIC load() throws Exception {
		// A new PIC on each call, so no test sees a model another test has read.
		return new PIC(DocumentIndex.openDoc("src/test/resources/edc/EDCTEST.PIC"));
	}

	private static String names(Map<Long, Node> map) {
		// Formats each entry as hex key=name, separated by spaces; the expected strings list keys
		// in ascending order, so they depend on the map's iteration order.
		StringBuilder sb = new StringBuilder();
		// %x prints lowercase hex without 0x, so 0x103 gives "103"; every node is read as a
		// Register, NMMRs included.
		for (Map.Entry<Long, Node> e : map.entrySet())
			sb.append(String.format("%x=%s ", e.getKey(), new Register(e.getValue()).getName()));
		return sb.toString().trim();
	}

	@Test
	public void registerMapPlacesRegistersAfterGapsJoinsAndModuleImport() throws Exception {
		PIC pic = load();
		RegisterMap map = pic.getRegisterMap();
		// The SFRs keyed by address, from 0 up to 0x104.
		assertEquals("0=INDF 1=STATUS 2=TMR1L 3=TMR1H 9=PORTA 102=TRISA 103=CCP1CON 104=CCPR1", names(map.getAddrOntoSFR()));
		// TMR1L and TMR1H at 2 and 3 appear once more as the joined TMR1, keyed by the lower
		// address.
		assertEquals("2=TMR1", names(map.getAddrOntoJoinedSFR()));
		// Core NMMRs are keyed by ID, not by address.
		assertEquals("5=WREG 7=OPTION", names(map.getIDOntoCoreNMMR()));
		// The bounds (5, 11) reach past the core IDs 5 and 7 up to the shadow SFR IDs 10 and 11
		// used in the SelectSFR test.
		assertEquals(new Pair<>(5L, 11L), map.getNMMRIDBounds());
	}

	@Test
	public void flattenResolvesMacrosAndExcludesBits() throws Exception {
		PIC pic = load();
		// The imported module is recorded as a dependency under its full name.
		assertEquals(Arrays.asList("EDCTEST.Module"), pic.getModuleDeps());
		Register ccp = new Register(pic.getRegisterMap().getAddrOntoSFR().get(0x103L));
		assertEquals(0x0fL, ccp.getImpl());
		// DC1B (bits 4-5) lies outside the reduced impl and becomes an AdjustPoint
		assertEquals("0=CCP1M", names(ccp.getPlaceOntoField()));
		// No Module_ref element is left in region sfr1 once the import has been resolved.
		assertNull(pic.first(pic.getMainPartition().getIDOntoRegion().get("sfr1"), "Module_ref"));
	}

	@Test
	public void dcrInitFillsUnimplementedBitsOfA14BitWordAndSingleOptions() throws Exception {
		// Worked out: 0x3fff & ~0xff0 = 0x300f, and clearing bit 2 (0x4) gives 0x300b.
		DCR dcr = new DCR(load().getRegisterMap().getAddrOntoDCR().get(0x8007L));
		// default 0, impl 0xff0: unimplemented bits are 1 within 14 bits (0x300f); WDTE's only option clears bit 2
		assertEquals(Long.valueOf(0x300bL), dcr.getInit());
	}

	@Test
	public void selectSFRWhenGivesVisibilityAndItsSiblingTheInverse() throws Exception {
		Map<Long, Node> shadows = load().getRegisterMap().getIDOntoShadowSFR();
		// Each SelectSFR is the parent node of its shadow register; IDs 10 and 11 are the two
		// siblings.
		SelectSFR first = new SelectSFR(shadows.get(10L).getParentNode());
		SelectSFR second = new SelectSFR(shadows.get(11L).getParentNode());
		assertEquals("($0x4 & 0x80) == 0x80", first.getWhen());
		// Only the first carries a when string; the sibling has none and takes the inverse
		// condition.
		assertNull(second.getWhen());
		ThreeTuple<Long, Long, Long> seen = second.getRegister().getVisibilityTuple();
		// The sibling's tuple follows the first's when string: address 0x4 and mask 0x80, but
		// value 0 instead of 0x80.
		assertEquals(Arrays.asList(4L, 0x80L, 0L), Arrays.asList(seen.first, seen.second, seen.third));
		// isVisible takes the controlling register's value: 0x80 sets the masked bit and shows the
		// first, 0x7f clears it and shows the sibling.
		assertTrue(first.getRegister().isVisible(0x80L));
		assertFalse(first.getRegister().isVisible(0x7fL));
		assertTrue(second.getRegister().isVisible(0x7fL));
	}

	@Test(expected = RuntimeException.class)
	public void malformedFieldSemanticWhenIsRejected() {
		// This string must be rejected with a RuntimeException rather than parsed into a
		// condition.
		edcDendron.parseWhen2("FOSC == 1");
	}

	@Test
	public void unusedBanksRangesAndMirrors() throws Exception {
		PIC pic = load();
		MemoryPartition main = pic.getMainPartition();
		// Unused banks are half-open [start, end) pairs; list equality works because Pair compares
		// by value.
		assertEquals(Arrays.asList(new Pair<>(0x200L, 0x300L), new Pair<>(0x300L, 0x400L)), main.getUnusedBanks());
		assertTrue(main.getUnusedRanges().contains(new Pair<>(0x80L, 0x100L)));  // no sector
		assertTrue(main.getUnusedRanges().contains(new Pair<>(0x5L, 0x9L)));     // AdjustPoint
		// The mirror prints as half-open hex ranges [0x0, 0x2) and [0x100, 0x102), so address
		// 0x100 repeats the entity at 0, which is INDF.
		assertEquals("[[0x0, 0x2), [0x100, 0x102)]", pic.getMirrors().toString());
		assertEquals("INDF", new Register(pic.getRegisterMap().getAddrOntoEntities().get(0x100L).get(0)).getName());
	}

	@Test
	public void picFactorySharesCountedModelsUntilReleased() throws Exception {
		// Saved first so the finally block can restore, or clear, the packs folder.
		String saved = System.getProperty(ShowPICTest.PACKS);
		ShowPICTest.setPacks("stubs/packs");
		try {
			PICFactory factory = PICFactory.getInstance();
			// By name alone the factory gives the model of the newest pack version.
			PIC pic = factory.get("PIC16F19999");
			PIC older = factory.get("PIC16F19999", "Stub_DFP", "Microchip", "1.0.0");
			assertEquals("1.0.0", older.getPackVersion());
			// OSCCON at 0x19 is missing from 1.0.0 but present in the newest model, so the two
			// calls returned different models.
			assertNull(older.getRegisterMap().getAddrOntoSFR().get(0x19L)); // OSCCON came with 1.1.0
			assertNotNull(pic.getRegisterMap().getAddrOntoSFR().get(0x19L));
			// A null first argument and a lowercase name still give the same object, so the lookup
			// ignores case.
			assertSame(pic, factory.get(null, "pic16f19999"));
			factory.release(pic); // one user left
			// User count: the first two gets make 2, the release above leaves 1, this get makes 2,
			// and the two releases below bring it to 0.
			assertSame(pic, factory.get("PIC16F19999"));
			factory.release(pic);
			factory.release(pic);
			// a versioned model is released under its pack's key
			factory.release(older);
			// The versioned model had one user, so its release dropped it and this get has to
			// build a new object.
			PIC reloaded = factory.get("PIC16F19999", "Stub_DFP", "Microchip", "1.0.0");
			assertNotSame(older, reloaded);
			factory.release(reloaded);
		} finally {
			ShowPICTest.setPacks(saved);
		}
	}

	// EDCTEST.PIC with one element edited: the n-th edc:name element gets attribute attr = value (null: loses its children)
	private static PIC loadEdited(String name, int n, String attr, String value) throws Exception {
		Document doc = DocumentIndex.openDoc("src/test/resources/edc/EDCTEST.PIC");
		// item(n) counts from zero in document order; with fewer matches it returns null and the
		// next call on e throws NullPointerException.
		Element e = (Element) doc.getElementsByTagNameNS("http://crownking/edc", name).item(n);
		// A null value empties the element instead of setting an attribute.
		if (value == null)
			while (e.hasChildNodes()) e.removeChild(e.getFirstChild());
		else
			e.setAttributeNS("http://crownking/edc", "edc:" + attr, value);
		return new PIC(doc);
	}

	/**
	 * The timeout makes the test fail instead of hanging if the load never finishes.
	 */
	@Test(timeout = 10000)
	public void selectSFRWithoutRegisterIsPassedOver() throws Exception {
		// The second SelectSFR (index 1) loses its children; the model must still load and place
		// INDF at 0.
		PIC pic = loadEdited("SelectSFR", 1, null, null);
		assertEquals("INDF", new Register(pic.getRegisterMap().getAddrOntoSFR().get(0L)).getName());
	}

	@Test
	public void mirrorWithShadowOffsetPlacesEntitiesInItsRange() throws Exception {
		// A shadow offset of 1 moves the mirror's source range from [0x0, 0x2) to [0x1, 0x3), so
		// 0x100 now repeats STATUS at 1 instead of INDF at 0.
		PIC pic = loadEdited("Mirror", 0, "shadowoffset", "0x1");
		assertEquals("[[0x1, 0x3), [0x100, 0x102)]", pic.getMirrors().toString());
		assertEquals("STATUS", new Register(pic.getRegisterMap().getAddrOntoEntities().get(0x100L).get(0)).getName());
	}

	@Test
	public void partlyExcludedFieldAboveBitZeroKeepsItsImplementedBits() throws Exception {
		// impl 0x1f covers bits 0 to 4, so of DC1B's bits 4 and 5 only bit 4 stays implemented.
		PIC pic = loadEdited("ModuleExclude", 0, "impl", "0x1f");
		Register ccp = new Register(pic.getRegisterMap().getAddrOntoSFR().get(0x103L));
		// DC1B (bits 4-5) keeps bit 4, its own bit 0
		assertEquals(Long.valueOf(0x1L), new Field(ccp.getPlaceOntoField().get(4L)).getMask());
	}

	@Test
	public void picFactoryCountStaysRightWhenGetAndReleaseRun() throws Exception {
		String saved = System.getProperty(ShowPICTest.PACKS);
		ShowPICTest.setPacks("stubs/packs");
		try {
			PICFactory factory = PICFactory.getInstance();
			// Many iterations, so the gets here and the releases in the other thread overlap in
			// time.
			final int n = 200000;
			PIC pic = factory.get("PIC16F19999");
			for (int i = 0; i < n; i++)
				factory.get("PIC16F19999");
			// The cache maps the lowercase name to a pair whose first value is the user count,
			// here 1 + n.
			int before = factory.getCache().get("pic16f19999").first;
			// Releases n users while the main thread adds n, so the count ends where it began only
			// if get and release each update it atomically.
			Thread releaser = new Thread(() -> { for (int i = 0; i < n; i++) factory.release(pic); });
			releaser.start();
			for (int i = 0; i < n; i++)
				factory.get("PIC16F19999");
			releaser.join();
			assertEquals(before, (int) factory.getCache().get("pic16f19999").first);
			// Gives back every remaining user so the model does not stay cached for later tests.
			for (int i = 0; i < before; i++)
				factory.release(pic);
		} finally {
			ShowPICTest.setPacks(saved);
		}
	}

	@Test
	public void acWithNoMatchingTargetIsAnAnomaly() throws Exception {
		String saved = System.getProperty(ShowPICTest.PACKS);
		// With no packs folder set, only the opened document itself is available.
		ShowPICTest.setPacks(null);
		try {
			// built from its document, the AC has no PIC name to match its targets with
			AC ac = new AC(DocumentIndex.openDoc("stubs/packs/Microchip/Stub_DFP/1.1.0/edc/AC999999.AC"));
			try {
				ac.getPIC();
				fail("no target matches");
			} catch (Anomaly expected) {
			}
			try {
				ac.getPIC("Stub_DFP", "Microchip", "1.1.0");
				fail("no target matches");
			} catch (Anomaly expected) {
			}
		} finally {
			ShowPICTest.setPacks(saved);
		}
	}

	@Test
	public void locatorFindsModulePinListAndInstructionSetByTheirKeys() throws Exception {
		// imports name a module or pin list with its extension; an instruction set is named without it
		InputStream in = new edcDocumentLocator("EDCTEST.Module", "edc:Module").searchDirForModule("src/test/resources/content/edc/Module");
		// The module file is found by searching the directory that was passed in.
		assertNotNull(in);
		in.close();
		File dir = Files.createTempDirectory("edc").toFile();
		File pins = new File(dir, "EDCTEST.PinList");
		// An empty file is enough, since the search finds it by its file name.
		pins.createNewFile();
		in = new edcDocumentLocator("EDCTEST.PinList", "edc:PinList").searchDirForPinList(dir.getPath());
		assertNotNull(in);
		in.close();
		// The file goes first because File.delete does not remove a folder that still has entries.
		pins.delete();
		dir.delete();
		in = new edcDocumentLocator("EDCTEST", "edc:InstructionSet").locateDoc();
		// With no directory given, locateDoc still finds the instruction set.
		assertNotNull(in);
		in.close();
	}

	@Test
	public void fieldsOfAModeSharedByPeripheralsBelongToEach() throws Exception {
		// memberofperipheral on the mode lists two peripherals separated by a space; the field
		// itself names none.
		String xml = "<edc:SFRDef xmlns:edc='http://crownking/edc' xmlns:ltx='http://crownking/ltx' edc:cname='CTL' edc:nzwidth='8'>"
				+ "<edc:SFRModeList><edc:SFRMode edc:id='DS.0' ltx:memberofperipheral='UART1 SPI1'>"
				+ "<edc:SFRFieldDef edc:cname='ON' edc:nzwidth='1'/></edc:SFRMode></edc:SFRModeList></edc:SFRDef>";
		Register reg = new Register(DocumentIndex.openDoc(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
		// The single field ON counts once for each listed peripheral.
		assertEquals(1, reg.getBitfieldsWithPeripheralID("UART1").size());
		assertEquals(1, reg.getBitfieldsWithPeripheralID("SPI1").size());
	}

	@Test(timeout = 10000)
	public void maskAndValueWithTheTopBitSetArePrinted() {
		// Bits print from the top: bit 63 is in the mask and set, giving "1"; bits 62 down to 1
		// are outside the mask, giving 62 "X"s; bit 0 is in the mask but clear, giving "0".
		assertEquals("1" + "X".repeat(62) + "0", edcDendron.mv2str(0x8000000000000001L, 0x8000000000000000L));
	}
}
