package com.microchip.crownking.mplabinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Node;

/**
 * MakefileWriterXML parses the information that tells it either how to generate Makefile's
 * from its descendants, or which external class to use to generate a makefile.
 * The descendants are only parsed when no external class is given.
 *
 */
public class MakefileWriterXML extends DeviceDendron { 
	private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();
	
	private Node makefileWriterNode;
	private MakeCode makeCode;
	private List<MakeRuleEmitterXML> makeRules;
	private String makefileWriterClassName;
	private boolean checkOs;
	private boolean addDependencies;
	private Map<String, Build> mapBuildIDToBuildInfo;
	private Map<String, String> mapInputToOutputExtensions;
	
	// the build types we understand
	public static final String APPLICATION_TYPE = "standalone";
	public static final String LIBRARY_TYPE = "archive";
	
	
	// attribute naming an external java class that writes the makefile
	public static final String ATTRIBUTE_CLASS = "class";
	public static final String ATTRIBUTE_IDREF = "idref";
	public static final String ATTRIBUTE_BUILDTYPE = "buildtype";
	public static final String ATTRIBUTE_CHECKOS = "checkos";
	public static final String ATTRIBUTE_ADD_DEPENDENCIES = "adddependencies";
	public static final String ATTRIBUTE_RUNTIMECLASS = "runtimepropertiesclass";
	
	// child elements and their attributes
	public static final String ELEMENT_MAKERULE = "makeRule";
	public static final String ELEMENT_MAKECODE = "makeCode";
	public static final String ELEMENT_BUILD = "build";
	public static final String ELEMENT_INPUT_TO_OUTPUT_EXTENSION = "inputToOutputExtensionMap";
	public static final String ATTRIBUTE_SRC = "src";
	public static final String ATTRIBUTE_DST = "dst";

	private String runtimeClass;
	
	MakefileWriterXML(Node makefileWriterNode) {
		this.makefileWriterNode = makefileWriterNode;
		this.makeRules = new ArrayList<MakeRuleEmitterXML>();     // init them here, so that even if not in a deviceinfo file, 
		this.mapBuildIDToBuildInfo = new HashMap<String, Build>(); // they are at least allocated and empty
		this.mapInputToOutputExtensions = new HashMap<String, String>();
	}
	
	/** 
	 * Parses the makefileWriter node and its children. Rebuilds all lists every time we are called
	 */
	void init() throws MakefileXMLException {
		// A non-empty class attribute short-circuits all other parsing: checkOs, addDependencies,
		// runtimeClass, makeCode, rules and builds are then left as they were.
		this.makefileWriterClassName = this.getElse(makefileWriterNode, ATTRIBUTE_CLASS, "");
		
		// if makefileWriterClassName is provided, it must point to an external java Class so no further work is required here.
		if (this.makefileWriterClassName.length() == 0) {
			this.checkOs = this.getAsBooleanElse(makefileWriterNode, ATTRIBUTE_CHECKOS, false);
			this.addDependencies = this.getAsBooleanElse(makefileWriterNode, ATTRIBUTE_ADD_DEPENDENCIES, false);
			this.runtimeClass = this.getElse(makefileWriterNode, ATTRIBUTE_RUNTIMECLASS, "");
	        // Each collection is cleared before refilling so a repeated init does not mix old and
	        // new entries; if quit throws partway, it holds only the entries parsed so far.
	        this.mapInputToOutputExtensions.clear();
	        List<Node> extNodes = children(makefileWriterNode, new SpecificNodePredicate(MakefileWriterXML.ELEMENT_INPUT_TO_OUTPUT_EXTENSION));
	        for (Node extNode : extNodes) {
	            String src = this.getElse(extNode, ATTRIBUTE_SRC, "");
	            String dst = this.getElse(extNode, ATTRIBUTE_DST, "");
	            if (src.length() == 0) {
	            	this.quit("MakefileWriterXML::init, found element inputToOutputExtensionMap with no attribute src");
	            }
	            if (dst.length() == 0) {
	            	this.quit("MakefileWriterXML::init, found element inputToOutputExtensionMap with no attribute dst");
	            }
	            // A repeated src overwrites the earlier mapping, so the last one found wins.
	            this.mapInputToOutputExtensions.put(src, dst);
	        }
	        
	        // parse the optional makeCode element
	        List<Node> makeCodeElements = children(makefileWriterNode, new SpecificNodePredicate(ELEMENT_MAKECODE));
	        // Reset first so a re-parse without a makeCode element does not keep the previous one;
	        // zero elements leave it null, more than one is an error.
	        this.makeCode = null;
	        if (makeCodeElements.size() != 0) {
		        if (makeCodeElements.size() == 1) {
		        	this.makeCode = new MakeCode(makeCodeElements.get(0));
		        	this.makeCode.init();
		        } else {
		        	this.quit("MakefileWriterXML::init, found more that one element of type " +
		        			 ELEMENT_MAKECODE);
		        }
	        }
	        
	        
			List<Node> toolNodes = children(makefileWriterNode, new SpecificNodePredicate(MakefileWriterXML.ELEMENT_MAKERULE));
	        this.makeRules.clear();
	        // Rule ids are not checked for uniqueness; with duplicates, getMakeRuleByID returns
	        // the first.
	        for (Node toolNode : toolNodes) {
	            MakeRuleEmitterXML cle = new MakeRuleEmitterXML(toolNode);
	            cle.init();
	            this.makeRules.add(cle);
	        }
	        
	        // now build the builds
	        List<Node> buildNodes = children(makefileWriterNode, new SpecificNodePredicate(MakefileWriterXML.ELEMENT_BUILD));
	        this.mapBuildIDToBuildInfo.clear();
	        // Only buildtype values standalone and archive are accepted, and each becomes the map
	        // key; a second build of the same type replaces the first.
	        for (Node buildNode : buildNodes) {
	           String buildType = this.getElse(buildNode, ATTRIBUTE_BUILDTYPE, "");
	           if (buildType.length() == 0) {
	        	   this.quit("MakefileWriterXML::init, build node missing required attribute "+ATTRIBUTE_BUILDTYPE);
	           } else if (!buildType.equals(APPLICATION_TYPE) && !buildType.equals(LIBRARY_TYPE)) {
	        	   this.quit("MakefileWriterXML::init, build invalid id "+buildType+". Expected one of "+APPLICATION_TYPE+" or "+LIBRARY_TYPE);
	           } else {
	        	   Build build = new Build(buildNode);
	        	   build.init();
	        	   this.mapBuildIDToBuildInfo.put(buildType, build);
	           }
	        }
		}	
	}
	
