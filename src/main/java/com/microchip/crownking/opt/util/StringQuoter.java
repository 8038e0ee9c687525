package com.microchip.crownking.opt.util;

public class StringQuoter
{
	/**
	 * Always yields one pair of double quotes around the trimmed text. Inner quotes are dropped,
	 * not escaped. Example: a\ b"c becomes "a bc".
	 */
	public static String quote(String s)
	{
		return "\"" + s.trim()
			// Unescape escaped spaces
			.replaceAll("\\\\ ", " ")
			// Remove quotation marks.
			.replaceAll("\"", "")
			+ "\"";
	}
}
