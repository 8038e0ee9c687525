/*
 * Base for values computed from a string template: setTemplate stores the template, and each
 * subclass works out its value in evaluate from a set of context properties.
 */
package com.microchip.crownking.opt.util;

import java.util.Properties;

public abstract class DynamicValue
{
	protected String template = "";


	public DynamicValue()
	{
	}


	public DynamicValue(String template)
	{
		this.template = template;
	}


	public String getTemplate()
	{
		return template;
	}


	public void setTemplate(String template)
	{
		this.template = template;
	}


	public abstract void evaluate(Properties contextProps);
}
