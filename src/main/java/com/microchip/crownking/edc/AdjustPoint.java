/*
 * Wraps a gap node with a caller-given address: the unimplemented value comes from the node's
 * unimplval, or 0xFF (255) if unset, and the size from getThingWidth on that node.
 */
package com.microchip.crownking.edc;

import org.w3c.dom.Node;

// An address gap entry: its address, width and the value for unimplemented data.
public class AdjustPoint extends edcDendron {    
    private long address = 0x00L;
    private Node gapNode = null;
    private final long DEFAULT_UNIMPL_VAL = Long.parseLong("FF", 16);
    
    AdjustPoint (long address, Node node){
        this.address = address;
        this.gapNode = node;
    }
    
    public long getUnimplVal() {
        return getAsLongElse(gapNode, "unimplval", DEFAULT_UNIMPL_VAL);
    }
    
    public long getSize() {
        return getThingWidth(gapNode);
        
    }
    
    public long getAddress() {
        return address;
    }
    
    public Node getNode(){
        return gapNode;
    }
}
