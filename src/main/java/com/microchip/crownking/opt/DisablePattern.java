/*
 * Turns the option named by idref off when a token fully matches the expression.
 */
package com.microchip.crownking.opt;

public class DisablePattern extends Pattern
{
	public DisablePattern(String expr, String idref)
	{
		super(expr, idref);
	}

	@Override
	public int match(OptionBook book, String token, String nextToken)
	{
		// An empty expression never matches, and the result counts consumed tokens, so nextToken
		// is never used.
		if(expr.length() > 0 && token.matches(expr))
		{
			book.assignOption(idref, false);
			return 1;
		}
		return 0;
	}
}
