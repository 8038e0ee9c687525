package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Dendron;

import java.util.logging.Logger;

import org.w3c.dom.Node;

/**
 * Base class for all tags in the makefile writer section
 *
 */
public class MakeElement extends DeviceDendron {
    private final static Logger logger = PackageLoggingImpl.getInstance().getLogger();

    // list of tags that we peel off - so we can differentiate
    protected static final String ATTRIBUTE_RUNTIMECLASS = "runtimepropertiesclass";
    protected static final String ATTRIBUTE_TEXT = "text";
    protected static final String ELEMENT_TEXTEMITTER = "textEmitter";
    
    // lots of code uses this - store solely in the base class
    protected Node myNode;	

	public MakeElement(Node node) {
		myNode = node;
	}
	
    /**
     * Accepts only element nodes in the crownking/mplab namespace whose local name is in the given
     * list; an empty list accepts nothing.
     */
    public static class FindNodesPredicate implements Dendron.NodePredicate {
        private String[] nodeNames;

        FindNodesPredicate(String[] nodeNames) {
            this.nodeNames = nodeNames;
        }

        public boolean test(Node n) {                
            boolean res = false;
            if (n.getNodeType() == Node.ELEMENT_NODE &&
            	n.getNamespaceURI().contentEquals("http://crownking/mplab")) {
                for (String nodeName : nodeNames) {
                    if (n.getLocalName().contentEquals(nodeName)) {
                        res = true;
                        break;
                    }
                }
            } 
            return res;
        }
    }


	/**
	 * Logs at info level, then always throws, so code after a call to quit in the same branch
	 * never runs.
	 */
	protected void quit(String message) throws MakefileXMLException {
		logger.info(message);
		throw new MakefileXMLException(message);
	}
}
