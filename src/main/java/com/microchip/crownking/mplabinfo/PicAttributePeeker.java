package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.edc.edcDocumentLocator;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * This class is used to efficiently peek for a single attribute into a pic.
 * It does not read the whole file then build a dom, to then search the dom. 
 * Instead, it aborts parsing as soon as the attribute is found.
 *
 */
public class PicAttributePeeker extends DefaultHandler {
	private boolean debuggable;
	private SAXParser saxParser;
	private String element;
	private String attribute;
	private String attributeValue;

	/** the singleton */
	private static PicAttributePeeker theOne=null;
	
	/**
	 * Private constructor.
	 * @throws PicPeekerException
	 */
	private PicAttributePeeker() throws PicPeekerException {
		// set up the sax parser
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// startElement compares localName, which the parser fills in only when namespace
			// awareness is on.
			spf.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature is specific to the parser implementation; if it is not recognised,
			// setFeature throws a SAXException subclass, which is reported as PicPeekerException.
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxParser = spf.newSAXParser();
		} catch (ParserConfigurationException ex) {
			throw new PicPeekerException("PicPeeker::PicPeeker ParserConfigurationException: " + ex.getMessage());
		} catch (SAXException ex) {
			throw new PicPeekerException("PicPeeker::PicPeeker SAXException: "
					+ ex.getMessage());
		} 
	}
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards, so every peek
	 * shares one parser and the same element, attribute and attributeValue fields.
	 */
	public static PicAttributePeeker getInstance() throws PicPeekerException {
		if (theOne == null) {
			theOne = new PicAttributePeeker();
		}
		return theOne;
	}

	/**
	 * Thrown from startElement to stop parsing at the first match; getAttribute treats it as the
	 * normal way out of the parse.
	 */
	class DoneException extends SAXException {
	}
	
	class PicPeekerException extends Exception {
		public PicPeekerException(String reason) {
			super(reason);
		}
	}
	
	/**
	 * startElement's sole job is to look for the desired element
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Only the first element with a matching local name is examined. If it lacks the attribute
		// the result is null, and later elements are never read.
		if (localName.equals(element)) {
			attributeValue = attributes.getValue(attribute);
			throw new DoneException();
		}
	}

	/**
	 * The parsing is started by any of these two calls. This variant uses the
	 * default pack.
	 * 
	 * @param deviceName
	 *            - device for which data is requested
	 * @param element
	 *            - the element in which the attribute is located
	 * @param attribute
	 *            - the attribute of interest
	 * @return the attribute value, or null if not found
	 * @throws PicPeekerException
	 */
	public String peekForAttributeValue(String deviceName, String element,
			String attribute) throws PicPeekerException {   
		return getAttribute(deviceName, element, attribute, null);
	}

	/**
	 * The parsing is started by any of these two calls. This variant can
	 * specify a specific version of a pack.
	 * 
	 * @param deviceName
	 *            - device for which data is requested
	 * @param element
	 *            - the element in which the attribute is located
	 * @param attribute
	 *            - the attribute of interest
	 * @param pack
	 *            - optional pack version. If null, the default pack and version
	 *            is to be used.
	 * @return the attribute value, or null if not found
	 * @throws PicPeekerException
	 */
	public String peekForAttributeValue(String deviceName, String element,
			String attribute, DeviceSupport.Pack pack)
			throws PicPeekerException {
		return getAttribute(deviceName, element, attribute, pack);
	}

	/**
	 * Should call one of the public functions.
	 * 
	 * @param deviceName
	 *            - device for which data is requested
	 * @param element
	 *            - the element in which the attribute is located
	 * @param attribute
	 *            - the attribute of interest
	 * @param pack
	 *            - optional pack version. If null, the default pack and version
	 *            is to be used.
	 * @return the attribute value, or null if not found
	 * @throws PicPeekerException
	 */
	private String getAttribute(String deviceName, String element,
			String attribute, DeviceSupport.Pack pack) throws PicPeekerException {
		// set up the sax parser for a new run (using the matching contenthandler)
		this.element = element;
		this.attribute = attribute;
		// Cleared for each run so a document without the element returns null rather than the
		// previous call's value.
		this.attributeValue = null;
		
		// run the parser until DoneException breaks out of it.
		try {
			// register the contenthandler and invoke parse
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(this);
			
			// adjust the document locator to support not-newest pack specifications.
			edcDocumentLocator documentLocator;
			if (pack != null) {
				documentLocator = new edcDocumentLocator(deviceName, pack.getName(), pack.getVendor(), pack.getVersion());
			} else {
				documentLocator = new edcDocumentLocator(deviceName);
			}

			// The stream is closed on every exit, including the DoneException abort.
			try (InputStream picStream = documentLocator.locatePIC()) {
				InputSource is = new InputSource(picStream);
				xmlReader.parse(is);
			}
		} catch (DoneException e) {
		} catch (SAXException ex) {
			throw new PicPeekerException(
					"PicPeeker::getIsDebuggableFromPIC SAXException: "
							+ ex.getMessage());
		} catch (IOException ex) {
			throw new PicPeekerException(
					"PicPeeker::getIsDebuggableFromPIC IOException: "
							+ ex.getMessage());
		} catch (Exception ex) {
			throw new PicPeekerException(
					"PicPeeker::getIsDebuggableFromPIC Exception: "
							+ ex.getMessage());
		}
		return attributeValue;
	}

}
