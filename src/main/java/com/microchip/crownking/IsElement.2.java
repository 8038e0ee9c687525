/*
 * Tests whether a DOM node is an element in the given namespace URI; a null URI matches only
 * elements that have no namespace.
 */
package com.microchip.crownking;

import java.util.Objects;

import org.w3c.dom.Node;

public class IsElement implements Dendron.NodePredicate
{
	public IsElement(String strNSURI) {
		this.strNSURI = strNSURI;
	}
	public boolean test(Node n) {
		return n.getNodeType() == Node.ELEMENT_NODE && Objects.equals(n.getNamespaceURI(), strNSURI);
	}
	String strNSURI;
}
