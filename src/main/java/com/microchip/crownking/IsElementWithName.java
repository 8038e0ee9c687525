package com.microchip.crownking;

import java.util.Objects;

import org.w3c.dom.Node;

/**
 * A node predicate that tests for elements in a particular namespace
 * with a particular local name.
 */
public class IsElementWithName implements Dendron.NodePredicate
  {
  /**
   * A null value matches elements with no namespace, as in IsElement.
   */
  String strNSURI;
  String strLocalName;

  /**
   * Create a predicate for a particular namespace and local name.
   * @param strNSURI   The namespace base URI.
   * @param strLocalName   The element local name.
   */
  public IsElementWithName(String strNSURI, String strLocalName)
    {
    this.strNSURI = strNSURI;
    this.strLocalName = strLocalName;
    } // end of IsElementWithName()

  public boolean test(Node node)
    {
    // The namespace is checked before the local name. A null local name from the node, or a null
    // strLocalName, throws NullPointerException.
    return  (node.getNodeType() == Node.ELEMENT_NODE)
         && Objects.equals(node.getNamespaceURI(), strNSURI)
         && (node.getLocalName().contentEquals(strLocalName));
    }

  } // end of class IsElementWithName
