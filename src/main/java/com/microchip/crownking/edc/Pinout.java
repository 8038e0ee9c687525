/*
 * Builds a pin list element's model: its PPS flavor, null when absent, one Pin per Pin child, and
 * one per RemappablePin child.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Pinout {

	private String ppsflavor;
	private List<Pin> pins;
	private List<Pin> remappablePins;

	public Pinout(Node pinlist_node) {
		pins = new ArrayList<Pin>();
		remappablePins = new ArrayList<Pin>();

		ppsflavor = FDOM.get2(pinlist_node, "ppsflavor", (String) null);

		for(Node pin_node: FDOM.children(pinlist_node, "Pin"))
			pins.add(new Pin(pin_node));
		// Remappable pins go into their own list and never appear in getPins.
		for(Node pin_node: FDOM.children(pinlist_node, "RemappablePin"))
			remappablePins.add(new Pin(pin_node));
	}

	public String getPPSFlavor() {
		return ppsflavor;
	}

	/*-- sub-objects -------------------------------------*/
	public List<Pin> getPins() {
		return pins;
	}
	/**
	 * Returns the internal list itself, so a caller's changes alter this Pinout.
	 */
	public List<Pin> getRemappablePins() {
		return remappablePins;
	}
}
