/*
 * Wraps one platform-tool XML element and answers questions about it by reading its attributes and
 * child elements when asked. Each constructor sets the node and then runs initEverything, which
 * splits the development-platform list, builds per-device support maps either from the shared
 * DeviceSupport instance or from device elements under deviceSupport, and finally fills the
 * makefile map keyed by configuration-object id. Configuration-object ids, customizer names and
 * signatures come from the plain child elements and, when a fact-provider element names a class,
 * from an instance of that class created through the classLoader field. Those providers can load
 * only when the two-argument Node constructor supplied a class loader.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Stream;
import com.microchip.crownking.opt.OptionLanguage;
import com.microchip.crownking.opt.optDendron;
import com.microchip.crownking.opt.util.PermissiveBooleanConversion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Information about a Platform Tool, read from its XML node.
 */
public class mpPlatformTool extends DeviceDendron implements OptionLanguage.Signature.Provider {
	/**
	 * Set from the deviceSupport element's lookInMplab attribute during initEverything; true
	 * selects lookup in the shared DeviceSupport data rather than in nested device elements.
	 */
	private boolean lookInMplab = false;
	private String toolNameInDeviceSupport = "";
	private String debuggerInDeviceSupport = "";
	private String programmerInDeviceSupport = "";
	/**
	 * Holds one map when support comes from a single tool name or from device elements, and two
	 * maps when separate debugger and programmer names are given: index 0 for the debugger, index
	 * 1 for the programmer.
	 */
	private List<Map<String, DeviceSupport.ToolSupport>> mapDeviceToToolSupport = new LinkedList<Map<String, DeviceSupport.ToolSupport>>();
	/**
	 * Device names gathered while support is built; in the debugger-plus-programmer case each pass
	 * adds every device again, so names can repeat.
	 */
	private List<String> listOfDevices = new ArrayList<String>();
	
	public Document getDoc() {
		return node.getOwnerDocument();
	}
	
	/**
	 * Stays null unless the two-argument Node constructor supplies it; while it is null,
	 * loadClassByName returns null and every fact provider is skipped.
	 */
	private ClassLoader classLoader = null;
	
	protected List<String> developmentPlatforms;
	
	/**
	 * A null document raises Anomaly; otherwise the root element becomes the tool node.
	 */
	public mpPlatformTool(Document doc) throws Anomaly, SAXException, IOException, ParserConfigurationException {
		if (doc == null)
			throw new Anomaly();
		
		node = doc.getDocumentElement();
		
		initEverything();
		
	}
	
	public mpPlatformTool(Node node, ClassLoader classLoader) {
		this.node = node;
		this.classLoader = classLoader;
		initEverything();
	}
	
	public mpPlatformTool(Node node) {
		this.node = node;
		initEverything();
	}
	
	public String getID() {
		return get(node, "id");
	}
	
	public String getName() {
		return get(node, "name");
	}
	
	public String getUSBVendorID() {
		return get(node, "usbvid");
	}
	
	public String getVendor() {
		return get(node, "vendor");
	}
	
	public String getProduct() {
		return get(node, "product");
	}
	/**
	 * A null or empty isskde attribute gives false; any other value is converted by str2boolean.
	 */
	public boolean isSKDE(){
		String skde = get(node, "isskde");
		if(skde != null && "".equals(skde)==false){
			return str2boolean(skde);
		}else{
			return false;
		}
	}

	public boolean isLicensedDebugger(){
		String licenseddebugger = get(node, "islicenseddebugger");
		// Same rule as isSKDE, applied to the islicenseddebugger attribute.
		if(licenseddebugger != null && "".equals(licenseddebugger)==false){
			return str2boolean(licenseddebugger);
		}else{
			return false;
		}
	}

	/**
	 * Returns the first entry of getUSBProductIDs, so for "a:b" this is "a".
	 */
	public String getUSBProductID() {
		return getUSBProductIDs().get(0);
	}
	
