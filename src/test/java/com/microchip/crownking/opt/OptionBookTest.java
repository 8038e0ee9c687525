/*
 * Exercises option books built from a test option-language file: assigning options and emitting
 * them by version and group, store and load round trips, context properties that hide or gray
 * options, localized names, support-history merging, DOS path emission, and version intervals.
 * Each call to the book helper reads the file again, so books do not share assignments. Emissions
 * are lists of pairs of option name and emitted text.
 */
package com.microchip.crownking.opt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Pair;

public class OptionBookTest {

	private static OptionLanguage book(Properties context, Locale locale) throws Exception {
		// The locale may be null, as the default-language tests pass it.
		return new OptionLanguage("src/test/resources/opt/book.optionLanguage.xml", locale, context, null);
	}

	@Test
	public void emitsForVersionAndGroupThenStoreLoadGivesSameEmission() throws Exception {
		OptionLanguage book = book(new Properties(), null);
		book.assignOption("debug", true);
		book.assignOption("opt", "s");
		book.findOption("warn").assign(3);
		book.assignOption("lto", true);
		book.assignOption("out", "a.out");
		book.assignOption("lib", "c");
		// At 2.0 all six assigned options emit, and lib's single value c comes out as -lm -lc.
		assertEquals("[(debug, -g), (opt, -Os), (warn, -W3), (lto, -flto), (out, -oa.out), (lib, -lm -lc)]",
				book.emit("2.0").toString());
		// lto is supported from 1.5 on, the selection 's' from 2.0 on
		assertEquals("[(debug, -g), (warn, -W3)]", book.emitGroup("compile", "1.0").toString());
		assertEquals("[(out, -oa.out), (lib, -lm -lc)]", book.emitGroup("link").toString());

		OptionLanguage other = book(new Properties(), null);
		// store gives the assignments in a form load accepts, and equal emission at 2.0 shows
		// nothing was lost on the way.
		other.load(book.store());
		assertEquals(book.emit("2.0"), other.emit("2.0"));
	}

	@Test
	public void contextPropertiesHideAndGray() throws Exception {
		Properties context = new Properties();
		context.setProperty("simple", "true");
		context.setProperty("locked", "1");
		OptionLanguage book = book(context, null);
		// With these context values, category 1 and out are hidden and fast is grayed; with an
		// empty context, none of these hold.
		assertTrue(book.getOptionCategories().get(1).isHidden());
		assertTrue(book.findOption("out").isHidden());
		assertTrue(book.findOption("fast").isGrayed());

		OptionLanguage plain = book(new Properties(), null);
		assertFalse(plain.getOptionCategories().get(1).isHidden());
		assertFalse(plain.findOption("fast").isGrayed());
	}

	@Test
	public void localizedDescriptionRenames() throws Exception {
		// Under the French locale, the book, category, option and enum selection names and the
		// descriptions all come from the localized text.
		OptionLanguage book = book(new Properties(), Locale.FRENCH);
		assertEquals("Compilateur", book.getName());
		assertEquals("Code objet", book.getOptionCategories().get(0).getName());
		assertEquals("Mise au point", book.findOption("debug").getName());
		assertEquals("Ajoute les infos de mise au point.", book.findOption("debug").getDesc());
		assertEquals("Aucune", ((EnumOption) book.findOption("map")).getSelections().get(0).getName());
	}

	@Test
	public void spawnedBookKeepsItsGrammarForSupportHistory() throws Exception {
		OptionBook factory = new OptionBook();
		factory.setOptionGrammar(new OptionGrammar(getClass().getClassLoader(),
				DocumentIndex.openDoc(new File("src/test/resources/opt/book.optionLanguage.xml")), null));
		OptionBook book = factory.createOptionBook(new Properties());
		// The book made by the factory still holds the grammar, so merging an empty support
		// history completes; the test passes when nothing throws.
		book.mergeSupportHistory(new ByteArrayInputStream(
				"<opt:optionLanguageSupportHistory xmlns:opt=\"http://crownking/opt\"/>".getBytes("UTF-8")));
	}

	@Test
	public void dosPathEmitsItsSlashBeforeASpace() {
		// With "dos" the slashes become backslashes and the value is quoted because it holds
		// spaces, including the slash just before " notes.txt".
		StringOption out = new StringOption("out", "Out", "", "", "", "-o", true, false, "dos", false, null);
		out.assign("C:/My Files/ notes.txt");
		assertEquals("-o\"C:\\My Files\\ notes.txt\"", out.emit());
	}

	@Test
	public void intervalOfVersionInsideAFirstRangeWithNoLowerBound() {
		// The first range has no lower bound and the second no upper bound. 1.0 falls in the first
		// range, shown as [..., 1.5), and 1.7 falls in the gap between them, shown as [1.5, 2.0).
		List<Pair<Version, Version>> history = Arrays.asList(
				new Pair<Version, Version>(null, new Version("1.5")), new Pair<Version, Version>(new Version("2.0"), null));
		assertEquals("[..., 1.5)", Version.formatVersionRange(new Version("1.0").getInterval(history)));
		assertEquals("[1.5, 2.0)", Version.formatVersionRange(new Version("1.7").getInterval(history)));
	}
}
