package com.microchip.crownking.opt.util;

public class PermissiveIntegerConversion
{
	// Accepts decimal, 0x/# hexadecimal and 0-prefixed octal; anything else gives 0.
	public static int str2int(String s)
	{
		try
		{
			// Trims first. Values out of int range also give 0, e.g. "2147483648". A null argument
			// throws NullPointerException.
			return Integer.decode(s.trim());
		}
		catch (NumberFormatException x)
		{
			return 0;
		}
	}
}
