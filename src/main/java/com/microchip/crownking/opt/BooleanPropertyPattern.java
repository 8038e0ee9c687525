/*
 * Applies a property value to a boolean option through the permissive text-to-boolean conversion.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.opt.util.PermissiveBooleanConversion;

public class BooleanPropertyPattern extends PropertyPattern
{
	public BooleanPropertyPattern(String expr, String idref)
	{
		super(expr, idref);
	}
	
	@Override
	protected boolean assignPropertyValue(OptionBook book, String propValue)
	{
		// Unrecognized text returns false without touching the book; recognized text is assigned
		// to idref and returns true.
		Boolean b = PermissiveBooleanConversion.str2bool(propValue);
		if(b == null)
			return false;
	
		book.assignOption(idref, b);
		return true;
	}
}
