/*
 * Holds an int derived from a template: evaluate expands the template against given properties and
 * converts the text; getValue returns the latest result.
 */
package com.microchip.crownking.opt.util;

import java.util.Properties;

public class DynamicInteger extends DynamicValue
{
	protected int value;


	public DynamicInteger()
	{
	}


	public DynamicInteger(String template)
	{
		super (template);
	}


	@Override public void evaluate(Properties contextProps)
	{
		String stringValue = PropertyEvaluator.evaluate(template, contextProps);
		value = PermissiveIntegerConversion.str2int(stringValue);
	}


	public int getValue()
	{
		return value;
	}
}
