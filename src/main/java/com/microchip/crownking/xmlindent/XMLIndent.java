package com.microchip.crownking.xmlindent;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Paragraph;
import com.microchip.crownking.Stream;
import com.microchip.crownking.opt.OptionLanguage;
import com.microchip.crownking.opt.util.PropertyConverter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Provide the implementation of the xmlindent CLI application.
 */
public class XMLIndent {

	// Fields
	private static Date startTime;
	private static boolean showHelp   = false;
	/**
	 * An Integer so that null can mark an -n argument that is not a decimal integer.
	 */
	private static Integer tabSize    = 2;		// number of spaces per indentation level
	private static boolean strip      = false;	// permit removal of non-white-space text
	private static boolean verbose    = false;
	private static boolean showTime   = false;
	private static DocumentBuilder builder;
	private static Transformer transformer;

	/**
	 * DOTALL lets . cross newlines, and matches() needs the whole string, so this is true when any
	 * character anywhere is not white space.
	 */
	private static Pattern hasNonWhitespacePattern = Pattern.compile(".*\\S.*", Pattern.DOTALL);
	
	/**
	 * Check String to see if it includes any non-white-space character.
	 * @param str  the text to check
	 * @return true if the text contains a non-white-space character
	 */
	private static boolean hasNonWhitespace(String str) {
		return hasNonWhitespacePattern.matcher(str).matches();
	}
	
	private static DocumentBuilder getBuilder() throws ParserConfigurationException {
		if (builder == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Comments are kept in the tree so indentNode can re-indent and re-wrap them.
			factory.setIgnoringComments(false);
			factory.setNamespaceAware(true);
			factory.setValidating(false);

			builder = factory.newDocumentBuilder();
		}
		
		return builder;
	}
	
	private static Transformer getTransformer() throws TransformerConfigurationException {
		if (transformer == null) {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformer = transformerFactory.newTransformer();
		}
		
		return transformer;
	}
	
	/**
	 * Effect the behavior of the xmlindent application.
	 * @param args   the command-line arguments 
	 * @throws Anomaly
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 */
	public static void main(String[] args) 
		throws Anomaly, SAXException, ParserConfigurationException, TransformerConfigurationException, TransformerException, IOException {

		startTime = new Date();
		OptionLanguage optionLanguage = new OptionLanguage(
				XMLIndent.class.getResourceAsStream("xmlindent.optionLanguage.xml"), 
				null, null, null, true);
		optionLanguage.parse(args);	
		Properties props = optionLanguage.store();
		showHelp = PropertyConverter.getAsBooleanElse(props, "help", false);
		// Reset on each run because the fields are static.
		tabSize = 2; // unspecified
		if (!PropertyConverter.isEmpty(props, "indent")) {   // otherwise: was specified
			// getAsInteger uses parseInt, so "0x10" or "abc" yield null, which is reported below.
			tabSize = PropertyConverter.getAsInteger(props,   "indent");
		}
		strip   = PropertyConverter.getAsBooleanElse(props, "strip",   false);
		verbose = PropertyConverter.getAsBooleanElse(props, "verbose", false);
		showTime = PropertyConverter.getAsBooleanElse(props, "time",   false);
		
		// No arguments, or any unrecognized option, prints the usage summary and processes no
		// file.
		if (args.length == 0 || !optionLanguage.getUnmatchedOptions().isEmpty()) {	
			for (String badOption : optionLanguage.getUnmatchedOptions()) {
				Stream.err.println("xmlindent: Unrecognized option: `" + badOption + "'.");
			}
			Stream.out.println(optionLanguage.getUsageSummary());

		} else if (showHelp) {
			Stream.out.println(optionLanguage.getDetailedHelp());
			
		} else if (tabSize == null) {
			Stream.err.println("xmlindent: Argument to `-n' must be a decimal integer.");
			
		} else {
			for (String file: optionLanguage.getFiles()) {
				processInstanceDocument(file);
			}
		}
		
		// Integer division truncates: 1999 ms prints "0s" and 2500 ms prints "2s".
		if (showTime) { // only good to nearest second
			Stream.out.println("xmlindent: Elapsed time: " + (((new Date()).getTime() - startTime.getTime()) / 1000) + "s.");
		}
	}

