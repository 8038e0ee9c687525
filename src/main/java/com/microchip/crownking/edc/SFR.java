package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The Class SFR.
 */
public class SFR extends Register {

	/**
	 * Constructor.
	 *
	 * @param node the node
	 */
	public SFR(Node node) {
		super(node);
		// This runs after the field initializers, so freezeBits already exists here. A node
		// without FreezeBit children leaves the list empty, never null.
		initFreezeBits();
	}

	private List<FreezeBit> freezeBits = new ArrayList<>();

	private void initFreezeBits() {
		for (Node FreezeBit_node : FDOM.children(node, "FreezeBit")) {
			freezeBits.add(new FreezeBit(FreezeBit_node));
		}
	}

	/**
	 * Gets the POR - power on reset value of the SFR.
	 *
	 * @return the POR
	 */
	public String getPOR() {
		return get(node, "por");
	}

	/**
	 * Gets the MCLR - master clear reset value of the SFR.
	 *
	 * @return the MCLR
	 */
	public String getMCLR() {
		return get(node, "mclr");
	}

	/**
	 * Gets the id of NMMR address. If not present, returns a null.
	 *
	 * @return the NMMR id
	 */
	public Long getNMMRID() {
		// The default is null, so an SFR without an nmmrid attribute yields null rather than a
		// number.
		return FDOM.get2(node, "nmmrid", FDOM.STRING2LONG, null);
	}

	/**
	 * Gets the List of Freeze bits of the SFR.
	 *
	 * @return the Freeze bits
	 */
	public List<FreezeBit> getFreezeBits() {
		// This returns the internal list itself, so a caller that changes it changes this SFR.
		return freezeBits;
	}

}
