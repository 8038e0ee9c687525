/*
 * JUnit tests of core helpers: typed attribute reads through Dendron and FDOM on an XML test file,
 * paragraph filling, verbosity filtering in Stream, session log capture, recursive copy and delete
 * with a cancel token, and how a packs folder path is derived from a lib path. Tests that swap
 * global state, Stream.out and the verbosity system property, put it back in finally blocks so
 * later tests see the defaults.
 */
package com.microchip.crownking;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.microchip.crownking.io.FileUtils;
import com.microchip.crownking.io.OperationToken;
import com.microchip.crownking.packs.PackUtils;

public class CoreTest {

	@Test
	public void typedReadsThroughDendronAndFDOM() throws Exception {
		Document doc = DocumentIndex.openDoc("src/test/resources/core/dendron.xml");
		Dendron d = new Dendron("urn:t", "t");
		Node item = d.walk(doc, "/root/item");
		assertNotNull(item);
		// The expected long is negative as a signed value (every bit set except the low four), so
		// the read must keep a value whose top bit is set.
		assertEquals(Long.valueOf(0xFFFFFFFFFFFFFFF0L), d.getAsLong(item, "big"));
		assertEquals(Integer.valueOf(42), d.getAsInteger(item, "n"));
		// getAsLongElse returns the given fallback when the attribute is absent instead of
		// throwing.
		assertEquals(Long.valueOf(7), d.getAsLongElse(item, "missing", 7L));
		// A path with no matching element gives null, not an exception.
		assertNull(d.walk(doc, "/root/other"));
		assertEquals(0xFFFFFFFFFFFFFFF0L, (long) FDOM.get2(item, "big", FDOM.STRING2LONG));
		assertTrue(FDOM.get2(item, "on", FDOM.STRING2BOOLEAN));
		try {
			// Without a converter, a missing attribute must raise MissingAttributeException.
			FDOM.get2(item, "missing");
			fail();
		} catch (FDOM.MissingAttributeException x) {
		}
		try {
			// An attribute that is present but not convertible by STRING2LONG must raise
			// AttributeValueException, a separate type from the missing case.
			FDOM.get2(item, "id", FDOM.STRING2LONG);
			fail();
		} catch (FDOM.AttributeValueException x) {
		}
		// new String gives an equal but distinct namespace URI, so walk and first must compare
		// namespaces by content, not by reference.
		Dendron byValue = new Dendron(new String("urn:t"), "t");
		assertNotNull(byValue.walk(doc, "/root/item"));
		assertNotNull(byValue.first(doc.getDocumentElement()));
		assertNull(d.walk(DocumentIndex.openDoc("src/test/resources/xml/plain.xml"), "/list"));
	}

	@Test
	public void paragraphsAreBrokenAndFilled() {
		// With width 16 and indent 2, every output line starts with two spaces, single line breaks
		// are joined into the paragraph with two spaces after "three.", the line breaks where the
		// double space stood, and the two blank lines before "six" shrink to one.
		String text = Paragraph.breakAndFillText("One two  three.\nFour five\n\n\nsix", 16, 2);
		assertEquals("  One two\n  three.  Four\n  five\n\n  six\n", text);
	}

	@Test
	public void streamHonoursLaterVerbosityChange() {
		PrintStream saved = Stream.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Stream.out = new PrintStream(buf, true);
		try {
			// Cleared first so "a" is printed under the default level.
			System.clearProperty("crownking.stream.verbosity");
			Stream.println(0, "a");
			// The property changes between calls, so Stream must read it on each println: "b" at
			// level 0 is dropped under quiet and "c" at level 1 is kept under verbose.
			System.setProperty("crownking.stream.verbosity", "quiet");
			Stream.println(0, "b");
			System.setProperty("crownking.stream.verbosity", "verbose");
			Stream.println(1, "c");
		} finally {
			System.clearProperty("crownking.stream.verbosity");
			Stream.out = saved;
		}
		// Carriage returns are removed so the check also holds with Windows line separators.
		assertEquals("a\nc\n", buf.toString().replace("\r", ""));
	}

	@Test
	public void sessionLogsAreCaptured() {
		PackageLogging logging = PackageLoggingImpl.getNewInstance();
		Logger logger = logging.getLoggerWithLogsSessionEnabled();
		// A one-element array so the lambda can count calls.
		final int[] published = { 0 };
		logging.addSessionHandlerListener(() -> published[0]++);
		logger.warning("captured {0}");
		// No parameters are passed, so {0} stays unformatted; the captured line holds the level
		// name, a space, then the message.
		assertTrue(logging.getSessionLogs().contains("WARNING captured {0}"));
		// One warning gives exactly one listener call.
		assertEquals(1, published[0]);
		try {
			// A new instance on which getLoggerWithLogsSessionEnabled was never called must reject
			// adding a listener.
			PackageLoggingImpl.getNewInstance().addSessionHandlerListener(() -> { });
			fail();
		} catch (RuntimeException x) {
		}
	}

	@Test
	public void filesAreCopiedDeletedAndCancelled() throws Exception {
		File src = FileUtils.createTempFolder("crownking-core-src").toFile();
		Files.write(new File(src, "a.txt").toPath(), "x".getBytes());
		new File(src, "sub").mkdir();
		Files.write(new File(src, "sub/b.txt").toPath(), "y".getBytes());
		// A sibling of the source folder, removed first in case an earlier run left it behind.
		File dst = new File(src.getParentFile(), "crownking-core-dst");
		if (dst.exists())
			FileUtils.recursiveDelete(dst);
		FileUtils.recursiveCopy(src, dst);
		assertEquals("y", new String(Files.readAllBytes(new File(dst, "sub/b.txt").toPath())));
		FileUtils.recursiveDelete(dst);
		assertFalse(dst.exists());
		OperationToken token = new OperationToken();
		// A token already set makes the copy throw OperationException.
		token.set();
		try {
			FileUtils.recursiveCopy(src, dst, token);
			fail();
		} catch (OperationToken.OperationException x) {
		}
		// The cancelled copy leaves the destination created but empty, so it is deleted like any
		// other folder.
		assertEquals(0, dst.list().length);
		FileUtils.recursiveDelete(dst);
		FileUtils.recursiveDelete(src);
		try {
			// Deleting a folder that no longer exists must throw.
			FileUtils.recursiveDelete(src);
			fail();
		} catch (RuntimeException x) {
		}
	}

	@Test
	public void packsFolderIsDerived() {
		// In both cases the last two path elements are replaced by packs, whatever those two
		// elements are named.
		assertEquals("/opt/microchip/mplabx/v6/packs", PackUtils.derivePacksFolderPath("/opt/microchip/mplabx/v6/mplab_platform/lib", "/"));
		assertEquals("/opt/microchip/packs", PackUtils.derivePacksFolderPath("/opt/microchip/tools/lib", "/"));
		// With separator \ the leading / before the drive letter is dropped and the separators are
		// converted, giving C:\packs.
		assertEquals("C:\\packs", PackUtils.derivePacksFolderPath("/C:/tools/lib", "\\"));
	}
}
