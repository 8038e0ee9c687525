package com.microchip.crownking;

import java.io.InputStream;

/**
 * An interface to locate an XML document.
 * <p>
 * Documents are provided as InputStream objects.
 * Usage is very simple:  create an implementation of this interface
 * somehow, and open the XML document using it, thus:
 * <pre>
 * DocumentLocator docloc = new ...;
 * Document doc = DocumentIndex.openDoc(docloc);
 * </pre>
 */
public interface DocumentLocator
  {
  /**
   * Locate the XML document and return an input stream from it.
   * @return  An input stream for the document, or null if it could not be located.
   */
  public InputStream locateDoc();

  } // end of interface DocumentLocator
