/*
 * Assigns the whole property value, without splitting it, to the option idref in the book and
 * always reports success.
 */
package com.microchip.crownking.opt;

public class StringPropertyPattern extends PropertyPattern
{
	public StringPropertyPattern(String expr, String idref)
	{
		super(expr, idref);
	}
	
	@Override
	protected boolean assignPropertyValue(OptionBook book, String propValue)
	{
		book.assignOption(idref, propValue);
		return true;
	}
}
