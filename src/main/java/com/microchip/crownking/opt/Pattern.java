package com.microchip.crownking.opt;

/**
 * A Pattern is a matching structure that maintains an association between user
 * input (commands or menu properties) and the resulting run-time algorithm. A
 * pattern might, for instance, match a case-sensitive literal '-g' as input and
 * show the consequences as a reference to an option ID, which the library
 * client can contextualize. Each pattern that the library client uses is an
 * instance of Pattern or its derived classes.
 *
 */
public abstract class Pattern
{

    public Pattern(String expr, String idref)
    {
        this.expr = expr;
        this.idref = idref;
    }

    /**
     * PropertyPattern returns 1 when a token matches and 0 when it cannot; callers read the result
     * as a count.
     */
    public abstract int match(OptionBook book, String token, String nextToken);

    /**
     * Does nothing by default; subclasses that hold other patterns can override it.
     */
    public void addPattern(Pattern pattern)
    {
    }

    public String getIDRef()
    {
        return idref;
    }

    /**
     * The usage moniker is the expression text given at construction.
     */
    public String getUsageMoniker()
    {
        return expr;
    }

    protected String expr;
    protected String idref;
}
