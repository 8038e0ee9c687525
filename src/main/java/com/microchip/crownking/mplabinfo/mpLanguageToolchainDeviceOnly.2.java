/*
 * Reads a device-support XML tree to tell which devices a toolchain supports and at what support
 * level for a given toolchain version, and also supplies option-language signatures. Construction
 * walks each child of each child of the support node once, filling a name list, a name-to-node map
 * and a map of fixed support levels taken from a support attribute. getSupport prefers that fixed
 * level and otherwise evaluates version ranges on the device node through makeToolSupport. Version
 * strings are parsed by a factory created lazily on first use, either a default one or a class
 * named in a versionFactory element, loaded through the stored class loader. checkSupport prints
 * each device's ranges and reports malformed ones on the error stream.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;
import com.microchip.crownking.opt.OptionLanguage;
import com.microchip.crownking.opt.Version;
import com.microchip.crownking.opt.optDendron;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class mpLanguageToolchainDeviceOnly extends DeviceDendron implements OptionLanguage.Signature.Provider {

    /**
     * Fixed support level per device name, filled only when the support attribute is yes, no,
     * alpha or beta (case ignored); getSupport consults it first, so an entry here overrides any
     * version ranges on the device node.
     */
    protected Map<String, DeviceSupport.ToolSupport> mapDeviceToToolSupport = new HashMap<String, DeviceSupport.ToolSupport>();
    /**
     * Every device node seen, keyed by name even when the name is null or empty; isSupported
     * answers from this map alone, so a device counts as supported whatever its support level.
     */
    protected Map<String, Node> mapDeviceSupported = new HashMap<String, Node>();
    /**
     * Device names in document order, skipping null and empty names; a repeated name appears twice
     * here while the node map keeps only the later node. getSupportedDevices hands out this list
     * itself.
     */
    protected List<String> listOfDevices = new ArrayList<String>();
    /**
     * Used by loadClass to instantiate a named Version.Factory; only the two-argument Node
     * constructor replaces it.
     */
    protected ClassLoader classloader = ClassLoader.getSystemClassLoader();

    public Document getDoc() {
        return node.getOwnerDocument();
    }

    /**
     * Stays null until createVersion or checkDevice first needs it, and stays null after a failed
     * load, so each later use tries the load again.
     */
    protected Version.Factory versionFactory = null;

    /**
     * A null document is rejected with Anomaly; otherwise its root element becomes the support
     * node scanned by initEverything.
     */
    public mpLanguageToolchainDeviceOnly(Document doc) throws Anomaly, SAXException, IOException, ParserConfigurationException, MakefileXMLException {
        if (doc == null) {
            throw new Anomaly();
        }
        this.node = doc.getDocumentElement();
        initEverything();
    }

    public mpLanguageToolchainDeviceOnly(Node n) throws MakefileXMLException {
        this.node = n;
        initEverything();
    }

    public mpLanguageToolchainDeviceOnly(Node n, ClassLoader classloader) throws MakefileXMLException {
        this.node = n;
        this.classloader = classloader;
        initEverything();
    }

    protected Node getDeviceSupportNode() {
        return node;
    }

    /**
     * Example: a device with name "X" and support="Beta" gets YELLOW in the fixed map, while
     * support="maybe" or no support attribute leaves no fixed entry, so getSupport falls back to
     * version ranges for "X".
     */
    protected void initEverything() throws MakefileXMLException {
        Node devSupportNode = getDeviceSupportNode();
        if (devSupportNode != null) {
            for (Node fam : children(devSupportNode)) {
                for (Node dev : children(fam)) {
                    String n = get(dev, "name");
                    String lightSupport = get(dev, "support");
                    // The node is stored before the name check, so even a nameless device ends up
                    // in the map, under a null or empty key.
                    mapDeviceSupported.put(n, dev);
                    if (n != null && n.length() != 0) {
                        listOfDevices.add(n);
                        if ("yes".equalsIgnoreCase(lightSupport)) {
                            mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.GREEN);
                        } else if ("no".equalsIgnoreCase(lightSupport)) {
                            mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.RED);
                        } else if ("alpha".equalsIgnoreCase(lightSupport)) {
                            mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.ALPHA);
                        } else if ("beta".equalsIgnoreCase(lightSupport)) {
                            mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.YELLOW);
                        }
                    }
                }
            }
        }
    }

    public List<String> getSupportedDevices() {
        return listOfDevices;
    }

    public boolean isSupported(String device) {
        return mapDeviceSupported.containsKey(device);
    }

    /**
     * Resolution order is fixed level, then version ranges, then RED; a device name that is not in
     * the node map is RED whatever the version.
     */
    public DeviceSupport.ToolSupport getSupport(String device, String version) {
        if (mapDeviceToToolSupport.containsKey(device)) {
            return mapDeviceToToolSupport.get(device);
        }
        Node n = mapDeviceSupported.get(device);
        if (n != null) {
            return makeToolSupport(version, n);
        } else {
            return DeviceSupport.ToolSupport.RED;
        }
    }

    /**
     * Returns RED when the version string cannot be parsed or no factory exists. Otherwise element
     * children are scanned in document order, and the first alphaVersion, betaVersion or version
     * element whose fromversion and toversion range contains the version decides ALPHA, YELLOW or
     * GREEN respectively. A missing or unparseable bound is passed to isInRange as null. The node
     * must be an Element or the cast throws ClassCastException.
     */
    public DeviceSupport.ToolSupport makeToolSupport(String version, Node n) {
        Version v = createVersion(version);
        if (v == null) {
            return DeviceSupport.ToolSupport.RED;
        }
        String sFromVersion = null;
        String sToVersion = null;
        Version fromVersion = null;
        Version toVersion = null;
        boolean bAlphaVersion = false;
        boolean bBetaVersion = false;
        boolean bVersion = false;
        NodeList children = ((Element) n).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n2 = children.item(i);
            if (n2.getNodeType() == Node.ELEMENT_NODE) {
                String versionType = n2.getLocalName();
                NamedNodeMap attr = n2.getAttributes();
                // Only bounds in the opt namespace are read; un-namespaced fromversion or
                // toversion attributes on these elements are ignored here.
                Node fromVer = attr.getNamedItemNS("http://crownking/opt", "fromversion");
                Node toVer = attr.getNamedItemNS("http://crownking/opt", "toversion");
                if (versionType.compareTo("alphaVersion") == 0) {
                    bAlphaVersion = true;
                    if (fromVer != null) {
                        sFromVersion = fromVer.getNodeValue();
                    } else {
                        sFromVersion = null;
                    }
                    if (sFromVersion != null) {
                        fromVersion = createVersion(sFromVersion);
                    } else {
                        fromVersion = null;
                    }
                    if (toVer != null) {
                        sToVersion = toVer.getNodeValue();
                    } else {
                        sToVersion = null;
                    }
                    if (sToVersion != null) {
                        toVersion = createVersion(sToVersion);
                    } else {
                        toVersion = null;
                    }
                    if (v.isInRange(new Pair<Version, Version>(fromVersion, toVersion))) {
                        return DeviceSupport.ToolSupport.ALPHA;
                    }
                } else if (versionType.compareTo("betaVersion") == 0) {
                    bBetaVersion = true;
                    if (fromVer != null) {
                        sFromVersion = fromVer.getNodeValue();
                    } else {
                        sFromVersion = null;
                    }
                    if (sFromVersion != null) {
                        fromVersion = createVersion(sFromVersion);
                    } else {
                        fromVersion = null;
                    }
                    if (toVer != null) {
                        sToVersion = toVer.getNodeValue();
                    } else {
                        sToVersion = null;
                    }
                    if (sToVersion != null) {
                        toVersion = createVersion(sToVersion);
                    } else {
                        toVersion = null;
                    }
                    if (v.isInRange(new Pair<Version, Version>(fromVersion, toVersion))) {
                        return DeviceSupport.ToolSupport.YELLOW;
                    }
                } else if (versionType.compareTo("version") == 0) {
                    bVersion = true;
                    if (fromVer != null) {
                        sFromVersion = fromVer.getNodeValue();
                    } else {
                        sFromVersion = null;
                    }
                    if (sFromVersion != null) {
                        fromVersion = createVersion(sFromVersion);
                    } else {
                        fromVersion = null;
                    }
                    if (toVer != null) {
                        sToVersion = toVer.getNodeValue();
                    } else {
                        sToVersion = null;
                    }
                    if (sToVersion != null) {
                        toVersion = createVersion(sToVersion);
                    } else {
                        toVersion = null;
                    }
                    if (v.isInRange(new Pair<Version, Version>(fromVersion, toVersion))) {
                        return DeviceSupport.ToolSupport.GREEN;
                    }
                }
            }
        }
        // Device-level attributes are consulted only when the device has no range elements at all;
        // if such elements exist but none matched, the result is RED without looking at the
        // attributes. The bound variables are still null at this point because no element branch
        // ran.
        if (bVersion == false && bBetaVersion == false && bAlphaVersion == false) {
            NamedNodeMap attr = n.getAttributes();
            Node fromVer = attr.getNamedItemNS("http://crownking/opt", "fromversion");
            Node toVer = attr.getNamedItemNS("http://crownking/opt", "toversion");
            if (fromVer != null) {
                sFromVersion = fromVer.getNodeValue();
            }
            if (sFromVersion != null) {
                fromVersion = createVersion(sFromVersion);
            }
            if (toVer != null) {
                sToVersion = toVer.getNodeValue();
            }
            if (sToVersion != null) {
                toVersion = createVersion(sToVersion);
            }
            if (v.isInRange(new Pair<Version, Version>(fromVersion, toVersion))) {
                return DeviceSupport.ToolSupport.GREEN;
            }
        }
        return DeviceSupport.ToolSupport.RED;
    }

    /**
     * Walks only family children named family and device children named device under the first
     * deviceSupport node, unlike initEverything, which takes children of any name.
     */
    public void checkSupport() {
        Node deviceSupport_node = first("deviceSupport");
        if (deviceSupport_node != null) {
            for (Node family_node : children(deviceSupport_node, "family")) {
                for (Node device_node : children(family_node, "device")) {
                    checkDevice(device_node);
                }
            }
        }
    }

    /**
     * Does nothing when no version factory can be built. A device may carry its range either as
     * its own fromversion and toversion attributes or as version, betaVersion and alphaVersion
     * elements. Example: a device with a fromversion attribute and also a betaVersion child prints
     * its attribute range and then reports that attributes and elements cannot be copresent.
     */
    private void checkDevice(Node device_node) {
        createVersionFactory();
        if (versionFactory == null) {
            return;
        }

        Pair<Version, Version> versionPair = createVersionPair(device_node);

        List<Pair<Version, Version>> allVersionPairs = new ArrayList<Pair<Version, Version>>();
        List<Pair<Version, Version>> versionPairs = new ArrayList<Pair<Version, Version>>();
        List<Pair<Version, Version>> betaVersionPairs = new ArrayList<Pair<Version, Version>>();
        List<Pair<Version, Version>> alphaVersionPairs = new ArrayList<Pair<Version, Version>>();

        optDendron dendron = new optDendron();

        for (Node version_node : dendron.children(device_node, "version")) {
            Pair<Version, Version> pair = createVersionPair(version_node);
            allVersionPairs.add(pair);
            versionPairs.add(pair);
        }

        for (Node betaVersion_node : children(device_node, "betaVersion")) {
            Pair<Version, Version> pair = createVersionPair(betaVersion_node);
            allVersionPairs.add(pair);
            betaVersionPairs.add(pair);
        }

        for (Node alphaVersion_node : children(device_node, "alphaVersion")) {
            Pair<Version, Version> pair = createVersionPair(alphaVersion_node);
            allVersionPairs.add(pair);
            alphaVersionPairs.add(pair);
        }

        String device = get(device_node, "name");
        // Both bounds null means neither attribute was present or neither could be parsed, since
        // createVersionPair turns an unparseable bound into null; such a device is then checked by
        // its elements.
        if ((versionPair.first == null) && (versionPair.second == null)) {
            Stream.out.format("%s:", device);

            if (versionPairs.size() > 0) {
                Stream.out.format(" %s\n", Version.formatVersionRangeList(versionPairs));
            } else {
                Stream.out.format("\n");
            }
            if (betaVersionPairs.size() > 0) {
                Stream.out.format("    Beta: %s\n", Version.formatVersionRangeList(betaVersionPairs));
            }
            if (alphaVersionPairs.size() > 0) {
                Stream.out.format("    Alpha: %s\n", Version.formatVersionRangeList(alphaVersionPairs));
            }

            boolean hasBadVersionPair = false;
            // Each range is checked alone first, and every invalid one is reported, not just the
            // first.
            for (Pair<Version, Version> pair : allVersionPairs) {
                if (!Version.isGoodRange(pair)) {
                    Stream.err.format("%s: Error: Version range [%s, %s) is invalid.\n", device, pair.first, pair.second);
                    hasBadVersionPair = true;
                }
            }
            // The ascending and disjoint test runs over all kinds together, in the order version,
            // beta, alpha, and is skipped when any single range was already bad, to avoid a second
            // error for the same cause.
            if (!hasBadVersionPair && !Version.isGoodRangeList(allVersionPairs)) {
                Stream.err.format("%s: Error: A Version range list must be ascending and disjoint.\n", device);
            }
        } else {
            Stream.out.format("%s: %s\n", device, Version.formatVersionRange(versionPair));
            if (!Version.isGoodRange(versionPair)) {
                Stream.err.format("%s: Error: Version range [%s, %s) is invalid.\n", device, versionPair.first, versionPair.second);
            } else if (allVersionPairs.size() > 0) {
                Stream.err.format("%s: Error: Version attributes and elements cannot be copresent.\n", device);
            }
        }
    }

    /**
     * Attributes are read through optDendron rather than with the opt namespace used by
     * makeToolSupport. An unparseable bound is reported on the error stream without a trailing
     * newline and left null in the pair.
     */
    private Pair<Version, Version> createVersionPair(Node node) {
        optDendron dendron = new optDendron();
        Version fromVersion = null;
        if (dendron.has(node, "fromversion")) {
            String s = dendron.get(node, "fromversion");
            fromVersion = createVersion(s);
            if (fromVersion == null) {
                Stream.err.format("Factory failed to parse version '%s'.", s);
            }
        }
        Version toVersion = null;
        if (dendron.has(node, "toversion")) {
            String s = dendron.get(node, "toversion");
            toVersion = createVersion(s);
            if (toVersion == null) {
                Stream.err.format("Factory failed to parse version '%s'.", s);
            }
        }
        return new Pair<Version, Version>(fromVersion, toVersion);
    }

    /**
     * Utility method to get a Version object corresponding to a given string,
     * using this document's version factory.
     *
     * @param s is the string to be parsed.
     * @return the parsed version, or null if no factory is available or the
     *         factory could not parse the string.
     */
    public Version createVersion(String s) {
        createVersionFactory();
        if (versionFactory == null) {
            return null;
        }
        return versionFactory.create(s);
    }

    /**
     * With no versionFactory element the default factory is used. A named class that cannot be
     * loaded leaves the field null and prints a message on the standard stream on each retry. A
     * loaded class that is not a Version.Factory makes the cast throw ClassCastException, which is
     * not caught here.
     */
    private void createVersionFactory() {
        if (versionFactory != null) {
            return;
        }
        String factoryClassName = getVersionFactoryClassName();
        if (factoryClassName == null) {
            versionFactory = new Version.Factory.Default();
        } else {
            versionFactory = (Version.Factory) loadClass(factoryClassName);
            if (versionFactory == null) {
                Stream.out.println("Failed to load Version.Factory implementation: " + factoryClassName);
            }
        }
    }

    /**
     * Reads the class attribute of the first versionFactory child of the support node; returns
     * null when there is no such element.
     */
    public String getVersionFactoryClassName() {
        optDendron dendron = new optDendron();
        Node versionFactory_node = dendron.first(node, "versionFactory");
        if (versionFactory_node != null) {
            return dendron.get(versionFactory_node, "class");
        }
        return null;
    }

    /**
     * Loads the named class with this object's class loader and instantiates it.
     *
     * @param className The fully qualified class name.
     * @return The new instance, or null on whatever error.
     */
    protected Object loadClass(String className) {
        // Null and empty names return null before the class loader is touched.
        if (className == null) {
            return null;
        }
        if (className.length() == 0) {
            return null;
        }
        try {
            Class clazz = classloader.loadClass(className);
            // Instantiation needs an accessible no-argument constructor; an exception thrown by
            // that constructor itself passes through Class.newInstance and is not among the three
            // caught here.
            return clazz.newInstance();
        } catch (ClassNotFoundException x) {
            return null;
        } catch (InstantiationException x) {
            return null;
        } catch (IllegalAccessException x) {
            return null;
        }
    }

    public String getClassName() {
        return get(node, "class");
    }

    /**
     * Returns the signature of the first configurationObject child whose id equals idref,
     * combining this node's class attribute with the child's src and runtimepropertiesclass;
     * returns null when no id matches. idref must not be null, since equals is called on it.
     */
    @Override
    public OptionLanguage.Signature getSignature(String idref) {
        String referenceClassName = getClassName();
        optDendron dendron = new optDendron();
        for (Node child : children("configurationObject")) {
            if (idref.equals(get(child, "id"))) {
                String intraJarGrammarPath = dendron.get(child, "src");
                String runtimePropsClassName = dendron.get(child, "runtimepropertiesclass");
                return new OptionLanguage.Signature(referenceClassName, intraJarGrammarPath, runtimePropsClassName);
            }
        }
        return null;
    }

    /**
     * Reads the toversion attribute in the opt namespace from the first deviceSupport node; what
     * the get call does when that node is absent depends on the inherited helper.
     */
    public String getDeviceSupportVersion() {
        Node devSupportNode = first("deviceSupport");
        return get(devSupportNode, "http://crownking/opt", "toversion");
    }
}
