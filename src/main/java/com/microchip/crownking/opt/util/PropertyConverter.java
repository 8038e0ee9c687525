/*
 * Static helpers look up a property by key and convert it, answering null or a caller-supplied
 * default when the key is missing or its text won't convert.
 */
package com.microchip.crownking.opt.util;

import java.util.Properties;

public class PropertyConverter extends Properties
{
	public static Boolean getAsBoolean(Properties props, String key)
	{
		String value = props.getProperty(key);
		if (value == null) return null;
		return PermissiveBooleanConversion.str2bool(value);
	}


	/**
	 * Both a missing key and unrecognized text such as "maybe" produce dflt.
	 */
	public static boolean getAsBooleanElse(Properties props, String key, boolean dflt)
	{
		String value = props.getProperty(key);
		if (value == null)
		{
			return dflt;
		}

		Boolean b = PermissiveBooleanConversion.str2bool(props.getProperty(key));
		if (b == null)
		{
			return dflt;
		}
		else
		{
			return b;
		}
	}


	/**
	 * Parsing is strict Integer.parseInt, so " 5" or "0x10" give null.
	 */
	public static Integer getAsInteger(Properties props, String key)
	{
		String value = props.getProperty(key);
		if (value == null) return null;

		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException x)
		{
			return null;
		}
	}


	/**
	 * Unlike the others this is an instance method, so calling it needs a PropertyConverter
	 * object.
	 */
	public Integer getAsIntegerElse(Properties props, String key, int dflt)
	{
		String value = props.getProperty(key);
		if (value == null)
		{
			return dflt;
		}

		Integer n = getAsInteger(props, key);
		if (n == null)
		{
			return dflt;
		}
		else
		{
			return n;
		}
	}


	/**
	 * A missing key counts as empty; a value of spaces does not.
	 */
	public static boolean isEmpty(Properties props, String key)
	{
		String value = props.getProperty(key);
		if (value == null)
		{
			return true;
		}
		return (value.length() == 0);
	}
}
