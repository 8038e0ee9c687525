/*
 * Accepts only a namespaced edc Peripheral element and keeps its cname and desc, each defaulting
 * to an empty string.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Peripheral {
	private String cname;
	private String desc;

	/**
	 * Every failed check throws IllegalArgumentException without a message.
	 */
	public Peripheral(Node node) {
		if (node == null)
			throw new IllegalArgumentException();
		if (!(node instanceof Element))
			throw new IllegalArgumentException();

		// The namespace is tested for null first so the equals call below cannot fail on it.
		if (node.getNamespaceURI() == null)
			throw new IllegalArgumentException();
		if (!node.getNamespaceURI().equals("http://crownking/edc"))
			throw new IllegalArgumentException();
		if (!node.getLocalName().equals("Peripheral"))
			throw new IllegalArgumentException();

		cname = FDOM.get2(node, "cname", "");
		desc = FDOM.get2(node, "desc", "");
	}

	/**
	 * @return id of peripheral as cname in edc:Peripheral/
	 */
	public String getID() {
		return cname;
	}

	/**
	 * 
	 * @return a user visible description of this peripheral.
	 */
	public String getDesc(){
		return desc;
	}
}
