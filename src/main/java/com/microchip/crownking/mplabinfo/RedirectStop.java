/*
 * An emitter with no settings of its own, built entirely by the BasicEmitter constructor.
 */
package com.microchip.crownking.mplabinfo;

import org.w3c.dom.Node;

public class RedirectStop extends BasicEmitter
{
    public RedirectStop(Node emitterNode)
    {
        super(emitterNode);
    }
}
