package com.microchip.crownking.mplabinfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Parses the "makeCode" tag in the makefilewriters file
 * Reuses tags from the MakeElement class
 *
 */
public class MakeCode extends MakeElement {
	// list of tags we can have inside the makeCode tag
    private String[] possibleEmitters = {
    		ELEMENT_TEXTEMITTER,
    };
    
    // parsed data elements
    private String runtimeClass;
    /**
     * Holds only text emitters, in the order children returns them; init appends without clearing,
     * so each instance should be initialised once.
     */
    private List<TextEmitter> emitters = new ArrayList<TextEmitter>();
    
	public MakeCode(Node node) {
		super(node);
	}

	/**
	 * extracts all the info from the makeCode tag
	 * @throws MakefileXMLException
	 */
	public void init() throws MakefileXMLException {
        runtimeClass = getElse(myNode, ATTRIBUTE_RUNTIMECLASS, "");
        
        // peel off all the (child) emitter tags
        List<Node> emitterNodes = children(myNode, new MakeElement.FindNodesPredicate(possibleEmitters));         
        for (Node emitterNode : emitterNodes) {
        	String emitterType = emitterNode.getLocalName();
        	// Every name listed in possibleEmitters needs a branch here, otherwise a matching
        	// child ends in quit.
        	if (emitterType.equals(ELEMENT_TEXTEMITTER)) {
        		// we just found a <textemitter> node. 
        		String textAttribute = getElse(emitterNode, ATTRIBUTE_TEXT, "");
        		// An empty text attribute is rejected before the emitter is built, so no
        		// TextEmitter is created for one.
        		if (textAttribute.length() > 0) {
        			TextEmitter te = new TextEmitter(emitterNode);
        			te.init();
        			this.emitters.add(te);
        		} else {
        			this.quit("MakeCode::init, textemitter, did not find text attribute");
        		}
        	} else {
        		this.quit("MakeCode::init, found unknown emitter type "+emitterType);
        	}
        }
	}
	
	/**
	 * @return - the name of the runtime properties class
	 */
    public String getRuntimeClass() {
		return runtimeClass;
	}

	/**
	 * @return - list of pure text emitters.
	 */
	public List<TextEmitter> getEmitters() {
		return emitters;
	}

}
