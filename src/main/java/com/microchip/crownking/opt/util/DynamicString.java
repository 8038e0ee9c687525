/*
 * Holds the text from expanding a template against properties; getValue returns an empty string
 * until evaluate runs.
 */
package com.microchip.crownking.opt.util;

import java.util.Properties;

public class DynamicString extends DynamicValue
{
	protected String value = "";


	public DynamicString()
	{
	}


	public DynamicString(String template)
	{
		super (template);
	}


	@Override public void evaluate(Properties contextProps)
	{
		value = PropertyEvaluator.evaluate(template, contextProps);
	}


	public String getValue()
	{
		return value;
	}
}
