/*
 * Wraps a build XML element. init reads the output and debuggable extension attributes, each
 * defaulting to an empty string, then creates one BuildStep per buildStep child in the mp
 * namespace and initializes each in document order. The constructor only stores the node, so init
 * must run before the getters give useful values; until then the extensions are null and the step
 * list is empty. A step without idref makes init throw after logging, and the steps already built
 * stay in the list.
 */
package com.microchip.crownking.mplabinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Node;

public class Build extends DeviceDendron {
    private final static Logger logger =
            PackageLoggingImpl.getInstance().getLogger();
    
    private Node build;
    // This is the link to the information about the build
    private List<BuildStep> buildSteps; // This is a list of the buildSteps
    
    public final static String ELEMENT_BUILDSTEP = "buildStep"; 
    public final static String ATTRIBUTE_OUTPUT_EXTENSION = "outputextension"; 
    public final static String ATTRIBUTE_DEBUGGABLE_EXTENSION = "debuggableextension"; 
    
    private String outputExtension; 
    private String debuggableExtension;
    
     public String getOutputFilenameSuffix() {
        return outputExtension;
    }
    
    public String getDebuggableFilenameSuffix() {
        return debuggableExtension;
    }
    
    /**
     * Returns the class attribute of the outputFilenameSuffixProvider element found by first, or
     * null when there is none.
     */
    public String getOutputFilenameSuffixProvider() {
        Node provider_node = first("outputFilenameSuffixProvider");
        if (provider_node != null)
             return get(provider_node, "class");
        else
            return null;
    }
    
    public String getDebuggableFilenameSuffixProvider() {
        Node provider_node = first("debuggableFilenameSuffixProvider");
        if (provider_node != null)
             return get(provider_node, "class");
        else
            return null;
    }
    
    public List<String> getBuildStepsIDs() {
        List<String> res = new ArrayList<>();
        for (BuildStep bs : buildSteps) {
            res.add(bs.getID());
        }
        return res;
    }
    
    public List<BuildStep> getBuildSteps() {
        // Returns the internal list itself, so changes made by callers are seen here.
        return buildSteps;
    }
    
    Build(Node build) {
        this.build = build;
        node = build;
        buildSteps = new ArrayList<>();
    }
    
    protected void quit(String message) throws MakefileXMLException {
        logger.info(message);
        throw new MakefileXMLException(message);
    }
    
    void init() throws MakefileXMLException {
        
        outputExtension = getElse(build,ATTRIBUTE_OUTPUT_EXTENSION, "");
        debuggableExtension = getElse(build,ATTRIBUTE_DEBUGGABLE_EXTENSION, "");
        
        List<Node> buildStepsXML = children(build, new SpecificNodePredicate(ELEMENT_BUILDSTEP));
        for (Node step : buildStepsXML) {
            BuildStep buildStep = new BuildStep(step);
            buildStep.init();
            buildSteps.add(buildStep);
        }
    }
}
