/*
 * Maps common boolean spellings to Boolean values, with an overload falling back to a default.
 */
package com.microchip.crownking.opt.util;

public class PermissiveBooleanConversion
{
	/**
	 * Only exact "0"/"1" and, in any case, no/yes and false/true match; anything else, including
	 * padded text, gives null.
	 */
	public static Boolean str2bool(String s)
	{
		if (s.equals("0") ||
			s.compareToIgnoreCase("no") == 0 ||
			s.compareToIgnoreCase("false") == 0)
		{
			return false;
		}
		else if (s.equals("1") ||
			s.compareToIgnoreCase("yes") == 0 ||
			s.compareToIgnoreCase("true") == 0)
		{
			return true;
		}

		return null;
	}

	public static boolean str2bool(String s, boolean defaultValue)
	{
		Boolean b = str2bool(s);
		if (b == null)
		{
			return defaultValue;
		}
		return b;
	}
}
