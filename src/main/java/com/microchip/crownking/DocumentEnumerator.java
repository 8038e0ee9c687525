package com.microchip.crownking;

import java.util.List;

/**
 * An interface for listing the XML documents
 * available to client applications.
 */
public interface DocumentEnumerator
  {
  /**
   * Get a list of the XML resources identified by this object.
   * @return   The list.
   */
  public List<String> enumerateDocs();

  } // end of interface DocumentEnumerator
