/*
 * Field variant that counts as hidden when either the ishidden or the isidehidden flag reads true;
 * a missing flag counts as false.
 */
package com.microchip.mplab.crownkingx;

import com.microchip.crownking.edc.Field;

import org.w3c.dom.Node;

public class xField extends Field {

	// Constructors
	public xField(Node node) {
		super(node);
	}

	// Accessors
	@Override
	public Boolean isHidden() {
		return getAsBooleanElse(node, "ishidden", false) || getAsBooleanElse(node, "isidehidden", false);
	}
}
