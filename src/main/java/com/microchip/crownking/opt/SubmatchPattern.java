package com.microchip.crownking.opt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * A pattern that takes an option's value from the command line:
 * - from the token itself, when it matches expr: the regex groups named
 *   submatchname and submatchname2 are assigned to idref and idref2;
 * - or from the next token, when the token matches firstexpr and the next
 *   token matches secondexpr (any non-empty token when secondexpr is empty):
 *   the next token is assigned to idref and both tokens are consumed.
 * The child patterns then match the value taken (the first match wins).
 */
public class SubmatchPattern extends Pattern
{
	protected String firstExpr;
	protected String secondExpr;
	protected String idref2;
	protected String submatchName;
	protected String submatchName2;
	protected List<Pattern> patterns = new ArrayList<Pattern>();

	public SubmatchPattern(String expr, String firstExpr, String secondExpr, String idref, String idref2, String submatchName, String submatchName2)
	{
		super(expr, idref);
		this.firstExpr = firstExpr;
		this.secondExpr = secondExpr;
		this.idref2 = idref2;
		this.submatchName = submatchName;
		this.submatchName2 = submatchName2;
	}

	@Override
	public void addPattern(Pattern pattern)
	{
		patterns.add(pattern);
	}

	@Override
	public int match(OptionBook book, String token, String nextToken)
	{
		if(expr.length() > 0)
		{
			// The regex must match the whole token; it is compiled again on every call.
			Matcher matcher = java.util.regex.Pattern.compile(expr).matcher(token);
			if(matcher.matches())
			{
				// With no submatch name the value is null, so nothing is assigned and no child
				// runs, yet the token still counts as consumed.
				String value = (submatchName.length() > 0) ? matcher.group(submatchName) : null;
				assign(book, idref, value);
				if(submatchName2.length() > 0)
					assign(book, idref2, matcher.group(submatchName2));
				matchChildren(book, value);
				return 1;
			}
		}

		if(firstExpr.length() > 0 && token.matches(firstExpr) && nextToken.length() > 0
			&& (secondExpr.length() == 0 || nextToken.matches(secondExpr)))
		{
			assign(book, idref, nextToken);
			matchChildren(book, nextToken);
			// Returning 2 tells the caller the next token was consumed too.
			return 2;
		}
		return 0;
	}

	@Override
	public String getUsageMoniker()
	{
		if(firstExpr.length() > 0)
			return firstExpr + " <" + idref + ">";
		return expr;
	}

	private void assign(OptionBook book, String idref, String value)
	{
		// An empty idref means the value is only passed on to the children.
		if(value != null && idref.length() > 0)
			book.assignOption(idref, value);
	}

	private void matchChildren(OptionBook book, String value)
	{
		if(value == null)
			return;
		for(Pattern pattern : patterns)
			if(pattern.match(book, value, "") > 0)
				return;
	}
}
