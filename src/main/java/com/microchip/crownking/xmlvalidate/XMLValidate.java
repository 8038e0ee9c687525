/*
 * Validates XML instance documents against W3C XML Schemas, both from the command line and through
 * two static entry points. main reads the options and may load one schema to use for every file.
 * It then passes each file to processInstanceDocument, which first parses with a shared
 * non-validating parser to find the schema named in xsi:schemaLocation. It then parses the file
 * again with a validating parser cached per resolved schema path. Option flags, the parsers and
 * that cache are static state shared by all calls, so flags set by main also affect validate and
 * checkForm.
 */
package com.microchip.crownking.xmlvalidate;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Stream;
import com.microchip.crownking.opt.OptionLanguage;
import com.microchip.crownking.opt.util.PropertyConverter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLValidate
{
    /**
     * Keyed by the path returned by resolveSchema, so two raw names that resolve to the same file
     * share one parser; entries are never removed.
     */
    private static Map<String, SAXParser> validatingParsers = new HashMap<String, SAXParser>();

    private static List<String> schemaDirs = new ArrayList<String>();
    static
    {
        // The empty entry comes first, so a raw schema path is tried as given (relative to the
        // working directory, or absolute) before the CROWNKING directory.
        schemaDirs.add("");
        String crownkingSchemaDir = System.getenv("CROWNKING");
        if (crownkingSchemaDir != null)
        {
            // A separator is added only when missing, so both "/opt/ck" and "/opt/ck/" become
            // "/opt/ck/schema" on a Unix-style system.
            if ( ! crownkingSchemaDir.endsWith("/") && ! crownkingSchemaDir.endsWith("\\"))
            {
                crownkingSchemaDir = crownkingSchemaDir + File.separator;
            }
            crownkingSchemaDir = crownkingSchemaDir + "schema";
            schemaDirs.add(crownkingSchemaDir);
        }
    }

    // Options.
    private static boolean showHelp = false;
    private static boolean checkFormOnly = false;
    /**
     * When set, every instance document is validated against this schema and its own
     * xsi:schemaLocation is not read.
     */
    private static String schemaForAll = null;
    private static boolean showGrammarSearch = false;
    private static boolean verbose = false;
    private static boolean showTime = false;

    public static void main(String[] args) throws Anomaly, SAXException, ParserConfigurationException, IOException
    {
        // Recorded before option parsing, so the reported time includes parsing the option
        // language.
        startTime = new Date();
        OptionLanguage optionLanguage = new OptionLanguage(
            XMLValidate.class.getResourceAsStream("xmlvalidate.optionLanguage.xml"),
            null, null, null, true);
        optionLanguage.parse(args);
        Properties props = optionLanguage.store();

        showHelp = PropertyConverter.getAsBooleanElse(props, "help", false);
        checkFormOnly = PropertyConverter.getAsBooleanElse(props, "form-only", false);
        if ( ! PropertyConverter.isEmpty(props, "schema-file"))
        {
            schemaForAll = props.getProperty("schema-file");
        }
        showGrammarSearch = PropertyConverter.getAsBooleanElse(props, "show-grammar-search", false);
        verbose = PropertyConverter.getAsBooleanElse(props, "verbose", false);
        showTime = PropertyConverter.getAsBooleanElse(props, "time", false);

        // With no arguments or any unrecognized option, only the usage summary is printed and no
        // file is processed.
        if (args.length == 0 || ! optionLanguage.getUnmatchedOptions().isEmpty())
        {
            for (String badOption : optionLanguage.getUnmatchedOptions())
            {
                Stream.err.println("xmlvalidate: Unrecognized option: `" + badOption + "'.");
            }
            Stream.out.println(optionLanguage.getUsageSummary());
        }
        else
        {
            // The conflict check comes before help, so help is not shown when both -f and -s are
            // given.
            if (checkFormOnly && schemaForAll != null)
            {
                Stream.err.println("xmlvalidate: The -f and -s options are mutually exclusive.");
            }
            else if (showHelp)
            {
                Stream.out.println(optionLanguage.getDetailedHelp());
            }
            else
            {
                if (showGrammarSearch)
                {
                    System.out.println("xmlvalidate: Schema search path:");
                    for (String schemaDir : schemaDirs)
                    {
                        System.out.println("xmlvalidate:     `" + schemaDir + "'");
                    }
                }
                if (schemaForAll != null)
                {
                    try
                    {
                        // The returned Schema is not kept; this call only reports a missing or
                        // broken shared schema once, before any file is parsed, and each file
                        // still goes through getValidatingParser.
                        resolveAndLoadSchema(schemaForAll);
                    }
                    catch (SAXException x)
                    {
                        // Already taken care of.
                    }
                }
                // A SAXException stops only the current file; IOException and
                // ParserConfigurationException propagate out of main.
                for (String file : optionLanguage.getFiles())
                {
                    try
                    {
                        processInstanceDocument(file);
                    }
                    catch (SAXException x)
                    {
                        // Already taken care of.
                    }
                }
            }
        }

        if (showTime)
        {
            // Integer division truncates to whole seconds, so 2750 ms prints as "2s".
            Stream.out.println("xmlvalidate: Elapsed time: " + ((new Date().getTime() - startTime.getTime()) / 1000) + "s.");
        }
    }
    private static Date startTime;

    private static void processInstanceDocument(String file) throws ParserConfigurationException, IOException, SAXException
    {
        if (verbose)
        {
            Stream.out.println("xmlvalidate: Processing instance document `" + file + "'.");
        }
        SAXParser parser;
        File f = new File(file);
        // Checking existence and readability first gives a single message instead of a parser
        // exception for a bad path.
        if ( f != null && f.exists() && f.canRead())
        {
            String schemaPath = schemaForAll;
            if (schemaPath == null)
            {
                SchemaPathExtractor extractorHandler = new SchemaPathExtractor();
                // This first pass runs whenever no -s schema is given, even with -f, where it
                // serves as the well-formedness check and its handler prints any errors.
                getParser().parse(file, extractorHandler);
                // Under -f the extracted path is ignored and the validating pass below is skipped.
                if ( ! checkFormOnly)
                {
                    schemaPath = extractorHandler.getSchemaPath();
                    if (schemaPath == null)
                    {
                        Stream.err.println(
                            "xmlvalidate: Can't find schema named in xsi:schemaLocation attribute in instance document `"
                            + file + "'.");
                        return;
                    }
                    if (verbose)
                    {
                        Stream.out.println(
                            "xmlvalidate: Found schema filename `" + schemaPath + "' in instance document `" + file + "'.");
                    }
                }
            }
            if ( ! checkFormOnly)
            {
                PrintingErrorHandler handler = new PrintingErrorHandler();
                parser = getValidatingParser(schemaPath);
                // Parses the file again from the start; the handler has no file name, so messages
                // use the document's system ID.
                parser.parse(file, handler);
                if (verbose)
                {
                    Stream.out.println(
                        "xmlvalidate: " + handler.getErrorCount() + " validation errors in instance document `" + file + "'.");
                }
            }
        }
        else
        {
            Stream.err.println("xmlvalidate: Can't open instance document `" + file + "'.");
        }
    }

    /**
     * Determine whether a schema can be resolved. Return the resolved schema path, or report and throw if not found.
     */
    private static String resolveSchema(String rawSchemaPath) throws SAXException
    {
        if (verbose)
        {
            Stream.out.println("xmlvalidate: Resolving schema `" + rawSchemaPath + "'.");
        }
        // Returns the first candidate that exists and is not a directory; with directories "" and
        // "/ck/schema" and raw name "a.xsd", it tries "a.xsd" and then "/ck/schema/a.xsd".
        for (String schemaDir : schemaDirs)
        {
            String absoluteSchemaPath = schemaDir;
            // The empty entry gets no separator, so the raw path is left unchanged.
            if (schemaDir.length() != 0 && ! schemaDir.endsWith("/") && ! schemaDir.endsWith("\\"))
            {
                absoluteSchemaPath = absoluteSchemaPath + File.separator;
            }
            absoluteSchemaPath = absoluteSchemaPath + rawSchemaPath;
            File f = new File(absoluteSchemaPath);
            if (f != null && f.exists() && ! f.isDirectory())
            {
                return absoluteSchemaPath;
            }
        }
        Stream.err.println("xmlvalidate: Can't find schema `" + rawSchemaPath + "'.");
        // The message is printed before throwing, so callers in main can swallow the SAXException
        // without losing the report.
        throw new SAXException("Schema not found.");
    }

    private static Schema loadSchema(String absoluteSchemaPath) throws IOException, SAXException
    {
        if (verbose)
        {
            Stream.out.println("xmlvalidate: Loading schema `" + absoluteSchemaPath + "'.");
        }
        // A new factory for the W3C XML Schema language is created on every load; caching happens
        // one level up, in validatingParsers.
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        try
        {
            return schemaFactory.newSchema(new File(absoluteSchemaPath));
        }
        catch (SAXException x)
        {
            // The failure is printed to standard output, then rethrown so the caller stops
            // processing the file.
            Stream.out.println("xmlvalidate: Failed to load schema `" + absoluteSchemaPath + "'.");
            Stream.out.println("xmlvalidate: " + x.getMessage());
            throw x;
        }
    }

    private static Schema resolveAndLoadSchema(String rawSchemaPath) throws SAXException, IOException
    {
        String absoluteSchemaPath = resolveSchema(rawSchemaPath);
        return loadSchema(absoluteSchemaPath);
    }

    /**
     * Return the shared non-validating parser, creating it on first use.
     */
    private static SAXParser parser;
    /**
     * Created once and shared by main, validate and checkForm. Namespace awareness is needed so
     * SchemaPathExtractor can look up schemaLocation by namespace URI.
     */
    private static SAXParser getParser() throws ParserConfigurationException, SAXException
    {
        if (parser == null)
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newSAXParser();
        }
        return parser;
    }

    /**
     * Return a schema-validating parser for this schema.
     */
    private static SAXParser getValidatingParser(String rawSchemaPath) throws ParserConfigurationException, SAXException, IOException
    {
        // Resolution runs on every call, even on a cache hit, so a schema that no longer resolves
        // still prints an error and throws.
        String absoluteSchemaPath = resolveSchema(rawSchemaPath);
        if ( ! validatingParsers.containsKey(absoluteSchemaPath))
        {
            Schema schema = loadSchema(absoluteSchemaPath);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // With a schema attached, the parser validates while it parses and reports violations
            // through the handler's error method.
            factory.setSchema(schema);
            SAXParser parser = factory.newSAXParser();
            validatingParsers.put(absoluteSchemaPath, parser);
        }
        return validatingParsers.get(absoluteSchemaPath);
    }

    /**
     * Print a one-line error message containing the namestring of the document, description,
     * and exact location in the document.
     */
    public static class PrintingErrorHandler extends DefaultHandler
    {
        /**
         * When null, this is filled from the first exception's system ID and then kept for later
         * messages.
         */
        private String file;
        public PrintingErrorHandler() { }
        public PrintingErrorHandler(String file) { this.file = file; }

        private int errorCount = 0;
        public int getErrorCount() { return errorCount; }

        @Override
        public void error(SAXParseException x)
        {
            // Counts before printing; fatal errors also arrive here, so the count covers both
            // kinds.
            errorCount++;
            if (file == null)
            {
                file = x.getSystemId();
            }
            if (file == null)
            {
                file = "(null)";
            }
            // Keeps only the text after the last "/", so "file:/a/b/doc.xml" prints as "doc.xml";
            // backslash paths are not shortened.
            if (file.contains("/"))
            {
                file = file.substring(file.lastIndexOf("/") + 1);
            }
            Stream.out.println("xmlvalidate: " + file + "(" + x.getLineNumber() + ", " + x.getColumnNumber() + ") " + x.getMessage());
        }

        @Override
        public void fatalError(SAXParseException x)
        {
            // Routed through error so that fatal errors are counted and printed the same way as
            // ordinary errors.
            error(x);
        }
    }

    /**
     * Search through a document for xsi:schemaLocation attributes and remember the schema path of the last one
     * that holds a namespace/path pair.
     */
    public static class SchemaPathExtractor extends PrintingErrorHandler
    {
        private String schemaPath;
        public String getSchemaPath()
        {
            return schemaPath;
        }
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
        {
            // The lookup is by the XML Schema instance namespace URI, so the prefix used in the
            // document does not matter.
            String value = atts.getValue("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
            if (value != null)
            {
                // Splits on runs of spaces and accepts exactly two tokens: "urn:x  cfg.xsd" gives
                // "cfg.xsd", while a value with two pairs gives four tokens and is skipped. A
                // leading space adds an empty first token, and tabs or newlines are not split.
                String[] pair = value.split(" +");
                if (pair.length == 2)
                {
                    schemaPath = pair[1];
                }
            }
        }
    }

	/**
	 * Returns the validation error count, or -1 for any Throwable. This covers a missing
	 * schemaLocation (Anomaly) and a schema that cannot be resolved or loaded.
	 */
	public static int validate(Class referenceClass, String jarPath)
	{
		try
		{
    		SchemaPathExtractor extractorHandler = new SchemaPathExtractor();
    		// The resource stream is opened separately for each pass, because the first parse
    		// consumes it.
    		getParser().parse(referenceClass.getResourceAsStream(jarPath), extractorHandler);
    		String schemaPath = extractorHandler.getSchemaPath();
    		if (schemaPath == null)
    		{
    			// Abort if no schema was named in the instance document.
    			Stream.err.println("xmlvalidate: Can't find schema named in xsi:schemaLocation in instance document.");
    			throw new Anomaly();
    		}
    		if (verbose)
    		{
    			Stream.out.println("xmlvalidate: Found schema filename `" + schemaPath + "' in instance document.");
    		}
    		// Naming the handler after jarPath makes messages show the resource name after its
    		// last "/".
    		PrintingErrorHandler handler = new PrintingErrorHandler(jarPath);
    		try
    		{
        		SAXParser parser = getValidatingParser(schemaPath);
    			parser.parse(referenceClass.getResourceAsStream(jarPath), handler);
    		}
    		catch (SAXParseException x)
    		{
    			// Report the parse failure and still return the error count.
    			Stream.err.println("xmlvalidate: " + x.getMessage());
    		}
    		if (verbose)
    		{
    			Stream.out.println(
    				"xmlvalidate: " + handler.getErrorCount() + " validation errors in instance document");
    		}
			return handler.getErrorCount();
		}
		catch (Throwable x)
		{
			// Catch any exception that would otherwise be thrown and report it as -1.
			x.printStackTrace();
			return -1;
		}
	}

	/**
	 * Checks an instance document's form.
	 * @param docStream instance document stream
	 * @return integer error count; -1 if an exception occurs.
	 */
	public static int checkForm(InputStream docStream)
	{
		// Uses the shared non-validating parser, so only well-formedness errors are counted.
		try
		{
    		PrintingErrorHandler handler = new PrintingErrorHandler();
    		SAXParser parser = getParser();
    		parser.parse(docStream, handler);
			return handler.getErrorCount();
		}
		catch (Throwable x)
		{
			// Catch any exception that would otherwise be thrown and report it as -1.
			x.printStackTrace();
			return -1;
		}
	}

}
