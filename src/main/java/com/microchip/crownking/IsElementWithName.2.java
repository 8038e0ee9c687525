/*
 * Tests whether a DOM node is an element with both the given namespace URI and the given local
 * name; a null URI matches only elements without a namespace.
 */
package com.microchip.crownking;

import java.util.Objects;

import org.w3c.dom.Node;

public class IsElementWithName implements Dendron.NodePredicate
{
	public IsElementWithName(String strNSURI, String strLocalName) {
		this.strNSURI = strNSURI;
		this.strLocalName = strLocalName;
	}
	public boolean test(Node n) {
		return n.getNodeType() == Node.ELEMENT_NODE && Objects.equals(n.getNamespaceURI(), strNSURI)
				&& n.getLocalName().contentEquals(strLocalName);
	}
	String strNSURI;
	String strLocalName;
}
