/*
 * Dendron built with empty URI and namespace strings, plus a predicate that selects child nodes by
 * element name.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Dendron;

import org.w3c.dom.Node;

public class PluginBoardDendron extends Dendron {
	private static final String URI = "";
	private static final String NS = "";

	public PluginBoardDendron() {
		super(URI, NS);
	} // PluginBoardDendron

	public static class SpecificNodePredicate implements NodePredicate {

        private String nodeName;

        SpecificNodePredicate(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        public boolean test(Node n) {
            // Matches element nodes on local name alone, with no namespace check, unlike
            // MakeElement.FindNodesPredicate.
            return n.getNodeType() == Node.ELEMENT_NODE &&
                    n.getLocalName().contentEquals(nodeName);
        }
    }
}
