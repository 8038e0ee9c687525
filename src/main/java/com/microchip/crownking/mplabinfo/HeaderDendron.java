/*
 * Sets up a Dendron with empty URI and namespace strings and offers a predicate that selects
 * element nodes by local name.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Dendron;

import org.w3c.dom.Node;

public class HeaderDendron extends Dendron {
    
    private static final String URI="";
    private static final String NS="";
    
    static public class SpecificNodePredicate implements Dendron.NodePredicate {
        
                
        SpecificNodePredicate( String name ) {
            nodeName=name;
        }


        @Override
        public boolean test( Node n ) {
            // The node type is checked first, so getLocalName is called only on elements; the name
            // match is exact and case-sensitive.
            return ( (n.getNodeType()==Node.ELEMENT_NODE) && n.getLocalName().contentEquals(nodeName));
        }

        private String nodeName;
    
    }  
    
    public HeaderDendron()  {
        super( URI, NS );
    }
    
}
