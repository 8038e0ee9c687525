/*
 * Reads beginaddr, endaddr and checksumalgo from the node as Longs once at construction, each with
 * null passed as the FDOM.get2 default; the getters return those stored values.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.FDOM;

import org.w3c.dom.Node;

public class Checksum {
    private Long beginaddr;
    private Long endaddr;
    private Long checksumalgo;

    public Checksum(Node node) {
        this.beginaddr = FDOM.get2(node, "beginaddr", FDOM.STRING2LONG, null);
        this.endaddr = FDOM.get2(node, "endaddr", FDOM.STRING2LONG, null);
        this.checksumalgo = FDOM.get2(node, "checksumalgo", FDOM.STRING2LONG, null);
    }
    
    public Long getBeginAddr() { return beginaddr; }
    public Long getEndAddr() { return endaddr; }
    public Long getChecksumAlgo() { return checksumalgo; }

}
