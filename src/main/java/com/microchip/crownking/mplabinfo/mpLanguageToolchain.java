/*
 * Wraps a toolchain element and answers questions about its language tools, provider classes,
 * configuration objects and supported devices. Each constructor runs the superclass setup and then
 * initGeneric, which records the genericToolchain marker and the fromversion attribute.
 * initEverything fills the host platform list, the makefile writer info and the inherited tables
 * listOfDevices, mapDeviceToToolSupport and mapDeviceSupported. It takes devices from the
 * DeviceSupport instance or from inline family and device elements, and then from a loaded
 * DeviceSupportProvider. The other getters read the XML on each call, returning null for an absent
 * single element and an empty list when no matching children exist.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Dendron;
import com.microchip.crownking.opt.OptionLanguage;
import com.microchip.crownking.opt.optDendron;
import com.microchip.crownking.opt.util.PermissiveBooleanConversion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class mpLanguageToolchain extends mpLanguageToolchainDeviceOnly implements OptionLanguage.Signature.Provider {
  /**
   * Set only by initEverything from the deviceSupport element. It chooses between the
   * DeviceSupport instance and the inline device list.
   */
  private boolean lookInMplab = false;
  /**
   * Stays empty unless the element carries a fromversion attribute in the opt namespace.
   */
  private String oldestKnownVersion = "";
  /**
   * The key looked up in each device's tool-support map when lookInMplab is true.
   */
  private String toolNameInDeviceSupport = "";
  private boolean isGenericToolchain = false;
  protected MakefileWriterXML makefileWriterInfo;
  /**
   * Null until initEverything runs.
   */
  protected List<String> hostPlatforms;
  /**
   * initGeneric reads node, so it must come after the superclass constructor. All three
   * constructors keep this order.
   */
  public mpLanguageToolchain(Document doc) throws Anomaly, SAXException, IOException, ParserConfigurationException, MakefileXMLException {
    super(doc);
    initGeneric();
  }
  public mpLanguageToolchain(Node node) throws MakefileXMLException {
    super(node);
    initGeneric();
  }
  public mpLanguageToolchain(Node node, ClassLoader classloader) throws MakefileXMLException {
    super(node, classloader);
    initGeneric();
  }

  public boolean isSubset() {
    return getSubsetOf().size() > 0;
  }
  public boolean isGenericToolchain() {
    return isGenericToolchain;
  }
  /**
   * True when the other toolchain's ID appears among this one's subsetof tokens. The reverse
   * direction is not checked.
   */
  public boolean isSubsetOf(mpLanguageToolchain other) {
    for (String otherMetaID : getSubsetOf()) {
      if (other.getID().equals(otherMetaID)) {
        return true;
      }
    }
    return false;
  }
  /**
   * Drops empty tokens, so a blank value gives an empty list rather than [""]. For example, " a
   * b" gives [a, b].
   */
  public List<String> getSubsetOf() {
    String[] tokens = get(node,"subsetof").trim().split(" +");
    List<String> result = new ArrayList<String>();
    for(String token : tokens) {
      if (token.length() > 0) {
        result.add(token);
      }
    }
    return result;
  }
  public String getID() {
    return get(node, "id");
  }
  public String getName() {
    return get(node, "name");
  }
  public List<String> getHostPlatforms() {
    return hostPlatforms;
  }
  /**
   * The first top-level customizerNode describes the toolchain as a whole, and its nested
   * customizerNode children describe individual tools.
   */
  public String getToolchainCustomizerNodeClassName() {
    Node customizerNode_node = first("customizerNode");
    if (customizerNode_node != null) {
      return get(customizerNode_node, "class");
    } else {
      return null;
    }
  }
  public String getToolchainCustomizerNodeIDRef() {
    Node customizerNode_node = first("customizerNode");
    if (customizerNode_node != null) {
      return get(customizerNode_node,"idref");
    } else {
      return null;
    }
  }
  public String getToolchainCustomizerNodeName() {
    Node customizerNode_node = first("customizerNode");
    if (customizerNode_node != null) {
      return get(customizerNode_node,"name");
    } else {
      return null;
    }
  }
  /**
   * The three per-tool lists walk the same nested children in the same order, so the class, idref
   * and name at one index belong to one element.
   */
  public List<String> getToolCustomizerNodeClassNames() {
    List<String> classNames = new ArrayList<String>();
    Node customizerNode_node = first("customizerNode");
    if (customizerNode_node != null) {
      for (Node childNode : children(customizerNode_node,"customizerNode")) {
        classNames.add(get(childNode,"class"));
      }
    }
    return classNames;
  }
  public List<String> getToolCustomizerNodeIDRefs() {
    List<String> idrefs = new ArrayList<String>();
    Node customizerNode_node = first("customizerNode");
    if (customizerNode_node != null) {
      for (Node childNode : children(customizerNode_node,"customizerNode")) {
        idrefs.add(get(childNode,"idref"));
      }
    }
    return idrefs;
  }
  public List<String> getToolCustomizerNodeNames() {
    List<String> names = new ArrayList<String>();
    Node customizerNode_node = first("customizerNode");
    if (customizerNode_node != null) {
      for (Node childNode : children(customizerNode_node,"customizerNode")) {
        names.add(get(childNode,"name"));
      }
    }
    return names;
  }

  public String getVersionProviderClassName() {
    Node versionProvider_node = first("versionProvider");
    if (versionProvider_node != null) {
      return get(versionProvider_node, "class");
    } else {
      return null;
    }
  }
  public String getOptionValueProviderClassName() {
    Node versionProvider_node = first("optionValueProvider");
    if (versionProvider_node != null) {
      return get(versionProvider_node, "class");
    } else {
      return null;
    }
  }
  public String getLicensingInfoProviderClassName() {
    Node versionProvider_node = first("licensingInfoProvider");
    if (versionProvider_node != null) {
      return get(versionProvider_node, "class");
    } else {
      return null;
    }
  }
  public String getHelpFileProviderClassName() {
    Node helpfileProvider_node = first("helpFileProvider");
    if (helpfileProvider_node != null) {
      return get(helpfileProvider_node, "class");
    } else {
      return null;
    }
  }
  public String getFolderResidenceTesterClassName() {
    Node folderResidenceTester_node = first("folderResidenceTester");
    if (folderResidenceTester_node != null) {
      return get(folderResidenceTester_node, "class");
    } else {
      return null;
    }
  }
  public String getDynamicCapabilitiesProviderClassName() {
    Node dynamicCapabilitiesProvider = first( "dynamicCapabilitiesProvider");
    if (dynamicCapabilitiesProvider != null) {
      return get(dynamicCapabilitiesProvider, "class");
    } else {
      return null;
    }
  }
  /**
   * Same lookup as the neighbouring getters, delegated to getProviderClassName.
   */
  public String getOptionIdsProviderClassName() {
    return getProviderClassName("optionIdsProvider");
  }
  public String getPackMacroProviderClassName() {
    Node packMacroProvider = first("packMacroProvider");
    if (packMacroProvider != null) {
      return get(packMacroProvider, "class");
    } else {
      return null;
    }
  }
  public String getDeviceServiceProviderClassName() {
    Node deviceServiceProvider = first("deviceServiceProvider");
    if (deviceServiceProvider != null) {
      return get(deviceServiceProvider, "class");
    } else {
      return null;
    }
  }
  public String getDashboardCompilerNodeInfoProviderClassName() {
    Node dashboardCompilerNodeInfoProvider = first("dashboardCompilerNodeInfoProvider");
    if (dashboardCompilerNodeInfoProvider != null) {
      return get(dashboardCompilerNodeInfoProvider, "class");
    } else {
      return null;
    }
  }
  public List<String> getErrorParserClassNames() {
    List<String> classNames = new ArrayList<String>();
    for(Node errorParser_node : children("errorParser")) {
      classNames.add(get(errorParser_node,"class"));
    }
    return classNames;
  }
  public List<String> getConfigurationObjectClassNames() {
    return new ArrayList<String>();
  }
  /**
   * IDs, sources, consumers and runtime-properties classes all come from the same
   * configurationObject children in document order, so equal indexes refer to one object.
   */
  public List<String> getConfigurationObjectIDs() {
    List<String> ids = new ArrayList<String>();
    for (Node child : children("configurationObject")) {
      ids.add(get(child,"id"));
    }
    return ids;
  }
  public List<String> getConfigurationObjectSources() {
    List<String> sources = new ArrayList<String>();
    optDendron optdendron = new optDendron();
    for (Node child : children("configurationObject")) {
      sources.add(optdendron.get(child,"src"));
    }
    return sources;
  }
  public List<String> getConfigurationObjectConsumers() {
    List<String> consumers = new ArrayList<String>();
    for (Node child : children("configurationObject")) {
      consumers.add(get(child,"idref"));
    }
    return consumers;
  }
  public List<String> getConfigurationObjectRuntimePropertiesClassNames() {
    List<String> rtpClassNames = new ArrayList<String>();
    optDendron optdendron = new optDendron();
    for (Node child : children("configurationObject")) {
      rtpClassNames.add(optdendron.get(child, "runtimepropertiesclass"));
    }
    return rtpClassNames;
  }
  /**
   * Returns the runtimepropertiesclass of the first configurationObject whose id equals idref, or
   * null. idref must be non-null, since equals is called on it.
   */
  public String getConfigurationObjectRuntimePropertiesClassName(String idref) {
      optDendron optdendron = new optDendron();
    for (Node childNode : children("configurationObject")) {
      if(idref.equals(get(childNode,"id"))) {
        return optdendron.get(childNode, "runtimepropertiesclass");
      }
    }
    return null;
  }

  /**
   * Keeps scanning configurationObjects with this id until one has an
   * optionLanguageSupportHistory_ref child. It then opens that child's src, and returns null when
   * none qualifies.
   */
  public InputStream openConfigurationObjectSupportHistoryStream(ClassLoader classLoader, String idref) {
      optDendron optdendron = new optDendron();
      for (Node childNode : children("configurationObject")) {
          if(idref.equals(get(childNode,"id"))) {
              Node optionLanguageSupportHistory_ref_node = optdendron.first(childNode, "optionLanguageSupportHistory_ref");
              if(optionLanguageSupportHistory_ref_node != null) {
                  String src = optdendron.get(optionLanguageSupportHistory_ref_node, "src");
                  return openStream(classLoader,src);
              }
          }
      }
      return null;
  }
  /**
   * Loads the class named by getClassName through the given loader and resolves src with
   * Class.getResourceAsStream. A src without a leading slash is therefore relative to that class's
   * package. A missing class or resource gives null.
   */
  private InputStream openStream(ClassLoader classLoader, String src) {
      try {
          Class referenceClass = classLoader.loadClass(getClassName());
          if (referenceClass == null) {
              return null;
          }
          return referenceClass.getResourceAsStream(src);
      } catch (ClassNotFoundException x) {
          return null;
      }
  }
  /**
   * Groups dir values by hostplatform and keeps document order within each list. Two linux entries
   * and one windows entry give {linux=[d1, d2], windows=[d3]}.
   */
  public Map<String,List<String>> getDefaultLocations() {
    Map<String,List<String>> locations = new HashMap<String,List<String>>();
    for (Node child : children("defaultLocation")) {
      String hostplatform = get(child,"hostplatform");
      String dir = get(child,"dir");
      if(!locations.containsKey(hostplatform)) {
        locations.put(hostplatform,new ArrayList<String>());
      }
      locations.get(hostplatform).add(dir);
    }
    return locations;
  }
  public String getMakefileWriterClassName() {
    Node makefileWriter_node = first("makefileWriter");
    if (makefileWriter_node != null) {
      return get(makefileWriter_node, "class");
    } else {
      return null;
    }
  }
  /**
   * Pairs with getLogicalFolderNames by index, since both walk the logicalFolder children in
   * order.
   */
  public List<String> getLogicalFolderIDs() {
    List<String> ids = new ArrayList<String>();
    for (Node child : children("logicalFolder")) {
      ids.add(get(child,"id"));
    }
    return ids;
  }
  public List<String> getLogicalFolderNames() {
    List<String> names = new ArrayList<String>();
    for (Node child : children("logicalFolder")) {
      names.add(get(child, "name"));
    }
    return names;
  }
  public List<Node>getLanguageTools() {
    return children(new LanguageToolPredicate());
  }
  /**
   * Inverse of mpLanguageTool.getKind: 4 gives the first assembler element and 3 the generic
   * languageTool. An unknown kind returns null without searching.
   */
  public Node getLanguageTool(int kind) {
    String localName;
    if (kind == 0)
      localName = "cCompiler";
    else if(kind == 1)
      localName = "ccCompiler";
    else if(kind == 11)
      localName = "basicCompiler";
    else if (kind == 4)
      localName = "assembler";
    else if (kind == 9)
      localName = "linker";
    else if (kind == 10)
      localName = "archiver";
    else if (kind == 3)
      localName = "languageTool";
    else
      return null;
    return first(localName);
  }
  public String getOldestKnownVersion() {
    return oldestKnownVersion;
  }
  public boolean hasLanguageTool(int kind) {
    return getLanguageTool(kind) != null;
  }
  @Override
  protected Node getDeviceSupportNode() {
    return first("deviceSupport");
  }
  /**
   * Accepts the seven language-tool element names that getLanguageTools returns. Non-element nodes
   * are rejected before their namespace is compared with strNSURI.
   */
  private class LanguageToolPredicate implements Dendron.NodePredicate {
    List<String>localNames = new ArrayList<String>();
    public LanguageToolPredicate() {
      localNames.add("languageTool");
      localNames.add("cCompiler");
      localNames.add("ccCompiler");
      localNames.add("basicCompiler");
      localNames.add("assembler"  );
      localNames.add("linker");
      localNames.add("archiver");
    }
    public boolean test(Node node) {
      return node.getNodeType() == Node.ELEMENT_NODE
          && strNSURI.equals(node.getNamespaceURI())
          && localNames.contains(node.getLocalName());
    }
  }
  /**
   * The presence of a genericToolchain child alone sets the flag, and its content is not read.
   * node must be an element, since its attribute map is dereferenced.
   */
  private void initGeneric() {
    Node isGeneric = first("genericToolchain");
    if (isGeneric != null) {
      isGenericToolchain = true;
    }
    NamedNodeMap attr = node.getAttributes();
    // The lookup is by namespace, so a fromversion attribute without that namespace is ignored.
    Node fromVersionNode = attr.getNamedItemNS("http://crownking/opt","fromversion");
    if(null != fromVersionNode) {
      oldestKnownVersion = fromVersionNode.getNodeValue();
    }
  }
  @Override
  protected void initEverything() throws MakefileXMLException {
    // The superclass setup runs before the host platforms and device tables below are filled.
    super.initEverything();
    
    Node makefileWriter = first("makefileWriter");
    makefileWriterInfo = new MakefileWriterXML(makefileWriter);
    makefileWriterInfo.init();
    
    Node devSupportNode;
    DeviceSupport devSupport = null;
    hostPlatforms = new ArrayList<String>();
    // Splits on commas without trimming, so "win, linux" yields "win" and " linux" with its
    // leading space. An empty value yields one empty entry.
    String[] tokens = get(node,"hostplatforms").split(",");
    for(String token : tokens) {
      hostPlatforms.add(token);
    }
    devSupportNode = first("deviceSupport");
    if(devSupportNode != null) {
      // When the attribute is absent this falls back to false, and the inline device list is used.
      lookInMplab = getAsBooleanElse(devSupportNode, "lookInMplab",false);
      if(lookInMplab) {
        toolNameInDeviceSupport = getElse(devSupportNode,"mplabName","");
        if(toolNameInDeviceSupport.length() == 0) {
          // an empty mplabName is used as is
        }
        // A failure to get the DeviceSupport instance is absorbed, and no devices are added from
        // it.
        try {
          devSupport = DeviceSupport.getInstance();
        } catch (DeviceSupportException ex) {
          devSupport = null;
        }
        if(devSupport != null) {
          for(DeviceSupport.Device dev : devSupport.getDevices()) {
            listOfDevices.add(dev.getName());
            // Each device's support is the entry for toolNameInDeviceSupport in that device's own
            // tool map.
            mapDeviceToToolSupport.put(dev.getName(),dev.getFromToolToSupport().get(toolNameInDeviceSupport));
          }
        }
      } else {
        // The inline layout has two levels: family children of deviceSupport, each holding device
        // children.
        for(Node fam : children(devSupportNode))
          for(Node dev : children(fam)) {
            String n = get(dev,"name");
            String lightSupport = get(dev,"support");
            // The device is stored in mapDeviceSupported before the name check, so even an unnamed
            // device gets an entry. Only named devices reach listOfDevices.
            mapDeviceSupported.put(n, dev);
            if(n == null || n.length() == 0)
              continue;
            listOfDevices.add(n);
            // support is compared case-insensitively: yes gives GREEN, no gives RED, alpha gives
            // ALPHA and beta gives YELLOW, so "Beta" yields YELLOW. Any other value leaves the
            // device with no support entry.
            if("yes".equalsIgnoreCase(lightSupport))
              mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.GREEN);
            else if("no".equalsIgnoreCase(lightSupport))
              mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.RED);
            else if("alpha".equalsIgnoreCase(lightSupport))
              mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.ALPHA);
            else if("beta".equalsIgnoreCase(lightSupport))
              mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.YELLOW);
          }
      }
    }
    // Runs after the deviceSupport step, so for a device both steps report, the provider's value
    // is written last.
    devSupportNode = first("deviceSupportProvider");
    if(devSupportNode != null) {
      DeviceSupportProvider provider = (DeviceSupportProvider)loadClass(get(devSupportNode,"class"));
      if(provider != null) {
          Map<String,Map<String,DeviceSupport.ToolSupport>> deviceSupport = provider.getDeviceSupport();
          if(deviceSupport != null) {
              // The outer map's keys are ignored, and every inner device entry is added.
              for (Map<String,DeviceSupport.ToolSupport> deviceOntoSupport : deviceSupport.values()) {
                  for (Map.Entry<String,DeviceSupport.ToolSupport> entry : deviceOntoSupport.entrySet()) {
                      listOfDevices.add(entry.getKey());
                      mapDeviceToToolSupport.put(entry.getKey(), entry.getValue());
                  }
              }
          }
      }
    }
  }
 
  public MakefileWriterXML getMakefileWriterInfo() {
    return makefileWriterInfo;
  }

  /**
   * Three-way result: the permissively converted bool text of the first hasCapability child whose
   * id equals idref, or null when no such child exists. Callers can therefore tell "not declared"
   * apart from false.
   */
  public Boolean hasCapability(String idref) {
    for(Node hasCapability_node : children(node, "hasCapability")) {
      if (idref.equals(get(hasCapability_node, "id"))) {
        return PermissiveBooleanConversion.str2bool(get(hasCapability_node, "bool"));
      }
    }
    return null;
  }
  
  protected String getProviderClassName(String nodeName) {
    // A null or empty name returns null without searching.
    if (nodeName == null || nodeName.isEmpty()) {
      return null;
    }
    Node searchedNode = first(nodeName);
    if (searchedNode != null) {
      return get(searchedNode,"class");
    }
    return null;
  }

}
