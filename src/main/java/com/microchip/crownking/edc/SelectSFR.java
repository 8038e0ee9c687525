package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import org.w3c.dom.Node;

/**
 * The Class SelectSFR.
 */
public class SelectSFR {

	/**
	 * Constructor.
	 *
	 * @param selectSFRNode the SelectSFR Node
	 */
	public SelectSFR(Node selectSFRNode) {
		node = selectSFRNode;
		// initRegister reads node, so node must be assigned first.
		initRegister();
	}

	private Node node;
	private SFR register;
	
	/**
	 * The null default lets getWhen return null, so callers must check it.
	 */
	private final String defaultStringValue = null; 

	private void initRegister() {
		Node registerNode = FDOM.first(node, "SFRDef");
		// Without an SFRDef child, register stays null and getRegister returns null.
		if (registerNode != null)
			register = new SFR(registerNode);
	}

	/**
	 * Gets the When attribute.
	 *
	 * @return the When
	 */
	public String getWhen() {
		return FDOM.get2(node, "when", defaultStringValue);
	}
	
	/**
	 * Gets the Register.
	 *
	 * @return the Register
	 */
	public SFR getRegister() {
		return register;
	}

}
