/*
 * Matches property tokens of the form key=value and hands the value to a subclass's
 * assignPropertyValue, which decides whether the assignment succeeds. match splits at the first
 * '=', so "a=b=c" gives key "a" and value "b=c"; nextToken is ignored, and the result is 1 for a
 * successful assignment, 0 otherwise.
 */
package com.microchip.crownking.opt;

public abstract class PropertyPattern extends Pattern
{

    public PropertyPattern(String expr, String idref)
    {
        super(expr, idref);
    }

    @Override
    public int match(OptionBook book, String prop, String nextToken)
    {

        int equalPos = prop.indexOf("=");
        if (equalPos >= 0)
        {
            String propKey = prop.substring(0, equalPos);
            String propValue = prop.substring(equalPos + 1);

            // An empty expr means the key must equal idref exactly.
            if (expr.length() == 0 && idref.equals(propKey))
            {
                if (assignPropertyValue(book, propValue))
                {
                    return 1; // Possible
                }
            }

            // String.matches needs expr to match the whole key as a regular expression, e.g. expr
            // "opt\..*" accepts key "opt.level".
            if (propKey.matches(expr) && assignPropertyValue(book, propValue))
            {
                return 1;
            }
        }
        // A token without '=' never matches.
        return 0; // Impossible
    }

    // ==========================================================================
    // PropertyPattern stubs
    // --------------------------------------------------------------------------
    protected abstract boolean assignPropertyValue(OptionBook book, String propValue);

}
