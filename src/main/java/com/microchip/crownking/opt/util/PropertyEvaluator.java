/*
 * Expands ${key} placeholders in a template with values from a Properties set; a null template
 * gives an empty result.
 */
package com.microchip.crownking.opt.util;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyEvaluator
{
	/**
	 * Group 1 captures the text between the braces, which may be empty; a ${ with no closing brace
	 * stays as plain text.
	 */
	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]*)\\}"); // ${foo}

	// Replaces each ${key} of the template by the key's property value ("" when unset).
	public static String evaluate(String template, Properties contextProps)
	{
		if (template == null)
		{
			return "";
		}

		Matcher matcher = PROPERTY.matcher(template);
		StringBuffer result = new StringBuffer();
		while (matcher.find())
		{
			// A missing key and null properties both give "", so "a${x}b" becomes "ab"; with x=1
			// it becomes "a1b".
			String value = (contextProps == null) ? "" : contextProps.getProperty(matcher.group(1), "");
			// quoteReplacement keeps $ and \ in a value literal; without it appendReplacement
			// would read them as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
