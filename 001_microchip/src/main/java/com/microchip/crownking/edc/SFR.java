package com.microchip.crownking.edc;

import org.w3c.dom.Node;

public class SFR extends Register {
    public SFR(Node node) {
        super(node);
    }

    public String getPOR() {
        return get(node, "por");
    }

    public String getMCLR() {
        return get(node, "mclr");
    }
}
