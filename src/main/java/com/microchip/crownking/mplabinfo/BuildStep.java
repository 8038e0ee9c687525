/*
 * Models one buildStep element as a conditional element that names a tool through its idref
 * attribute. init must run before getID: it reads if and ifnot through the base class, then
 * requires a non-empty idref and logs and throws MakefileXMLException when it is absent.
 */
package com.microchip.crownking.mplabinfo;

import java.util.logging.Logger;

import org.w3c.dom.Node;

public class BuildStep extends ConditionalElement {
    
    private final static Logger logger =
                PackageLoggingImpl.getInstance().getLogger();
    
    // What is the ID of the tool we are going to use in this build step
    private String id; 
    
    public BuildStep(Node emitterNode) {
        super(emitterNode);
    }
    
    @Override
    void init() throws MakefileXMLException {       
        super.init();
        
        id = getElse(emitterNode, "idref", "");
        if (id.length() == 0)
            quit("Build::init, found buildStep with missing attribute idref");
    }

    public String getID() {
        return id;
    }
    
    protected void quit(String message) throws MakefileXMLException {
        logger.info (message);
        throw new MakefileXMLException (message);
    }
    
}
