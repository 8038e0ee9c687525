/*
 * Binds the Dendron base to the mp prefix and its URI, and adds a predicate that keeps only child
 * elements with a given local name in that namespace.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Dendron;

import org.w3c.dom.Node;

public class DeviceDendron extends Dendron {

    protected static final String URI = "http://crownking/mplab";
    protected static final String NS = "mp";

    public DeviceDendron() {
        super(URI, NS);
    }

    /**
     * Selects only element nodes of the given local name in this namespace.
     */
    public static class SpecificNodePredicate implements NodePredicate {

        private String nodeName;

        SpecificNodePredicate(String name) {
            nodeName = name;
        }

        @Override
        public boolean test(Node n) {
            // Elements in another namespace, or in none, fail even when the local name matches.
            return n.getNodeType() == Node.ELEMENT_NODE
                    && URI.equals(n.getNamespaceURI())
                    && n.getLocalName().contentEquals(nodeName);
        }
    }

}
