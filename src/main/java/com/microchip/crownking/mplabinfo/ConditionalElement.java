/*
 * Decides whether an XML element applies, based on its if and ifnot attributes and a Properties
 * set. init reads both attributes and strips ${ and }. setProperties supplies the values. emit
 * then evaluates the if expression, or, when if is empty, the negated ifnot expression.
 * Expressions are || of && of names with an optional leading !, and && binds tighter; there are no
 * parentheses.
 */
package com.microchip.crownking.mplabinfo;

import java.util.Properties;

import org.w3c.dom.Node;

public class ConditionalElement extends DeviceDendron {

    protected String includeIfPropertyName; // if=""
    protected String includeIfNotPropertyName; //ifnot=""
    protected final static String ATTRIBUTE_IF = "if";
    protected final static String ATTRIBUTE_IFNOT = "ifnot";
    protected Node emitterNode; // This is the node as it is in the XML document.
    protected Properties properties;
    
    public ConditionalElement(Node emitterNode) {
        this.emitterNode = emitterNode;
        properties = null;
    }
    
    /**
     * Null properties or empty attributes mean emit. With ifnot="foo" and foo absent, the
     * expression returns its default true, so emit gives false. With if="foo" and foo absent, it
     * gives false as well.
     */
    public boolean emit() {
        boolean res = false;
        if (properties==null)
            res =  true;
        else if (includeIfPropertyName != null && includeIfPropertyName.length() > 0) {
            res = getBooleanValueOfPropertyExpression(includeIfPropertyName, false);
        } else if (includeIfNotPropertyName != null && includeIfNotPropertyName.length() > 0) {
            res = !getBooleanValueOfPropertyExpression(includeIfNotPropertyName, true);
        }
        else
            res =  true;
        return res;
    }
    
    /**
     * Read a property as a boolean; a string counts as true only if it
     * equals "true", ignoring case.
     * @param propertyName
     * @param defaultValue
     * @return 
     */
    protected boolean getBooleanValueOfProperty(String propertyName, boolean defaultValue) {
        boolean res = defaultValue;
        if (properties != null && properties.containsKey(propertyName)) {
            Object o = properties.get(propertyName);
            // A Boolean value is used as is and a String must equal "true", ignoring case; values
            // of any other type keep the default.
            if (o instanceof Boolean != false)
                res = (Boolean) o;
            else if (o instanceof String) {
                String s = (String)o;
                if (s.equalsIgnoreCase("true"))
                    res = true;
                else
                    res = false;
            }
        }
        return res;
    }
    
    /**
     * Handle cases like foo || !bar
     * 
     * @param propertyExpression
     * @param defaultValue
     * @return 
     */
    protected boolean getBooleanValueOfPropertyExpression(String propertyExpression, boolean defaultValue) {
        // Example: "a && !b || c" with a="true", b absent and default false. The first term yields
        // true for a and !false for !b, so true is returned without reading c.
        boolean res = defaultValue;
        if (properties != null) {
            if (propertyExpression.contains("||")) {
                String[] orExpressions = propertyExpression.split("\\|\\|");
                for (int orIndex = 0; orIndex < orExpressions.length ; orIndex++) {
                   String orExpression = orExpressions[orIndex].trim();
                    if (orExpression.contains("&&")) {
                       res = getBooleanValueOfPropertyHandlingAndOperator(orExpression, defaultValue);
                        if (res) {
                            // For the OR case, we can stop earlier
                            return res;
                        } 
                   } else {
                       res = getBooleanValueOfPropertyHandlingNegativeOperator(orExpression, defaultValue);
                        if (res) {
                            // For the OR case, we can stop earlier
                            return res;
                     } 
                   }
                }
            } else {
                res = getBooleanValueOfPropertyHandlingAndOperator(propertyExpression, defaultValue);
            }
        }
        return res;
    }
    
    private boolean getBooleanValueOfPropertyHandlingAndOperator(String propertyExpression, boolean defaultValue) {
        boolean res = defaultValue;
        if (propertyExpression.contains("&&")) {
            String[] andExpresions = propertyExpression.split("\\&\\&");
            for (int i = 0; i < andExpresions.length; i++) {
                String prop = andExpresions[i].trim();
                res = getBooleanValueOfPropertyHandlingNegativeOperator(prop, defaultValue);
                // For the AND case, we can stop early
                if (!res)
                    return res;
            }
        } else {
                res = getBooleanValueOfPropertyHandlingNegativeOperator(propertyExpression, defaultValue);
            }
        return res;
    }

    /**
     * Only one leading ! is removed, so "!!a" looks up the property named "!a". The default is
     * inverted too.
     */
    private boolean getBooleanValueOfPropertyHandlingNegativeOperator(String propertyExpression, boolean defaultValue) {
        boolean res = defaultValue;
        propertyExpression = propertyExpression.trim();
        boolean invert = false;
        if (propertyExpression.startsWith("!")) {
            invert = true;
            propertyExpression = propertyExpression.substring(1);
        }
        res = getBooleanValueOfProperty(propertyExpression, defaultValue);
        res ^= invert;
        return res;
    }
    
    public Properties getProperties() {
        return properties;
    }
    
    /**
     * Removes every "${" and "}", so "${foo} || ${bar}" becomes "foo || bar".
     */
    private String trimPropertyName(String propName) {
        String res = propName;
        res = res.replace("${", "");
        res = res.replace("}", "");
        return res;
    }
    
    void init() throws MakefileXMLException {
        includeIfPropertyName = trimPropertyName(getElse(emitterNode, ATTRIBUTE_IF, ""));
        includeIfNotPropertyName = trimPropertyName(getElse(emitterNode, ATTRIBUTE_IFNOT, ""));
    }
    
    /**
     * Null makes emit always return true.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
