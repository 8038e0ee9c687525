package com.microchip.crownking.opt;

public class StringListPropertyPattern extends PropertyPattern
{
	public StringListPropertyPattern(String expr, String idref)
	{
		super(expr, idref);
	}
	
	// The value holds the list's items separated by ';'; each is appended.
	@Override
	protected boolean assignPropertyValue(OptionBook book, String propValue)
	{
		// Empty items, as from ";;" or a leading ';', are skipped rather than assigned.
		for(String item : propValue.split(";"))
			if(item.length() > 0)
				book.assignOption(idref, item);
		return true;
	}
}
