/*
 * Checks that an OptionLanguage built from a test grammar turns argument arrays into properties,
 * file names and unmatched options, gives them back through emit, and builds usage and help text.
 * It also checks that PropertyConverter falls back on absent or non-numeric values. Every test
 * gets a new language from parse, so no parse state carries from one test to the next.
 */
package com.microchip.crownking.opt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

import com.microchip.crownking.opt.util.PropertyConverter;

public class OptionLanguageTest {

	/**
	 * Reads the grammar file again on each call and then parses args into the new language, so
	 * each result depends only on its own arguments.
	 */
	private static OptionLanguage parse(String... args) throws Exception {
		OptionLanguage lang = new OptionLanguage(
				new FileInputStream("src/test/resources/opt/parse.optionLanguage.xml"), null, null, null, true);
		lang.parse(args);
		return lang;
	}

	@Test
	public void parsesCommandLineToPropertiesFilesAndUnmatchedOptions() throws Exception {
		// -v sets verbose, -n takes the next token 8 as indent, and out=o.xml sets a property by
		// its name. -z matches no option and is kept as unmatched, and the bare names a.xml and
		// b.xml become files in the order given.
		OptionLanguage lang = parse("-v", "-n", "8", "a.xml", "-z", "out=o.xml", "b.xml");
		Properties props = lang.store();
		assertEquals("true", props.getProperty("verbose"));
		assertEquals("8", props.getProperty("indent"));
		assertEquals("o.xml", props.getProperty("out"));
		assertEquals(Arrays.asList("a.xml", "b.xml"), lang.getFiles());
		assertEquals(Arrays.asList("-z"), lang.getUnmatchedOptions());
	}

	@Test
	public void disablePatternAndValueInSameToken() throws Exception {
		// -q comes after -v and sets verbose back to false. -n4 carries its value in the same
		// token, and emit gives that token back paired with the property name.
		OptionLanguage lang = parse("-v", "-n4", "-q");
		assertEquals("false", lang.store().getProperty("verbose"));
		assertEquals("[(indent, -n4)]", lang.emit().toString());
	}

	@Test
	public void valueNotMatchingSecondExprLeavesBothTokensUnmatched() throws Exception {
		// x fails the value pattern of -n, so -n is kept unmatched, x becomes a file, and indent
		// keeps its default of 2.
		OptionLanguage lang = parse("-n", "x");
		assertEquals(Arrays.asList("-n"), lang.getUnmatchedOptions());
		assertEquals(Arrays.asList("x"), lang.getFiles());
		assertEquals("2", lang.store().getProperty("indent"));
	}

	@Test
	public void falseBooleanPropertyIsMatched() throws Exception {
		// verbose=false is matched as a property assignment rather than taken as a file, even
		// though it clears the flag that -v set.
		OptionLanguage lang = parse("-v", "verbose=false");
		assertEquals(Collections.emptyList(), lang.getFiles());
		assertEquals("false", lang.store().getProperty("verbose"));
	}

	@Test
	public void usageSummaryAndDetailedHelp() throws Exception {
		OptionLanguage lang = parse();
		String usage = lang.getUsageSummary();
		assertTrue(usage, usage.startsWith("Usage Summary for 'Test tool'\n\nMain Options:\n\n"));
		// Aliases of one option share a line: four spaces, then the aliases left-aligned in 30
		// columns, then the short description.
		assertTrue(usage, usage.contains(String.format("    %-30s Verbose", "-v|--verbose, -q, verbose")));
		assertTrue(usage, usage.contains(String.format("    %-30s Indent", "-n <indent>")));
		String help = lang.getDetailedHelp();
		assertTrue(help, help.contains("Indents the given files."));
		assertTrue(help, help.contains("\n        Verbose\n\n        Tells what is done."));
	}

	@Test
	public void propertyConverterFallsBackOnAbsentOrNonNumericValues() throws Exception {
		Properties props = parse("-n", "8", "out=o.xml").store();
		// A key that is absent gives null here, not false; getAsIntegerElse returns 8 for indent
		// but the default 2 for out, whose value o.xml is not a number.
		assertNull(PropertyConverter.getAsBoolean(props, "absent"));
		assertEquals(Integer.valueOf(8), new PropertyConverter().getAsIntegerElse(props, "indent", 2));
		assertEquals(Integer.valueOf(2), new PropertyConverter().getAsIntegerElse(props, "out", 2));
	}
}
