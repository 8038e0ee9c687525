/*
 * Turns the option named by idref on when a token fully matches the expression.
 */
package com.microchip.crownking.opt;

public class EnablePattern extends Pattern
{
	public EnablePattern(String expr, String idref)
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
			book.assignOption(idref, true);
			return 1;
		}
		return 0;
	}
}
