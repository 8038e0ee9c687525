/*
 * Runs the xmlvalidate command's main over test documents and schemas and checks the messages it
 * prints, which name each failing file with its line and column. Stream.out and Stream.err are
 * redirected for each test and restored afterwards, and run returns the output of both, standard
 * output first. Documents that pass are not named in the log.
 */
package com.microchip.crownking.xmlvalidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.microchip.crownking.Stream;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XMLValidateTest
{
    private static final String DIR = "src/test/resources/xml/";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldOut;
    private PrintStream oldErr;

    @Before
    public void capture() throws Exception
    {
        oldOut = Stream.out;
        oldErr = Stream.err;
        Stream.out = new PrintStream(out, true);
        Stream.err = new PrintStream(err, true);
        // main() keeps -s in a static field that only a later -s overwrites; start each run as a new process would.
        Field schemaForAll = XMLValidate.class.getDeclaredField("schemaForAll");
        schemaForAll.setAccessible(true);
        // The null target works because the field is static, and setAccessible lets the test write
        // it whatever its access.
        schemaForAll.set(null, null);
    }

    @After
    public void restore()
    {
        Stream.out = oldOut;
        Stream.err = oldErr;
    }

    private String run(String... args) throws Exception
    {
        XMLValidate.main(args);
        // Neither buffer is cleared between calls unless a test resets it, so the result holds
        // everything printed since the test began.
        return out.toString() + err.toString();
    }

    @Test
    public void formOnlyReportsTheMalformedDocument() throws Exception
    {
        String log = run("-f", DIR + "valid.xml", DIR + "malformed.xml");
        assertFalse(log, log.contains("xmlvalidate: valid.xml"));
        assertTrue(log, log.contains("xmlvalidate: malformed.xml(3, 12)"));
    }

    @Test
    public void schemaFileValidatesEveryDocument() throws Exception
    {
        String log = run("-s", DIR + "list.xsd", DIR + "valid.xml", DIR + "invalid.xml");
        assertFalse(log, log.contains("xmlvalidate: valid.xml"));
        assertTrue(log, log.contains("xmlvalidate: invalid.xml(5, 19) cvc-datatype-valid.1.2.1: 'two'"));
    }

    @Test
    public void schemaLocationNamesTheSchema() throws Exception
    {
        // With no -s the schema comes from the document's own xsi:schemaLocation, which gives the
        // same error as the run with list.xsd.
        String log = run(DIR + "invalid.xml");
        assertTrue(log, log.contains("xmlvalidate: invalid.xml(5, 19) cvc-datatype-valid.1.2.1: 'two'"));
    }

    @Test
    public void formOnlyExcludesSchemaFile() throws Exception
    {
        String log = run("-f", "-s", DIR + "list.xsd", DIR + "valid.xml");
        // The conflict message is the whole output, so no document is validated when both options
        // are given.
        assertEquals("xmlvalidate: The -f and -s options are mutually exclusive.\n", log);
    }

    @Test
    public void unknownOptionShowsUsage() throws Exception
    {
        run("-x", DIR + "valid.xml");
        assertEquals("xmlvalidate: Unrecognized option: `-x'.\n", err.toString());
        assertTrue(out.toString(), out.toString().startsWith("Usage Summary for 'xmlvalidate'"));
        assertTrue(out.toString(), out.toString().contains("-s"));
    }

    @Test
    public void missingSchemaIsReportedAndTheOtherFilesProcessed() throws Exception
    {
        // No schema can be found for plain.xml from its xsi:schemaLocation, and lost.xml names
        // nowhere.xsd, which is not found. Each failure is reported, and invalid.xml is still
        // validated after them.
        String log = run(DIR + "plain.xml", DIR + "lost.xml", DIR + "invalid.xml");
        assertTrue(log, log.contains("Can't find schema named in xsi:schemaLocation attribute in instance document `"
            + DIR + "plain.xml'."));
        assertTrue(log, log.contains("xmlvalidate: Can't find schema `nowhere.xsd'."));
        assertTrue(log, log.contains("xmlvalidate: invalid.xml(5, 19)"));

        // Cleared so the startsWith check sees only the errors of the next run.
        err.reset();
        run("-s", "nowhere.xsd", DIR + "valid.xml");
        assertTrue(err.toString(), err.toString().startsWith("xmlvalidate: Can't find schema `nowhere.xsd'."));

        // validate reads a class-path resource relative to the given class and returns 0 for a
        // document that validates, or -1 when its named schema cannot be found.
        assertEquals(0, XMLValidate.validate(XMLValidateTest.class, "/xml/valid.xml"));
        assertEquals(-1, XMLValidate.validate(XMLValidateTest.class, "/xml/lost.xml"));
    }
}
