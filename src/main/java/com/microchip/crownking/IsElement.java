package com.microchip.crownking;

import java.util.Objects;

import org.w3c.dom.Node;

/**
 * A node predicate that tests for elements in a particular namespace.
 */
public class IsElement implements Dendron.NodePredicate
  {
  /**
   * A null value stands for "no namespace" in test().
   */
  String strNSURI;

  /**
   * Create a predicate for a particular namespace.
   * @param strNSURI   The namespace base URI.
   */
  public IsElement(String strNSURI)
    {
    this.strNSURI = strNSURI;
    } // end of IsElement()

  public boolean test(Node node)
    {
    // Non-elements are rejected first. Objects.equals makes a null strNSURI match only elements
    // whose namespace URI is null.
    return  (node.getNodeType() == Node.ELEMENT_NODE)
         && Objects.equals(node.getNamespaceURI(), strNSURI);
    }

  } // end of class IsElement
