package com.microchip.crownking.mplabinfo;

import org.w3c.dom.Node;

/**
 * Redirect emitter that additionally reads a separator used to chop off
 * text following the redirect file name.
 *
 */
public class RedirectChange extends BasicEmitter {

	/**
	 * The separator to look for when chopping off the file name from arguments with both the filename and other arguments after it
	 */
	private final String ATTRIBUTE_CHOP_SEPARATOR = "chopseparator";
	
	private String chopSeparator;

	public RedirectChange(Node emitterNode) {
		super(emitterNode);
	}


	@Override
	void init() throws MakefileXMLException {
		super.init();
    	// The default chop separator is a single space, so a value like "out.txt -x" would be cut
    	// at that space.
    	this.chopSeparator = this.getElse(this.emitterNode, ATTRIBUTE_CHOP_SEPARATOR, " ");		
	}


	public String getChopSeparator() {
		return chopSeparator;
	}
}
