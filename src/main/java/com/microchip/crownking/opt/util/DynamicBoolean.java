/*
 * Holds a boolean derived from a template string: evaluate expands the template against properties
 * and converts the text, using false when it isn't recognized.
 */
package com.microchip.crownking.opt.util;

import java.util.Properties;

public class DynamicBoolean extends DynamicValue
{
	protected boolean value;

	@Override public DynamicBoolean clone()
	{
		DynamicBoolean clone = new DynamicBoolean(template);
		clone.value = value;
		return clone;
	}


	public DynamicBoolean()
	{
		super ("false");
	}


	public DynamicBoolean(String template)
	{
		super (template);
	}


	@Override public void evaluate(Properties contextProps)
	{
		String stringValue = PropertyEvaluator.evaluate(template, contextProps);
		value = PermissiveBooleanConversion.str2bool(stringValue, false);
	}


	public boolean getValue()
	{
		return value;
	}


	/**
	 * A null consequent gives false; otherwise a true value returns the consequent unchanged and a
	 * false value returns its negation.
	 */
	public boolean getConditionalValue(Boolean consequent)
	{
		if (consequent == null)
		{
			return false;
		}

		if (getValue())
		{
			return consequent;
		}
		else
		{
			return !consequent;
		}
	}
}
