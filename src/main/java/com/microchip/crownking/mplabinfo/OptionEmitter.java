package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.opt.optDendron;

import org.w3c.dom.Node;

public class OptionEmitter extends BasicEmitter {

	// string literals
    
	/** Reference to the group in which to search for idref */
	private static final String ATTRIBUTE_GROUPIDREF = "groupidref";
    
	/** idref used to support the various attributes, options and properties in various tags */
	private static final String ATTRIBUTE_IDREF="idref";
    
	/** Whether to transform the data */
	private static final String ATTRIBUTE_TRANSFORM="transform";
    
	/** String to search for when transforming */
	private static final String ATTRIBUTE_FROM="from";

	/** Replacement string when transforming */
	private static final String ATTRIBUTE_TO="to";
    
    /** Can we expand its option? */
    private static final String ATTRIBUE_EXPAND = "expand";
	
	// Attributes attached to text tag
	/** id of build tool to which the emitted options corresponds to */
	private String idref;
    
	/** prefix applied to each word */
	private String prefix;
    
	/**
	 * true if transformation were requested.
	 * If true, the paramer properties 'from' and 'to' must be used
	 * and each occurance of from will be replaced by to in the setting's data.
	 */
	private boolean transform;
    
	/** What string to search for in the settings data if transform is true */
	private String from;
	
	/** What string to replace in the settings data if transform is true */
	private String to;
	
	/** true if parameter is an aggregate (list) */
	private boolean expand;

	/** Group which to search for idref */
	private String group;
    
	public OptionEmitter(Node emitterNode) {
		super(emitterNode);
	}

	/**
	 * Gets the data from our node
     *  @throws MakefileXMLException
     */
    @Override
    void init() throws MakefileXMLException {
    	super.init();

    	// group is read through a new optDendron rather than this object's getElse.
    	this.group = new optDendron().getElse(emitterNode, ATTRIBUTE_GROUPIDREF, "");
    	// Sets the separator field inherited from BasicEmitter, after super.init has run.
    	this.separator = this.getElse(emitterNode, "separator", "");
    	this.idref = this.getElse(emitterNode, ATTRIBUTE_IDREF, "");
    	this.prefix = this.getElse(emitterNode, "prefix", "");
		this.transform = this.getAsBooleanElse(emitterNode, ATTRIBUTE_TRANSFORM, false);
		// from and to are read regardless of transform and are not validated, so a transform with
		// an empty from is accepted here.
		this.from = this.getElse(emitterNode, ATTRIBUTE_FROM, "");
		this.to = this.getElse(emitterNode, ATTRIBUTE_TO, "");
    	this.expand = this.getAsBooleanElse(emitterNode, ATTRIBUE_EXPAND, false);
    	
    	// idref is the only required attribute; it is checked after all reads, so quit fires with
    	// every field already set.
    	if (this.idref.length() == 0) {
    		this.quit("OptionEmitter:init, missing "+ATTRIBUTE_IDREF);
    	}
    }

	public boolean isExpand() {
		return expand;
	}

	public String getIdref() {
		return idref;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getGroup() {
		return group;
	}

	public boolean getTransform() {
		return transform;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	
}
