package com.microchip.crownking.opt.util;

public class SlashNormalizer
{
	/**
	 * Any policy other than "dos" or "auto", including "unix", gives a forward slash. A null
	 * policy throws.
	 */
	public static String normalize(String s, String policy)
	{
		// Unix slash is the default replacement
		String newSlash = "/";

		if (policy.equals("dos"))
		{
			// This literal is two backslashes. replaceAll reads them as one literal backslash.
			newSlash = "\\\\";
		}
		else
		if (policy.equals("auto"))
		{
			// On Windows, use the backslash. Otherwise
			// we adopt the Unix slash.
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("win"))
			{
				newSlash = "\\\\";
			}
		}

		// Example: " a//b\\c " becomes "a/b/c" under the unix policy.
		return s.trim().replaceAll("[/\\\\]+", newSlash);
	}
}
