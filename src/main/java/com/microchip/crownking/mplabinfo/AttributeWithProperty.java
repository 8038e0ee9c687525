package com.microchip.crownking.mplabinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a raw attribute value that may be a single ${name} reference and expands it from the given
 * Properties.
 */
public class AttributeWithProperty {
    protected final String unexpandedValue;
    protected final String separator;
    protected final Properties properties;
    protected static final String PROPERTIES_REG_EXP = "\\$\\{[a-z,A-Z,0-9,_,\\-,\\.]+\\}"; // ${foo-bar_baz.foobar}
    public static final String DELIMITER_FOR_LISTS = ";";
            
    protected final Pattern pattern;
    protected final Matcher matcher;
    
    public AttributeWithProperty(Properties properties, String unexpandedValue, String separator) {
        this.properties = properties;
        this.unexpandedValue = unexpandedValue;
        this.separator = separator;
        // put regular expression for a property name into the match
        pattern = Pattern.compile(PROPERTIES_REG_EXP);
        // The matcher is shared and stateful. The getters reset it before matching, and concurrent
        // calls on one instance would interfere.
        matcher = pattern.matcher(unexpandedValue);
    }
    
    /**
     * Take a decorated property name (${foobar}) and strip off the decoration.
     * 
     * @param decoratedName
     * @return the bare property name, or an empty string if it is not decorated
     */
    protected String stripPropertyName(String decoratedName) {
        // Example: "${foo}" gives "foo".
        String res = "";
        if (decoratedName.contains("${") && decoratedName.contains("}"))
            res = decoratedName.substring(
                    decoratedName.indexOf("$")+2, decoratedName.indexOf("}"));
        return res;
    }
    
    protected String expandMacro(String macroName) {
        // A value holding the list delimiter is joined with the separator.
        List<String> asList = expandMacroAsList(macroName);
        StringBuilder res = new StringBuilder();
        int counter = 0;
        for (String aValue : asList) {
            res.append(aValue);
            counter++;
            // The separator goes only between values: ["a","b"] with "," gives "a,b".
            if (counter != asList.size())
                res.append(separator);
        }
        return res.toString();
    }
    
    protected List<String> expandMacroAsList(String macroName) {
        // A missing property expands to "", which gives a one-element list holding "".
        String macroValue =  properties.getProperty(macroName, "");
        List<String> res = new ArrayList<>();
        if (macroValue.contains(DELIMITER_FOR_LISTS)) {
            // "a;b" gives [a, b]. split drops trailing empty strings, so "a;" gives [a].
            String[] splitValues = macroValue.split(DELIMITER_FOR_LISTS);
            for (String oneValue : splitValues) {
                res.add(oneValue);
            }
        } else {
            res.add(macroValue);
        }
        return res;
    }
    
    /**
     * ${foo} is replaced by the value of the property foo.
     * 
     * @return the unexpanded value if it is not a single property reference,
     *         the expanded value otherwise
     */
    public String getExpandedValue() {
        String res = unexpandedValue; // Assume no macro is used
        matcher.reset();
        // matches() needs the whole value to be one reference, so "x${foo}" is returned unchanged.
        if (matcher.matches()) {
            String propertyName = stripPropertyName(matcher.group());
            res = expandMacro(propertyName);
        }
        return res;
    }
    
    public List<String> getExpandedValueAsList() {
          List<String> res = new ArrayList<>();
        matcher.reset();
        if (matcher.matches()) {
            String propertyName = stripPropertyName(matcher.group());
            res = expandMacroAsList(propertyName);
        } else {
            res.add(unexpandedValue);
        }
        return res;
    }
    
    public boolean containsProperty() {
        // True only when the entire value is a single ${name} reference.
        return matcher.matches();
    }

}
