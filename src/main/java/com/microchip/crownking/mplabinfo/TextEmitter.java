/*
 * Emitter whose init requires a non-empty text attribute and takes an optional separator, storing
 * both in fields inherited from BasicEmitter.
 */
package com.microchip.crownking.mplabinfo;

import org.w3c.dom.Node;

public class TextEmitter extends BasicEmitter
{
    private static final String ATTRIBUTE_TEXT = "text";

    public TextEmitter(Node emitterNode)
    {
        super(emitterNode);
    }

    @Override
    void init() throws MakefileXMLException
    {
        super.init();
        this.text = getElse(emitterNode, ATTRIBUTE_TEXT, "");
        this.separator = getElse(emitterNode, "separator", "");

        // A missing attribute and text="" both reach quit.
        if (text.length() == 0)
            quit("TextEmitter::init, textemitter, did not find text attribute");
    }
}
