package com.microchip.crownking.mplabinfo;

import java.util.logging.Logger;

import org.w3c.dom.Node;

/**
 * Base for emitters. Adds debug/production restrictions, macro-detection exclusion and the
 * flag-file marker on top of the if/ifnot conditions.
 */
abstract public class BasicEmitter extends ConditionalElement {
    private final static Logger logger =
            PackageLoggingImpl.getInstance().getLogger();
    
    protected String separator;
    
    protected String text; // Any text that is to be emitted goes into it
    
    protected final static String ATTRIBUTE_SEPARATOR = "separator"; 
    protected final static String ATTRIBUTE_PREFIX = "prefix"; 
    private final static String ATTRIBUTE_ONLYDEBUG = "onlydebug";
    private final static String ATTRIBUTE_ONLYPRODUCTION = "onlyproduction";
    public final static String ATTRIBUTE_EXCLUDE = "macroDetectionExclude";
    public final static String ATTRIBUTE_IS_FLAGS = "isflags"; 
    
    private boolean onlyDebug; // This Emitter will emit only for a debug build
    private boolean onlyProduction; // This Emitter will emit only for a productionbuild
    
    // Cleared when the emitter is excluded from compiler macro detection
    private boolean compilerMacroRelevant;
    
    // Set when the emission is meant for flag files
    private boolean isEmissionForFlagFiles;
    
    public boolean isOnlyDebug() {
        return onlyDebug;
    }

    public boolean isOnlyProduction() {
        return onlyProduction;
    }

    public boolean isRelevantForCompilerMacros() {
        return compilerMacroRelevant;
    }

    public boolean isFlags() {
        return isEmissionForFlagFiles;
    }
    
    public BasicEmitter(Node emitterNode) {
        super(emitterNode);
    }

    @Override
    void init() throws MakefileXMLException {
        super.init(); // Move the ConditionalElement members into place
                
        // if and ifnot are used by ConditionalElement
        onlyDebug = getAsBooleanElse(emitterNode, ATTRIBUTE_ONLYDEBUG, false);
        onlyProduction = getAsBooleanElse(emitterNode, ATTRIBUTE_ONLYPRODUCTION, false);
        // The attribute is inverted: an emitter without macroDetectionExclude is relevant for
        // compiler macros.
        compilerMacroRelevant = !getAsBooleanElse(emitterNode, ATTRIBUTE_EXCLUDE, false);
        
        isEmissionForFlagFiles = getAsBooleanElse(emitterNode, ATTRIBUTE_IS_FLAGS, false);
        // Both restrictions together would leave no build kind to emit for, so the element is
        // rejected.
        if (onlyDebug && onlyProduction)
            quit("TextEmitter::init, textemitter, found both onlydebug and onlyproduction both set to true");
                
    }
    
    public String getText() {
        return text;
    }

    public String getSeparatorAttribute() {
        return separator;
    }
    
    /**
     * Logs the message and always throws, so callers can treat a call as the end of init.
     */
    protected void quit(String message) throws MakefileXMLException {
        logger.info (message);
        throw new MakefileXMLException (message);
    }
}
