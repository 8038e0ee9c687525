/*
 * Joins strings with a separator, optionally quoting each token and normalizing its slashes. The
 * first token is handled before the loop so the separator lands only between tokens.
 */
package com.microchip.crownking.opt.util;

import java.util.Iterator;
import java.util.List;

public class StringJoiner
{
	public static String join(List<String> tokens, String separator)
	{
		return join(tokens, separator, false, null);
	}


	public static String join(
		List<String> tokens,
		String separator,
		boolean autoquote,
		String slashNormalizationPolicy
	)
	{
		// An empty list yields an empty string.
		Iterator<String> iterator = tokens.iterator();
		StringBuilder builder = new StringBuilder();
		if (iterator.hasNext())
		{
			String token = iterator.next();

			// Quoting happens before normalization, so slashes inside the quotes are rewritten
			// too; for example, policy "unix" turns a\b into "a/b".
			if (autoquote)
			{
				token = StringQuoter.quote(token);
			}

			if (slashNormalizationPolicy != null)
			{
				// Any other policy string, such as an empty one, leaves slashes untouched.
				if (slashNormalizationPolicy.equals("auto") ||
					slashNormalizationPolicy.equals("unix") ||
					slashNormalizationPolicy.equals("dos"))
				{
					token = SlashNormalizer.normalize(token,
						slashNormalizationPolicy);
				}
			}

			builder.append(token);
		}
		while (iterator.hasNext())
		{
			String token = iterator.next();

			if (autoquote)
			{
				token = StringQuoter.quote(token);
			}

			if (slashNormalizationPolicy != null)
			{
				if (slashNormalizationPolicy.equals("auto") ||
					slashNormalizationPolicy.equals("unix") ||
					slashNormalizationPolicy.equals("dos"))
				{
					token = SlashNormalizer.normalize(token,
						slashNormalizationPolicy);
				}
			}

			builder.append(separator + token);
		}
		return builder.toString();
	}
}
