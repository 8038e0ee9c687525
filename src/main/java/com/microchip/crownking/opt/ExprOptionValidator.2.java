/*
 * Validates text by requiring it to match a regular expression in full, and explains any failure
 * in a message.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;

import java.util.Properties;

public class ExprOptionValidator implements Option.Validator {

    protected String expr;

    public ExprOptionValidator clone() {
        return new ExprOptionValidator(this.expr);
    }

    public ExprOptionValidator(String expr) {
        this.expr = expr;
    }

    public void setRuntimeProperties(Properties contextProps) {
    }

    public void setOptionValueMap(OptionValueMap optionValueMap) {
    }

    /**
     * Delegates to validate and keeps only the verdict.
     */
    public boolean isValid(String text) {
        return validate(text).first.booleanValue();
    }

    public Pair<Boolean, String> validate(String text) {
        // String.matches requires the whole text to match, e.g. expr "[0-9]+" rejects "12a" even
        // though it starts with digits.
        boolean isValid = text.matches(expr);

        String whyInvalid = "";
        if (! isValid)
            whyInvalid = "'" + text + "' does not match regular expression '" + expr + "'.";

        return new Pair<Boolean, String>(Boolean.valueOf(isValid), whyInvalid);
    }
}