	/**
	 * Strip and re-indent one instance document in place.
	 * @param file  name of the instance document
	 * @throws ParserConfigurationException
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 * @throws SAXException
	 * @throws Anomaly
	 */
	private static void processInstanceDocument(String file) 
		throws ParserConfigurationException, TransformerConfigurationException, TransformerException, IOException, SAXException, Anomaly {

		if (verbose) {
			Stream.out.println("xmlindent: Processing instance document `" + file + "'.");
		}
		File f = new File(file);
		
		// The document is rewritten in place, so it must be writable as well as readable.
		if (f == null || !f.exists() || !f.canRead() || !f.canWrite()) {
			Stream.err.println("xmlindent: Can't open instance document `" + file + "'.");
			return;
		}

		// The builder and transformer are cached in static fields and reused for every file.
		Document doc = getBuilder().parse(file);
		// Stripping must come first. The whitespace removed here is replaced by the text nodes
		// indentNode inserts; without it, old and new whitespace would stack up.
		stripDocument(doc, file);
		indentDocument(doc);
		// Writes over the same file. An Anomaly thrown earlier stops processing before this point,
		// so the file is left untouched.
		getTransformer().transform(new DOMSource(doc), new StreamResult(f));
	}

	/**
	 * Remove the text nodes below the document element.
	 * @param doc   the parsed document
	 * @param file  file name to use in messages
	 * @throws Anomaly
	 */
	private static void stripDocument(Document doc, String file) throws Anomaly {
		stripNode(doc.getDocumentElement(), file);
	}
	
	/**
	 * 
	 * @param node  node whose children we want to strip of text
	 * @param file  file name to use in messages
	 * @throws Anomaly
	 */
	private static void stripNode(Node node, String file) throws Anomaly {
		if (!node.hasChildNodes()) return;
		
		// recursively traverse the tree, removing text.
		Node childNode = node.getFirstChild();
		while (childNode != null) {
			
			// Only plain text nodes are removed; CDATA sections, comments and processing
			// instructions stay.
			if (childNode.getNodeType() == Node.TEXT_NODE) {
				
				// Without -s, any non-white-space text aborts the whole run with an Anomaly. Nodes
				// already removed are lost only from the in-memory tree.
				if (!strip && hasNonWhitespace(childNode.getNodeValue())) {
					Stream.err.println("xmlindent: Instance document `" + file + "' appears to contain meaningful text.");
					Stream.err.println("xmlindent: Re-run xmlindent with `-s' if you are OK with losing this text.");
					throw new Anomaly();
				}
				Node doomedNode = childNode;
				// Takes the sibling before removal, because a removed node no longer links to the
				// rest of the list.
				childNode = childNode.getNextSibling();
				node.removeChild(doomedNode);
			
			} else if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				stripNode(childNode, file);
				childNode = childNode.getNextSibling();
			
			} else {
				childNode = childNode.getNextSibling();
			}
		}
	}
	
	private static void indentDocument(Document doc) {
		indentNode(doc.getDocumentElement(), 0, "\n");
	}

	/**
	 * Puts a newline and tabSize * (tabCount + 1) spaces before each element or comment child,
	 * then ends with flush, the parent's indent, so the closing tag lines up with its opening tag.
	 * With tabSize 2 at depth 0, children get "\n  " and the closing tag follows "\n".
	 */
	private static void indentNode(Node node, int tabCount, String flush) {
		// Childless elements get no inner whitespace, so they stay on one line.
		if (!node.hasChildNodes()) return;
		
		// traverse the tree, inserting text (as you would spaces) to try to keep comments indented like their parent element.
		String indent = "\n";
		for (int n = 0; n < tabSize*(tabCount+1); n++) {
			indent += " ";
		}
		Document doc = node.getOwnerDocument();
		Node childNode = node.getFirstChild();
		while (childNode != null) {
			
			if ((childNode.getNodeType() == Node.ELEMENT_NODE) || (childNode.getNodeType() == Node.COMMENT_NODE)) {
				Node indentNode = doc.createTextNode(indent);
				// The text goes before childNode, so getNextSibling below still reaches the next
				// original child, not the inserted node.
				node.insertBefore(indentNode, childNode);

				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					indentNode(childNode, tabCount + 1, indent);

				} else if (childNode.getNodeType() == Node.COMMENT_NODE) {
					// Re-wraps comment text to width 80 at the same indent as its sibling
					// elements.
					childNode.setNodeValue(Paragraph.breakAndFillText(childNode.getNodeValue(), 80, tabSize*(tabCount+1)));
				}
			}
			childNode = childNode.getNextSibling();
		}
		node.appendChild(doc.createTextNode(flush));
	}
}
