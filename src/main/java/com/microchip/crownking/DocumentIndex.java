package com.microchip.crownking;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Opens and parses XML documents from files, streams,
 * or document locators.
 * If anything goes wrong during opening or parsing
 * an exception is thrown:
 * <ul>
 * <li>SAXException</li><li>IOException</li><li>ParserConfigurationException</li>
 * </ul>
 */
public class DocumentIndex
  {
  public static String getDocDir()                        { return ""; }

  /**
   * Open an XML document for read, return its document model.
   * @param strDoc   The file name of the document.
   * @return   The open document.
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  public static Document openDoc(String strDoc) throws SAXException, IOException, ParserConfigurationException
    { return openDoc(new File(strDoc)); }

  /**
   * @deprecated
   * Open an XML document for read, return its document model.
   * @param strDoc   The file name of the document.
   * @return   The open document.
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  @Deprecated
  public static Document openDoc(String strDoc, boolean quiet) throws SAXException, IOException, ParserConfigurationException
    { return openDoc(new File(strDoc)); }

  /**
   * Open an XML document for read, return its document model.
   * @param file   The document file.
   * @return   The open document.
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  public static Document openDoc(File file) throws SAXException, IOException, ParserConfigurationException
    {
    // The message prints only at verbosity level 1 or higher, and getName() shows just the last
    // path element. A null file throws NullPointerException here, before any parsing starts.
    Stream.println(1, "Parsing XML file: " + file.getName());
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Comment nodes are left out of the model, so tree walks never meet them.
    dbf.setIgnoringComments(true);
    // Namespace awareness is needed so getNamespaceURI() and getLocalName() return values, which
    // the IsElement predicates compare.
    dbf.setNamespaceAware(true);
    // With validation off, a DOCTYPE does not make the parse check the document against it.
    dbf.setValidating(false);
    // Do not resolve external entities or DTDs.
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // setFeature throws ParserConfigurationException if the factory in use does not support one of
    // these features, so no document is parsed in that case.
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // A fresh factory and builder are made on every call, so no parser state is shared between
    // calls.
    DocumentBuilder db = dbf.newDocumentBuilder();
    return db.parse(file);
    } // end of openDoc(file)

  /**
   * @deprecated
   * Open an XML document for read, return its document model.
   * @param file   The document file.
   * @return   The open document.
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  @Deprecated
  public static Document openDoc(File file, boolean quiet) throws SAXException, IOException, ParserConfigurationException
    { return openDoc(file); }

  /**
   * Open an XML document for read, return its document model.
   * @param inDoc   The document stream.
   * @return   The open document.
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  public static Document openDoc(InputStream inDoc) throws SAXException, IOException, ParserConfigurationException
    {
    // toString() of a stream usually gives its class and identity hash, not a file name. No system
    // ID is passed, so relative references in the document have no base location.
    Stream.println(1, "Parsing XML file: " + inDoc.toString());
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setIgnoringComments(true);
    dbf.setNamespaceAware(true);
    dbf.setValidating(false);
    // Do not resolve external entities or DTDs.
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // These three settings must match the file overload so both entry points parse the same way.
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder db = dbf.newDocumentBuilder();
    return db.parse(inDoc);
    } // end of openDoc(inDoc)

  /**
   * @deprecated
   * Open an XML document for read, return its document model.
   * @param inDoc   The document stream.
   * @return   The open document.
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  @Deprecated
  public static Document openDoc(InputStream inDoc, boolean quiet) throws SAXException, IOException, ParserConfigurationException
    { return openDoc(inDoc); }

  /**
   * Open an XML document for read, return its document model.
   * @param dl   The document locator.
   * @return   The open document, or null if the locator found no document.
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  public static Document openDoc(DocumentLocator dl) throws SAXException, IOException, ParserConfigurationException
    {
    // A null stream means the locator found nothing. That is reported as a null return rather than
    // an exception, so callers must check for it.
    InputStream inDoc = dl.locateDoc();
    if(inDoc == null)            { return null; }
    else                         { return openDoc(inDoc); }
    } // end of openDoc(dl)

  /**
   * @deprecated
   * Open an XML document for read, return its document model.
   * @param dl   The document locator.
   * @return   The open document, or null if the locator found no document.
   * @throws SAXException
   * @throws IOException
   * @throws ParserConfigurationException
   */
  @Deprecated
  public static Document openDoc(DocumentLocator dl, boolean quiet) throws SAXException, IOException, ParserConfigurationException
    { return openDoc(dl); }

  /**
   * Close an open document.  Currently does nothing.
   * @param doc   The open document.
   */
  public static void closeDoc(Document doc)
    { return; }

  } // end of class DocumentIndex
