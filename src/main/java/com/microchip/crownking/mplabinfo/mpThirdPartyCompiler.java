/*
 * Describes a third-party compiler toolchain from its XML element, reading the version, customizer
 * node names, executable file names, include paths and build output formats on demand. All three
 * constructors pass straight to mpLanguageToolchain.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.opt.OptionLanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class mpThirdPartyCompiler extends mpLanguageToolchain implements OptionLanguage.Signature.Provider{
	public mpThirdPartyCompiler(Document doc) throws Anomaly, SAXException, IOException, ParserConfigurationException, MakefileXMLException {
		super(doc);
	}

	public mpThirdPartyCompiler(Node node) throws MakefileXMLException {
		super(node);
	}
	
	public mpThirdPartyCompiler(Node node, ClassLoader classloader) throws MakefileXMLException {
		super(node,classloader);
	}

	public String getVersion(){
		Node versionNode = first("version");
		String version = null;
		// Returns null when there is no version element.
		if(versionNode != null){
			version = get(versionNode, "name");
		}
		return version;
	}
	
	@Override
	public String getName(){
		return get(node, "name");
	}
	@Override
	public List<String> getToolCustomizerNodeNames(){
		// Collects the names of the customizerNode elements nested inside the first top-level
		// customizerNode, or gives an empty list when there is none.
		List<String> names=new ArrayList<String>();
		Node customizerNode = first("customizerNode");
		if(customizerNode != null){
			for (Node childNode : children(customizerNode, "customizerNode")){
				names.add(get(childNode, "name"));
			}
		}

		return names;
	}
	
	@Override
	public String getToolchainCustomizerNodeName(){
		Node customizerNode = first("customizerNode");
		// Returns null rather than an empty string when there is no customizerNode.
		if(customizerNode != null){
			return get(customizerNode, "name");
		}
		return null;		
	}

	public String getExecutableFilename(String nodeName){
		// nodeName selects which child element's file attribute is returned; null when that
		// element is absent.
		Node compilerNode=first(nodeName);
		if(compilerNode!=null){
			return get(compilerNode, "file");	
		}else{
			return null;
		}
	}

	
	public String[] getIncludePaths(){
		Node includePathsNode=first("includepaths");
		String paths;
		if(includePathsNode!=null){
			paths = get(includePathsNode, "value");
			// Semicolon-separated, so "a;b" gives ["a", "b"]; the result is null when the element
			// is missing or its value is empty.
			if(paths != null && paths.length() > 0){
				return paths.split(";");
			}
		}
		return null;
	}

	public String getProductionBuildOutputFileFormat(){
		Node makefileWriterNode=first("makefileWriter");
		String value = null;
		if(makefileWriterNode!=null){
			List<Node> children = children(makefileWriterNode, "outputFilenameSuffixProvider");
			// Only the value of the first outputFilenameSuffixProvider child is used; the result
			// is null without makefileWriter or such a child.
			if(children != null && children.isEmpty() == false){
				value = get(children.get(0), "value");
			}
		}
		return value;
	}
	public String getDebugBuildOutputFileFormat(){
		Node makefileWriterNode=first("makefileWriter");
		String value = null;
		if(makefileWriterNode!=null){
			List<Node> children = children(makefileWriterNode, "debuggableextension");
			// Same rule, applied to the first debuggableextension child.
			if(children != null && children.isEmpty() == false){
				value = get(children.get(0), "value");
			}
		}
		return value;
	}
	
}