	private void quit(String message) throws MakefileXMLException {
		logger.info(message);
		throw new MakefileXMLException(message);
	}
	
	private boolean isMakeRuleValid(String stepName) {
		boolean res = false;
		for (MakeRuleEmitterXML makeRule : this.makeRules) {
			if (makeRule.getId().equals(stepName)) {
				res = true;
				break;
			}
		}
		return res;
	}

	/** Getter */
	public String getMakefileWriterClass() {
		return makefileWriterClassName;
	}

	public String getRuntimeClass() {
		return runtimeClass;
	}
	/**
	 * Will return null if not found
	 * @param id
	 */
	public MakeRuleEmitterXML  getMakeRuleByID(String id) {
		MakeRuleEmitterXML res = null;
		// Linear search by id; returns null when no rule matches.
		for (MakeRuleEmitterXML cle : this.makeRules) {
			if (cle.getId().equals(id)) {
				res = cle;
				break;
			}
		}
		return res;
	}
	


	/**
	 * @param id
	 * @return null if not found, or the requested build object
	 */
	public Build getBuildByID(String id) {
		Build res = null;
		
		if (this.mapBuildIDToBuildInfo.containsKey(id)) {
			res = this.mapBuildIDToBuildInfo.get(id);
		}
		
		return res;
	}
	
	/**
	 * Get a list of all the supported build ids
	 */
	public Set<String> getListOfBuildIDs() {
		// Returns the map's live key view, so it changes when init runs again and does not support
		// adding.
		return this.mapBuildIDToBuildInfo.keySet();
	}
	
	/**
	 * @return - the object describing what to do when building an application or null
	 */
	public Build getApplicationBuild() {
		return this.getBuildByID(APPLICATION_TYPE);
	}
	
	/**
	 * @return optional make tags from the parsed makeCode tag.
	 */
	public MakeCode getMakeCode() {
		return this.makeCode;
	}

	
	/**
	 * @return - the object describing what to do when building an archive or null
	 */
	public Build getLibraryBuild() {
		return this.getBuildByID(LIBRARY_TYPE);
	}

	public List<MakeRuleEmitterXML> getMakeRules() {
		// Returns the internal list itself; it is cleared and refilled in place on each init.
		return this.makeRules;
	}

	public boolean isCheckOs() {
		return this.checkOs;
	}

	public Map<String, String> getMapInputToOutputExtensions() {
		return mapInputToOutputExtensions;
	}

	public boolean isAddDependencies() {
		return addDependencies;
	}
	
}