	public List<String> getUSBProductIDs() {
		String pidAttribute = get(node, "usbpid");
		ArrayList<String> res = new ArrayList<String>();
		
		// A value such as "1:2" yields ["1", "2"]; String.split drops trailing empty strings, so
		// "1:" yields just ["1"]. Without a colon the whole value becomes the single entry.
		if(pidAttribute.contains(":")) {
			res.addAll(Arrays.asList(pidAttribute.split(":")));
		} else {
			res.add(pidAttribute);
		}
		return(res);
	}
	
	/*
	 * Header debugging is supported only for the ICD3, PICkit3 and RealICE platform tools.
	 */
	public boolean isHeaderDebuggingSupported() {
		boolean result = false;
		String platformToolID = this.getID();
		// The id attribute is matched case-insensitively, so "icd3platformtool" also qualifies.
		if("ICD3PlatformTool".equalsIgnoreCase(platformToolID) 
				|| "PICkit3PlatformTool".equalsIgnoreCase(platformToolID) 
				|| "RealICEPlatformTool".equalsIgnoreCase(platformToolID)){
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns the development platforms in which this platform tool is supported,
	 * in the order they are listed in the "developmentplatforms" attribute.
	 */
  public List<String> getDevelopmentPlatforms() {
    return(this.developmentPlatforms);
  }
	
  public String getClassName(){
		return get(node, "class");
	}
  public String getRuntimePropertiesClassName(){
		return get(node, "runtimepropertiesclass");
	}
  public String getFlavor(){
		// The third argument to getElse is the flavor used when the attribute is absent.
		return getElse(node, "platformtoolflavor", "debuggerProgrammer");
	}
  
	/**
	 * Boxed result: the first hasCapability child whose id equals idref decides the value through
	 * PermissiveBooleanConversion, and null means no child lists the capability, so callers must
	 * check before unboxing. idref must be non-null because equals is called on it.
	 */
	public Boolean hasCapability(String idref) {
		for(Node hasCapabilityNode : children(node, "hasCapability")){
			if(idref.equals(get(hasCapabilityNode, "id"))){
				return PermissiveBooleanConversion.str2bool(get(hasCapabilityNode, "bool"));
			}
		}
		return null;
	}

	public String getConfigurationObjectID(){
		// Only the first configurationObject child is consulted; an empty string is returned when
		// there is none.
		Node configurationObjectNode = first("configurationObject");
		if( configurationObjectNode != null){
			return get(configurationObjectNode, "id");
		}else{
			return "";
		}
	}
	
	public List<String> getConfigurationObjectIDs(){
		// Static ids come first, with empty or null ids skipped, followed by whatever the provider
		// class named by configurationObjectFactProvider reports.
		List<String> result = new ArrayList<String>();
		String id;
		
		for(Node configurationObjectNode : children("configurationObject")){
			id = get(configurationObjectNode, "id");
			if(id != null && "".equals(id) == false){
				result.add(id);
			}
		}

		Node factProviderNode = first("configurationObjectFactProvider");
		if( factProviderNode != null){
			String className = get(factProviderNode, "class");
			
			// The cast throws ClassCastException if the named class does not implement
			// ConfigurationObjectFactProvider; a null from instantiation simply skips the
			// provider.
			ConfigurationObjectFactProvider factProvider = (ConfigurationObjectFactProvider) instantiateClassByName(className);
			if(factProvider != null){
				result.addAll(factProvider.getConfigurationObjectIDs());
			}
		}
		return result;
	}
	
	public String getConfigurationObjectClassName(){
		return "";	
	}
	
	public String getConfigurationObjectSource(){
		// The optDendron instance is used only to read the attribute of the child node.
		optDendron optdendron = new optDendron();
		Node configurationObjectNode = first("configurationObject");
		if( configurationObjectNode != null){
			return optdendron.get(configurationObjectNode, "src");
		}else{
			return "";
		}
	}
  public String getConfigurationObjectRuntimePropertiesClassName(){
		optDendron optdendron = new optDendron();
		Node configurationObjectNode = first("configurationObject");
		if( configurationObjectNode != null){
			return optdendron.get(configurationObjectNode, "runtimepropertiesclass");
		}else{
			return "";
		}
	}
	public String getCustomizerNodeClassName(){
		Node customizerNode = first("customizerNode");
		if( customizerNode != null){
			return get(customizerNode, "class");
		}else{
			return "";
		}
	}
	
	/**
	 * Makefile generation info for each configuration object.
	 * A given platform tool might have several configuration objects associated with it.
	 *
	 */
	public class MakefileCharacteristics {
	
		/**
		 * Defaults to true, so a configuration object without a makefileCharacteristics element is
		 * treated as affecting makefiles.
		 */
		private boolean affectsMakefilesByDefault = true;
		
		/**
		 * Holds the idref values of the forceRegeneration elements.
		 */
		private List<String> optionNamesThatAffectMakefile = new ArrayList<String>();

		public boolean isAffectsMakefilesByDefault() {
			return affectsMakefilesByDefault;
		}
		public void setAffectsMakefilesByDefault(boolean affectsMakefilesByDefault) {
			this.affectsMakefilesByDefault = affectsMakefilesByDefault;
		}
		public List<String> getOptionNamesThatAffectMakefile() {
			return optionNamesThatAffectMakefile;
		}
		public void setOptionNamesThatAffectMakefile(
				List<String> optionNamesThatAffectMakefile) {
			this.optionNamesThatAffectMakefile = optionNamesThatAffectMakefile;
		}
	}
	
	/**
	 * Rebuilt by initMakefileInfo and read by getMakefileInfo.
	 */
	Map<String, MakefileCharacteristics> mapIdToMakefileInfo = new HashMap<String, MakefileCharacteristics>();
	
	public void initMakefileInfo() {
		// Clearing first lets a repeated call rebuild the map from the current node; a duplicate
		// configuration id replaces the earlier entry.
		mapIdToMakefileInfo.clear();
		List<Node> nodes = children("configurationObject");
		for (Node configurationNode : nodes) {
			Node makefileCharacteristics = first(configurationNode,
					"makefileCharacteristics");
			// A default info object is created even without makefileCharacteristics, so each
			// configuration object with a non-empty id gets an entry.
			MakefileCharacteristics info = new MakefileCharacteristics();
			if (makefileCharacteristics != null) {
				info.setAffectsMakefilesByDefault(getAsBooleanElse(
						makefileCharacteristics, "affectsmakefilesbydefault",
						true));
				List<String> ids = new ArrayList<String>();
				List<Node> forceNodes = children(makefileCharacteristics,
						"forceRegeneration");
				for (Node forceNode : forceNodes) {
					String idValue = new optDendron().getElse(forceNode,
							"idref", "");
					// forceRegeneration elements without an idref fall back to "" through getElse
					// and are dropped here.
					if (idValue.length() > 0) {
						ids.add(idValue);
					}
				}
				info.setOptionNamesThatAffectMakefile(ids);
			}
			String configurationId = getElse(configurationNode, "id", "");
			// Configuration objects with no id are left out of the map.
			if (configurationId.length() > 0) {
				mapIdToMakefileInfo.put(configurationId, info);
			}
		}

	}
	
	/**
	 * Returns null for any id that initMakefileInfo did not record.
	 */
	public MakefileCharacteristics getMakefileInfo(String forId) {
		MakefileCharacteristics res = null;
		if (mapIdToMakefileInfo.containsKey(forId)) {
			res = mapIdToMakefileInfo.get(forId);
		}
		return res;
	}
	
	public List<String> getChildCustomizerNodeClassNames(Object context){
		// Names come only from a provider class named under
		// customizerNode/customizerNodeFactProvider; the list stays empty if either element is
		// missing or the class cannot be loaded or instantiated. context is passed straight to the
		// provider.
		List<String> result = new ArrayList<String>();
		Node customizerNode = first("customizerNode");
		if( customizerNode != null){
			Node factProviderNode = first(customizerNode, "customizerNodeFactProvider");
			if(factProviderNode != null){
				String className = get(factProviderNode, "class");					
				CustomizerNodeFactProvider factProvider = (CustomizerNodeFactProvider) instantiateClassByName(className);
				if(factProvider != null){
					result.addAll(factProvider.getCustomizerNodeClassNames(context));
				}
			}
		}
		return result;
	}
	/**
	 * If the customizer node is responsible for providing child customizer node(s),
	 * this method returns ID reference(s) for the child customizer node(s).
	 */
	public List<String> getChildCustomizerNodeIDRefs(Object context){
		// Same lookup as getChildCustomizerNodeClassNames, but collects the provider's id
		// references.
		List<String> result = new ArrayList<String>();
		Node customizerNode = first("customizerNode");
		if( customizerNode != null){
			Node factProviderNode = first(customizerNode, "customizerNodeFactProvider");
			if(factProviderNode != null){
				String className = get(factProviderNode, "class");					
				CustomizerNodeFactProvider factProvider = (CustomizerNodeFactProvider) instantiateClassByName(className);
				if(factProvider != null){
					result.addAll(factProvider.getCustomizerNodeIDRefs(context));
				}
			}
		}
		return result;
	}	
	
	public String getCustomizerNodeName(){
		Node customizerNode = first("customizerNode");
		if( customizerNode != null){
			return get(customizerNode, "name");
		}else{
			return "";
		}
	}
	public List<String> getChildCustomizerNodeNames(Object context){
		// Same lookup again, collecting the provider's display names.
		List<String> result = new ArrayList<String>();
		Node customizerNode = first("customizerNode");
		if( customizerNode != null){
			Node factProviderNode = first(customizerNode, "customizerNodeFactProvider");
			if(factProviderNode != null){
				String className = get(factProviderNode, "class");					
				CustomizerNodeFactProvider factProvider = (CustomizerNodeFactProvider) instantiateClassByName(className);
				if(factProvider != null){
					result.addAll(factProvider.getCustomizerNodeNames(context));
				}
			}
		}
		return result;
	}
	
	public String getEmulationDescriptorPath(){
		// The src attribute of the first emulationDescriptor child, or "" when there is none.
		Node emulationDescriptorNode = first("emulationDescriptor");
		if( emulationDescriptorNode != null){
			return get(emulationDescriptorNode, "src"); 
		}else{
			return "";
		}
	}
	public String getExecutiveDescriptorPath(){
		// The src attribute of the first executiveDescriptor child, or "" when there is none.
		Node executiveDescriptorNode = first("executiveDescriptor");
		if( executiveDescriptorNode != null){
			return get(executiveDescriptorNode, "src"); 
		}else{
			return "";
		}
	}
	
	
	public Map<String, DeviceSupport.ToolSupport> getSupport() {
		// Only the single-map case returns the stored map. In the two-map debugger/programmer
		// case, or when nothing was built, a fresh empty HashMap comes back, and writes to it do
		// not reach this object.
		if (mapDeviceToToolSupport != null
				&& mapDeviceToToolSupport.size() == 1) {
			return mapDeviceToToolSupport.get(0);
		} else {
			return new HashMap<String, DeviceSupport.ToolSupport>();
		}
	}
	
	public List<Map<String, DeviceSupport.ToolSupport>> getSupportForDebuggerAndProgrammer() {
		// Returns the internal list itself, so changes made by a caller show up in later
		// getSupport calls.
		return mapDeviceToToolSupport;
	}
	
	/**
	 *  Initialize member variables.
	 */
	private void initEverything() {
		// Initialize the array that will store the supported development platforms:
		this.developmentPlatforms = new ArrayList<String>();
		// Capture each of the supported development platforms
		// in the order they were listed (first first, last last!).
		String[] tokens = get(node, "developmentplatforms").split(",");
		// String.split keeps leading empty tokens, so "A,B" gives ["A", "B"] in order while ",A"
		// gives ["", "A"], and an empty attribute gives one empty entry.
		for(String token : tokens) {
			this.developmentPlatforms.add(token);
		}
		
				
		DeviceSupport devSupport = null;
		try {
			devSupport = DeviceSupport.getInstance();
		} catch (DeviceSupportException ex) {
		}
		// With no deviceSupport child the support list stays empty and only the makefile info is
		// built.
		Node devSupportNode = first("deviceSupport");
		if (devSupportNode != null) {
			lookInMplab = getAsBooleanElse(devSupportNode, "lookInMplab",
					false);
			
			if (lookInMplab) {
				
				// Single-name path: one map at index 0, where each device's name maps to the entry
				// under this name in that device's getFromToolToSupport map.
				toolNameInDeviceSupport = getElse(devSupportNode, "mplabName", "");
				if (toolNameInDeviceSupport.length() != 0) {
					try {
						devSupport = DeviceSupport.getInstance();
					} catch (DeviceSupportException ex) {
						devSupport = null;
					}
					if (devSupport != null) {
						for (DeviceSupport.Device device : devSupport.getDevices()) {
							listOfDevices.add(device.getName());
							if (mapDeviceToToolSupport.size() == 0) {
								mapDeviceToToolSupport.add(new HashMap<String, DeviceSupport.ToolSupport>());
							}
							// Example: with mplabName "T", device "X" is stored as X mapped to the
							// support that X records for tool T.
							mapDeviceToToolSupport.get(0).put(device.getName(), device.getFromToolToSupport()
											.get(toolNameInDeviceSupport));
						}
					}
				} else {
					// Debugger and programmer specific support
					debuggerInDeviceSupport = getElse(devSupportNode, "mplabDebuggerName", "");
					programmerInDeviceSupport = getElse(devSupportNode, "mplabProgrammerName", "");
					
					// The list is empty on this path, so this adds exactly two maps, which makes
					// index 1 valid for the programmer pass even when no debugger name is given.
					if (mapDeviceToToolSupport.size() < 2) {
						if (mapDeviceToToolSupport.size() != 0)
							mapDeviceToToolSupport.clear();
						mapDeviceToToolSupport.add(new HashMap<String, DeviceSupport.ToolSupport>());
						mapDeviceToToolSupport.add(new HashMap<String, DeviceSupport.ToolSupport>());
					}
					
					if (debuggerInDeviceSupport.length() != 0) {
						try {
							devSupport = DeviceSupport.getInstance();
						} catch (DeviceSupportException ex) {
							devSupport = null;
						}
						if (devSupport != null) {
							for (DeviceSupport.Device device : devSupport.getDevices()) {
								listOfDevices.add(device.getName());
								if (mapDeviceToToolSupport.size() == 0) {
									mapDeviceToToolSupport.add(new HashMap<String, DeviceSupport.ToolSupport>());
								}
								// Debugger support always goes to index 0.
								mapDeviceToToolSupport.get(0).put(device.getName(), device.getFromToolToSupport()
												.get(debuggerInDeviceSupport));
							}
						}
					}
					
					if (programmerInDeviceSupport.length() != 0) {
						try {
							devSupport = DeviceSupport.getInstance();
						} catch (DeviceSupportException ex) {
							devSupport = null;
						}
						if (devSupport != null) {
							for (DeviceSupport.Device device : devSupport.getDevices()) {
								listOfDevices.add(device.getName());
								if (mapDeviceToToolSupport.size() < 2) {
									if (mapDeviceToToolSupport.size() != 0)
										mapDeviceToToolSupport.clear();
									mapDeviceToToolSupport.add(new HashMap<String, DeviceSupport.ToolSupport>());
									mapDeviceToToolSupport.add(new HashMap<String, DeviceSupport.ToolSupport>());
								}
								// Programmer support goes to index 1, kept apart from the debugger
								// map at index 0.
								mapDeviceToToolSupport.get(1).put(device.getName(), device.getFromToolToSupport()
												.get(programmerInDeviceSupport));
							}
						}
					}
				}
			} else {
				// Device elements are read as grandchildren of deviceSupport (family, then
				// device); devices without a name are skipped.
				for (Node family : children(devSupportNode)) {
					for (Node deviceNode : children(family)) {
						
						String deviceName = get(deviceNode, "name");
						String lightSupport = get(deviceNode, "support");
						if( deviceName != null && deviceName.length() != 0){
							if (mapDeviceToToolSupport.size() == 0) {
								mapDeviceToToolSupport.add(new HashMap<String, DeviceSupport.ToolSupport>());
							}
							listOfDevices.add(deviceName);
							
				
							// Case-insensitive mapping: yes to GREEN, no to RED, alpha to ALPHA,
							// beta to YELLOW. Any other value, including a missing one
							// (equalsIgnoreCase is false for null), becomes THIRD_PARTY_OK.
							if("yes".equalsIgnoreCase(lightSupport)){
								mapDeviceToToolSupport.get(0).put(deviceName, DeviceSupport.ToolSupport.GREEN);
							}else if("no".equalsIgnoreCase(lightSupport)){
								mapDeviceToToolSupport.get(0).put(deviceName, DeviceSupport.ToolSupport.RED);
							}else if("alpha".equalsIgnoreCase(lightSupport)){
								mapDeviceToToolSupport.get(0).put(deviceName, DeviceSupport.ToolSupport.ALPHA);
							}else if("beta".equalsIgnoreCase(lightSupport)){
								mapDeviceToToolSupport.get(0).put(deviceName, DeviceSupport.ToolSupport.YELLOW);
							}else{	//assume "third party"
								mapDeviceToToolSupport.get(0).put(deviceName, DeviceSupport.ToolSupport.THIRD_PARTY_OK);
							}		
						}
					}
				}
			}
		}
		
		// Runs last, so the makefile map is built on every construction whatever happened with
		// device support.
		initMakefileInfo();
	}
	public OptionLanguage.Signature getSignature(String idref){
		// A static configurationObject whose id matches wins, giving the tool's class name, the
		// src grammar path and the runtime-properties class. Otherwise the fact provider is asked,
		// and null means neither source knows idref.
		String referenceClassName = getClassName();
		optDendron optdendron = new optDendron();
		
		//check if it is in plain list
		for (Node configurationObjectNode : children("configurationObject")) {
			String id = get(configurationObjectNode, "id");
			if (id.equals(idref)){
				String intraJarGrammarPath = optdendron.get(configurationObjectNode, "src");
				String runtimePropsClassName = optdendron.get(configurationObjectNode, "runtimepropertiesclass");
				return new OptionLanguage.Signature(referenceClassName, intraJarGrammarPath, runtimePropsClassName);
			}
		}

		//check if it can be provided
		Node providerNode = first("configurationObjectFactProvider");
		if (providerNode != null) {
			String className = get(providerNode, "class");
			ConfigurationObjectFactProvider factProvider = (ConfigurationObjectFactProvider) instantiateClassByName(className);
			if (factProvider != null) {
				return factProvider.getSignature(idref);
			}
		}
		
		//did not find
		return null;
		
	}
	
	protected Class loadClassByName(String className) {
		
		// Returns null for no class loader, a null or empty name, or ClassNotFoundException;
		// successes are logged to Stream.out and failures to Stream.err.
		if (classLoader == null)
			return null;
		
		if (className == null)
			return null;
			
		if (className.length() == 0)
			return null;
			
		try {
			Class klass = classLoader.loadClass(className);
			Stream.out.println("Loaded extension class '" + className + "'.");
			return klass;
		} catch ( ClassNotFoundException x ) {
			Stream.err.println("Failed to load extension class '" + className + "'.  Reason: " + x + ".");
			return null;
		}
		
	}
	
	protected Object instantiateClassByName(String className) {
		
		Class klass = loadClassByName(className);
		if (klass == null)
			return null;
			
		try {
			// Class.newInstance needs an accessible no-argument constructor. Instantiation and
			// access failures are logged and give null, while any exception thrown by the
			// constructor itself propagates to the caller.
			Object obj = klass.newInstance();
			Stream.out.println("Instantiated extension class '" + className + "'.");	
			return obj;
		} catch ( InstantiationException x ) {
			Stream.err.println("Failed to instantiate extension class '" + className + "'.  Reason: " + x + ".");
			return null;
		} catch ( IllegalAccessException x ) {
			Stream.err.println("Failed to instantiate extension class '" + className + "'.  Reason: " + x + ".");
			return null;
		}
		
	}
	
}
