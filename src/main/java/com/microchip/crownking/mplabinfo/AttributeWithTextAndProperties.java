/*
 * Expands every ${name} reference inside a longer text and keeps the text around each one. A
 * reference becomes the property's value, with ;-separated parts joined by the separator, and an
 * unknown property becomes empty. Example: "-I${a}/x" with a="p;q" and separator " " gives "-Ip
 * q/x".
 */
package com.microchip.crownking.mplabinfo;

import java.util.Properties;

public class AttributeWithTextAndProperties extends AttributeWithProperty {

    public AttributeWithTextAndProperties(Properties properties, String unexpandedValue, String separator) {
        super(properties, unexpandedValue, separator);
    }
    
    @Override
    public String getExpandedValue() {
       StringBuilder res = new StringBuilder();
        int lastPropertyFoundAt = 0;
        boolean foundOne = false;
        matcher.reset();
        while (matcher.find()) {
            foundOne = true;
            String propertyName = stripPropertyName(matcher.group());
            int start = matcher.start();
            int end = matcher.end();
            res.append(unexpandedValue.substring(lastPropertyFoundAt, start));
            res.append(expandMacro(propertyName));
            lastPropertyFoundAt = end;
        }
        if (foundOne) {
            if (lastPropertyFoundAt < unexpandedValue.length())
                res.append(unexpandedValue.substring(lastPropertyFoundAt, unexpandedValue.length()));
            return res.toString();
        } else {
            // Without any reference the original string is returned unchanged.
            return unexpandedValue;
        }
   }
    
}
