/*
 * Holds one pin's direction and PPS ports, each null when absent, plus one Signal per VirtualPin
 * child.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Pin {

	private String direction;
	private String ppsports;
	private List<Signal> signals;

	public Pin(Node pin_node) {
		signals = new ArrayList<Signal>();

		direction = FDOM.get2(pin_node, "direction", (String) null);
		ppsports = FDOM.get2(pin_node, "ppsports", (String) null);

		for(Node virtualpin_node: FDOM.children(pin_node, "VirtualPin"))
			signals.add(new Signal(virtualpin_node));
	}

	public String getDirection() {
		return direction;
	}
	public String getPPSPorts() {
		return ppsports;
	}

	/*-- sub-objects -------------------------------------*/
	public List<Signal> getSignals() {
		// Returns the internal list itself, so a caller's changes alter this Pin.
		return signals;
	}
}
