/*
 * Parses one makeRule element into its attributes and an ordered list of emitter objects. The
 * constructor only stores the node, so init must run before the getters return parsed data; until
 * then the strings are null and the booleans false. init reads each attribute with a default,
 * rejects a rule without an id, then walks the child elements accepted by FindNodesPredicate. For
 * each child it builds the matching emitter, calls that emitter's init, and appends it, so the
 * emitters keep document order. Every validation failure goes through quit, which logs the message
 * and throws MakefileXMLException.
 */
package com.microchip.crownking.mplabinfo;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Parses the MakeRule tag in makefilewriter
 * Descends from MakeElement.
 *
 */
public class MakeRuleEmitterXML extends MakeElement {
	

    // list of possible tags inside the makerule tag.
    private static final String ELEMENT_OPTIONEMITTER = "optionEmitter";
    private static final String ELEMENT_REDIRECTSTART = "redirectStart";
    private static final String ELEMENT_REDIRECTCHANGE = "redirectChange";
    private static final String ELEMENT_REDIRECTSTOP = "redirectStop";
    /**
     * Local names the child filter accepts; children with any other name never reach the if-chain
     * in init.
     */
    private String[] possibleEmitters = {
    	ELEMENT_TEXTEMITTER,
    	ELEMENT_OPTIONEMITTER,
    	ELEMENT_REDIRECTSTART,
    	ELEMENT_REDIRECTCHANGE,
    	ELEMENT_REDIRECTSTOP,
    };

    // the needed data elements
    private String prerequisites;
    private String prerequisitesNoSource;
    private String mimeTypes;
    private String target;
    private boolean markAsPhony;
    private boolean finalStep;
    private String commandLineProvider;
    
    // the emitters - i.e. the child tags inside the makerule tag
    private List<BasicEmitter> emitters = new ArrayList<BasicEmitter>();

    // xml names for our attributes and elements
    private static final String ATTRIBUTE_PREREQUISITES = "prerequisites";
    private static final String ATTRIBUTE_PREREQUISITES_NO_SOURCE = "prerequisitesnosource";
    private static final String ATTRIBUTE_MIME_TYPES = "mimetypes";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_TARGET = "target";
    private static final String ATTRIBUTE_PHONY = "markasphony";
    private static final String ATTRIBUTE_FINAL= "final";
    private static final String ATTRIBUTE_COMMAND_LINE_PROVIDER = "commandlineprovider";
    private String runtimeClass;
    private String id;
 
    public boolean isPhony() {
		return markAsPhony;
	}

	public boolean isFinal() {
		return finalStep;
	}

	public String getTarget() {
		return target;
	}

	public MakeRuleEmitterXML(Node node) {
        super(node);
    }

    /**
     * Parses the node and reads all the information out of it.
     * @throws MakefileXMLException
     */
    public void init() throws MakefileXMLException {
        this.prerequisites = this.getElse(myNode, ATTRIBUTE_PREREQUISITES, "");
        this.prerequisitesNoSource = this.getElse(myNode, ATTRIBUTE_PREREQUISITES_NO_SOURCE, "");
        this.mimeTypes = this.getElse(myNode, ATTRIBUTE_MIME_TYPES, "");
        this.target = this.getElse(myNode, ATTRIBUTE_TARGET, "");
        this.runtimeClass = this.getElse(myNode, ATTRIBUTE_RUNTIMECLASS, "");
        this.id = this.getElse(myNode, ATTRIBUTE_ID, "");
        this.markAsPhony = this.getAsBooleanElse(myNode, ATTRIBUTE_PHONY, false);
        // Unlike markAsPhony, which defaults to false, a rule without the final attribute counts
        // as a final step.
        this.finalStep = this.getAsBooleanElse(myNode, ATTRIBUTE_FINAL, true);
        this.commandLineProvider = this.getElse(myNode, ATTRIBUTE_COMMAND_LINE_PROVIDER, "");
        
        // The id is required because MakefileWriterXML looks rules up by comparing this value in
        // getMakeRuleByID.
        if (id.length() == 0) {
            this.quit("makeRuleXML::init, missing attribute id");
        }
        
        // peel off all the (child) emitter tags 
        List<Node> emitterNodes = children(myNode, new MakeElement.FindNodesPredicate(possibleEmitters));         
        for (Node emitterNode : emitterNodes) {
        	String emitterType = emitterNode.getLocalName();
        	if (emitterType.equals(ELEMENT_TEXTEMITTER)) {
        		// we just found a <textemitter> node. 
        		String textAttribute = getElse(emitterNode, ATTRIBUTE_TEXT, "");
        		// getElse returns the "" default both when the attribute is absent and when it is
        		// empty, so both cases are rejected here.
        		if (textAttribute.length() > 0) {
        			TextEmitter te = new TextEmitter(emitterNode);
        			te.init();
        			this.emitters.add(te);
        		} else {
        			this.quit("makeRuleXML::init, textemitter, did not find text attribute");
        		}
        	} else if (emitterType.equals(ELEMENT_OPTIONEMITTER)) {
        		// Each non-text emitter checks its own attributes in its init; for example,
        		// OptionEmitter quits when idref is missing.
        		OptionEmitter oe = new OptionEmitter(emitterNode);
        		oe.init(); 
        		this.emitters.add(oe);
        	} else if (emitterType.equals(ELEMENT_REDIRECTSTART)) {
        		RedirectStart rs = new RedirectStart(emitterNode);
        		rs.init(); 
        		this.emitters.add(rs);        		
        	} else if (emitterType.equals(ELEMENT_REDIRECTCHANGE)) {
        		RedirectChange rs = new RedirectChange(emitterNode);
        		rs.init(); 
        		this.emitters.add(rs);        		
        	} else if (emitterType.equals(ELEMENT_REDIRECTSTOP)) {
        		RedirectStop rs = new RedirectStop(emitterNode);
        		rs.init(); 
        		this.emitters.add(rs);        		
        	} else {
        		// This branch runs only when possibleEmitters holds a name that has no branch
        		// above.
        		this.quit("makeRuleXML::init, found unknown emitter type "+emitterType);
        	}
        }
    }
    

	/**
	 * Returns the internal list itself, so callers see, and can change, the parsed emitters.
	 */
	public List<BasicEmitter> getEmitters() {
		return emitters;
	}


	public String getPrerequisites() {
		return prerequisites;
	}


	public String getPrerequisitesNoSource() {
		return prerequisitesNoSource;
	}


	public String getMimeTypes() {
		return mimeTypes;
	}
	
    public String getRuntimeClass() {
		return runtimeClass;
	}

	public String getId() {
		return id;
	}
	
	public String getCommandLineProvider() {
		return commandLineProvider;
	}
}
