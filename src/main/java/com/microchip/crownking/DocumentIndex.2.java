/*
 * Static helpers that parse XML into a namespace-aware DOM Document from a file name, File,
 * InputStream or DocumentLocator. The name and locator forms funnel into the File and InputStream
 * parsers, and the deprecated boolean overloads ignore their flag and delegate. Both parsers drop
 * comments, skip validation and turn off external entity and external DTD loading before building.
 * closeDoc does nothing, so a returned Document needs no explicit release.
 */
package com.microchip.crownking;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DocumentIndex {

	public static String getDocDir() {
		// Obsolete; always returns an empty string.
		return "";
	}

	public static Document openDoc(String strFileName) throws SAXException, IOException, ParserConfigurationException  {
		return DocumentIndex.openDoc(new File(strFileName));
	}
	@Deprecated
	public static Document openDoc(String strFileName, boolean quiet) throws SAXException, IOException, ParserConfigurationException  {
		// Quietness switch not used anymore.
		return DocumentIndex.openDoc(new File(strFileName));
	}

	public static Document openDoc(File file) throws SAXException, IOException, ParserConfigurationException  {

		logger.fine("Parsing XML file: "+file.getName());
		// A new factory and builder are made on each call, so no parser state is shared between
		// documents.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		// Namespace awareness makes getNamespaceURI and getLocalName return values on parsed
		// nodes; the navigation helpers rely on both.
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		// Do not resolve external entities or DTDs.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// If the factory does not support one of these features, setFeature throws
		// ParserConfigurationException, which reaches the caller.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = factory.newDocumentBuilder();
		// Malformed XML throws SAXException and read failures throw IOException; neither is caught
		// here.
		return builder.parse(file);
	}
	@Deprecated
	public static Document openDoc(File file, boolean quiet) throws SAXException, IOException, ParserConfigurationException  {
		// Quietness switch not used anymore.
		return DocumentIndex.openDoc(file);
	}

	public static Document openDoc(InputStream inputStream) throws SAXException, IOException, ParserConfigurationException  {

		// Logs the stream's toString, since a stream has no file name; the parser settings below
		// match the File overload.
		logger.fine("Parsing XML file: "+inputStream.toString());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		// Do not resolve external entities or DTDs.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(inputStream);
	}
	@Deprecated
	public static Document openDoc(InputStream inputStream, boolean quiet) throws SAXException, IOException, ParserConfigurationException  {
		// Quietness switch not used anymore.
		return DocumentIndex.openDoc(inputStream);
	}

	// Open for use. Document returned until closed.
	public static Document openDoc(DocumentLocator loc) throws SAXException, IOException, ParserConfigurationException {
		// A locator that finds nothing yields null rather than an exception, so callers must check
		// the result.
		InputStream docstream = loc.locateDoc();
		if (docstream == null)
			return null;
		return DocumentIndex.openDoc(docstream);
	}
	@Deprecated
	public static Document openDoc(DocumentLocator loc, boolean quiet) throws SAXException, IOException, ParserConfigurationException {
		// Quietness switch not used anymore.
		return DocumentIndex.openDoc(loc);
	}

	public static void closeDoc(Document document) {
		// Nothing to release.
	}


	/**
	 * Shared by both parsers for fine-level logging of each parse.
	 */
	private final static Logger logger = PackageLoggingImpl.getInstance().getLogger();

}
