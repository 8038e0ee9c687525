package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class represents signal that can be connected to a pin.
 *
 */

public class Signal {
	
	private String name;
	private boolean isHidden = false;
	private String ppsval;
	private String ppsgroup;
	private String ppsfunction;
	private String memberofperipheral;
	
	/**
	 * Constructor
	 *
	 * @param virtualpin_node the virtualpin node
	 */
	public Signal(Node virtualpin_node) {
		name = FDOM.get2(virtualpin_node, "name");
		// A missing ishidden attribute reads as false.
		isHidden = FDOM.get2(virtualpin_node, "ishidden", FDOM.STRING2BOOLEAN, Boolean.valueOf(false));
		// PPS attributes absent from the node stay null, and the getters return that null.
		ppsval = FDOM.get2(virtualpin_node, "ppsval", (String)null);
		ppsgroup = FDOM.get2(virtualpin_node, "ppsgroup", (String)null);
		ppsfunction = FDOM.get2(virtualpin_node, "ppsfunction", (String)null);
		
		// The node must be an Element, or this cast throws ClassCastException.
		Element virtualpin_elem = (Element)virtualpin_node;
		// Only an attribute in the ltx namespace counts. Without it, getPeripheralID returns null.
		if (virtualpin_elem.hasAttributeNS("http://crownking/ltx", "memberofperipheral"))
			memberofperipheral = virtualpin_elem.getAttributeNS("http://crownking/ltx", "memberofperipheral");
	}
	
	/**
	 * Returns signal name.
	 * @return signal name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns True if the signal is hidden
	 * @return True if the signal is hidden
	 */
	public boolean isHidden() {
		return isHidden;
	}
	
	/**
	 * Returns PPS value of the signal
	 * (or null if not applicable)
	 * @return PPS value of the signal
	 */
	public String getPPSVal() {
		return ppsval;
	}
	
	/**
	 * Returns PPS group of the signal
	 * (or null if not applicable)
	 * @return PPS group of the signal
	 */
	public String getPPSGroup() {
		return ppsgroup;
	}
	
	/**
	 * Returns PPS function name of the signal
	 * (or null if not applicable)
	 * @return PPS function name of the signal
	 */
	public String getPPSFunction() {
		return ppsfunction;
	}
	
	/**
	 * Returns the signal Peripheral ID
	 * (or null if not specified)
	 * @return the signal Peripheral ID
	 */
	public String getPeripheralID() {
		return memberofperipheral;
	}
}
