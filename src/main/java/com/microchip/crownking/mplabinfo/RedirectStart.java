/*
 * Holds the settings of a redirect-start emitter element: init reads four attributes from the
 * emitter node into fields, and the getters and isChop expose them. Callers must run init before
 * isChop, since type stays null until init assigns it.
 */
package com.microchip.crownking.mplabinfo;

import org.w3c.dom.Node;

public class RedirectStart extends BasicEmitter
{
    private String type;                    // either "chop" or nothing.
    private final String ATTRIBUTE_TYPE = "type";

    private final String ATTRIBUTE_VALUE_TYPE_CHOP = "chop";
    private final String ATTRIBUTE_FIRST_PREFIX = "firstprefix";
    private String firstPrefix;
    private final String ATTRIBUTE_REST_PREFIX = "restprefix";
    private String restPrefix;

    private final String ATTRIBUTE_CHOP_SEPARATOR = "chopseparator";
    private String chopSeparator;

    public RedirectStart(Node emitterNode)
    {
        super(emitterNode);
    }

    @Override
    void init() throws MakefileXMLException
    {
        super.init();
        // The fallbacks passed here are empty strings, except for chopSeparator, which gets a
        // single space.
        this.type = getElse(emitterNode, ATTRIBUTE_TYPE, "");
        this.firstPrefix = getElse(emitterNode, ATTRIBUTE_FIRST_PREFIX, "");
        this.restPrefix = getElse(emitterNode, ATTRIBUTE_REST_PREFIX, "");
        this.chopSeparator = getElse(emitterNode, ATTRIBUTE_CHOP_SEPARATOR, " ");
    }

    public String getChopSeparator()
    {
        return chopSeparator;
    }

    public String getType()
    {
        return this.type;
    }

    public String getFirstPrefix()
    {
        return firstPrefix;
    }

    public String getRestPrefix()
    {
        return restPrefix;
    }

    public boolean isChop()
    {
        // This is a case-sensitive match, so a type of "Chop" or the empty fallback gives false.
        return this.type.equals(ATTRIBUTE_VALUE_TYPE_CHOP);
    }
}
