/*
 * Runs the xmlindent command's main on copies of test XML files in a temporary folder, then checks
 * the rewritten files and the messages printed. Before each test Stream.out and Stream.err are
 * swapped for in-memory streams, and afterwards the old ones are put back, so each test reads only
 * its own output.
 */
package com.microchip.crownking.xmlindent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Stream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLIndentTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldOut;
    private PrintStream oldErr;

    @Before
    public void capture()
    {
        oldOut = Stream.out;
        oldErr = Stream.err;
        Stream.out = new PrintStream(out, true);
        Stream.err = new PrintStream(err, true);
    }

    @After
    public void restore()
    {
        Stream.out = oldOut;
        Stream.err = oldErr;
    }

    /**
     * Copies a resource into the temporary folder, overwriting any earlier copy, so main rewrites
     * the copy and never the file under src/test/resources.
     */
    private String copy(String name) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        Files.copy(Paths.get("src/test/resources/xml", name), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f.getPath();
    }

    private static String read(String path) throws Exception
    {
        // Decodes as UTF-8 so the comparison is between characters rather than raw bytes.
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    @Test
    public void reindentsInPlace() throws Exception
    {
        String file = copy("flat.xml");
        // -n 4 indents each level by four spaces. The expected text keeps the XML declaration on
        // the root's line, keeps the comment's own inner text, and has no newline after the root's
        // end tag.
        XMLIndent.main(new String[] { "-n", "4", file });
        assertEquals("", err.toString());
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><a>\n"
            + "    <b>\n"
            + "        <c/>\n"
            + "    </b>\n"
            + "    <!--    a note\n-->\n"
            + "</a>", read(file));
    }

    @Test
    public void textIsKeptUnlessStripped() throws Exception
    {
        String file = copy("text.xml");
        String before = read(file);
        try
        {
            // text.xml holds text that indenting would drop, so without -s main throws an Anomaly,
            // tells the user on Stream.err to re-run with -s, and leaves the file as it was.
            XMLIndent.main(new String[] { file });
            fail("text dropped without -s");
        }
        catch (Anomaly x)
        {
            assertTrue(err.toString(), err.toString().contains("Re-run xmlindent with `-s'"));
        }
        assertEquals(before, read(file));

        XMLIndent.main(new String[] { "-s", file });
        // With -s the text is stripped, and with no -n each level is indented by two spaces.
        assertTrue(read(file), read(file).endsWith("<a>\n  <b/>\n</a>"));
    }

    @Test
    public void badIndentIsRefused() throws Exception
    {
        String file = copy("flat.xml");
        // A non-numeric indent is reported in one line on Stream.err, and the file keeps the
        // resource's content.
        XMLIndent.main(new String[] { "-n", "four", file });
        assertEquals("xmlindent: Argument to `-n' must be a decimal integer.\n", err.toString());
        assertEquals(read("src/test/resources/xml/flat.xml"), read(file));
    }

    @Test
    public void unknownOptionShowsUsage() throws Exception
    {
        // An unknown option is reported on Stream.err, while the usage summary, which lists -n,
        // goes to Stream.out.
        XMLIndent.main(new String[] { "--tabs", "x.xml" });
        assertEquals("xmlindent: Unrecognized option: `--tabs'.\n", err.toString());
        assertTrue(out.toString(), out.toString().startsWith("Usage Summary for 'xmlindent'"));
        assertTrue(out.toString(), out.toString().contains("-n"));
    }
}
