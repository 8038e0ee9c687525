/*
 * Builds a toolchain's device-support view from an XML node and answers which devices it supports
 * and at what level. Construction treats each child of the support node as a family and each
 * grandchild as a device, indexing records by their name attribute and mapping a support attribute
 * to a fixed level. getSupport prefers that fixed level; otherwise makeToolSupport compares the
 * requested version with ranges in the device record. Versions are parsed by one lazily created
 * Version.Factory, loaded by class name from a versionFactory element through the stored class
 * loader, or the default factory when none is named. checkSupport logs each device's ranges and
 * reports invalid ones.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.OptionLanguage;
import com.microchip.crownking.opt.Version;
import com.microchip.crownking.opt.optDendron;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class mpLanguageToolchainDeviceOnly extends DeviceDendron implements OptionLanguage.Signature.Provider {

	/**
	 * Logger
	 */
	private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();

	/**
	 * With the Document constructor, node is that document's root element, so this returns the
	 * same document.
	 */
	public Document getDoc() { return node.getOwnerDocument(); }

	/**
	 * A null document throws Anomaly; otherwise the root element becomes the support node before
	 * indexing.
	 */
	public mpLanguageToolchainDeviceOnly(Document doc) throws Anomaly, SAXException, IOException, ParserConfigurationException, MakefileXMLException {
		if (doc == null) {
			throw new Anomaly();
		}

		node = doc.getDocumentElement();
		initEverything();
	}

	public mpLanguageToolchainDeviceOnly(org.w3c.dom.Node node) throws MakefileXMLException {
		super();
		this.node = node;
		initEverything();
	}

	/**
	 * The supplied loader replaces the system class loader for loadClass; it is stored before
	 * initEverything, which parses no versions.
	 */
	public mpLanguageToolchainDeviceOnly(org.w3c.dom.Node node, ClassLoader classloader) throws MakefileXMLException {
		super();
		this.node = node;
		this.classloader = classloader;
		initEverything();
	}

	/**
	 * Returns the stored node itself, so its direct children are read as families; overriding this
	 * changes where both initEverything and the generic subclass look.
	 */
	protected org.w3c.dom.Node getDeviceSupportNode() {
		return node;
	}

	/**
	 * Collects the devices of every family and maps their "support" attribute to a tool support level.
	 *
	 * @throws MakefileXMLException
	 */
	protected void initEverything() throws MakefileXMLException {

		Node devSupportNode = getDeviceSupportNode();


		if(devSupportNode != null)
		{
			for(Node fam: children(devSupportNode)) {
				for(Node dev: children(fam)) {
					String n = get(dev, "name");
					String lightSupport = get(dev, "support");
					// The record is indexed before the name check, so a device with a missing or
					// empty name is still stored in mapDeviceSupported, though it is left out of
					// listOfDevices and the support map; a repeated name replaces the earlier
					// record but is listed again.
					this.mapDeviceSupported.put(n, dev);

					if(n == null || n.length() == 0) 
						continue;
					this.listOfDevices.add(n);

					// Support values match case-insensitively: yes is GREEN, no is RED, alpha is
					// ALPHA, beta is YELLOW; any other or missing value adds no entry, so
					// getSupport falls back to version ranges.
					if("yes".equalsIgnoreCase(lightSupport))
						this.mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.GREEN);
					else if("no".equalsIgnoreCase(lightSupport))
						this.mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.RED);
					else if("alpha".equalsIgnoreCase(lightSupport))
						this.mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.ALPHA);
					else if("beta".equalsIgnoreCase(lightSupport))
						this.mapDeviceToToolSupport.put(n, DeviceSupport.ToolSupport.YELLOW);
				}
			}
		}
	}

	/**
	 * Fixed levels from the support attribute, consulted before any version comparison.
	 */
	protected Map<String, DeviceSupport.ToolSupport> mapDeviceToToolSupport = new HashMap<String, DeviceSupport.ToolSupport>();
	/**
	 * Device record nodes by name, including unnamed ones; makeToolSupport reads ranges from
	 * these.
	 */
	protected Map<String, Node>          			mapDeviceSupported  = new HashMap<String, Node>();
	protected List<String>          listOfDevices = new ArrayList<String>();
	/**
	 * Used only by loadClass; the three-argument constructor replaces it.
	 */
	protected ClassLoader           classloader   = ClassLoader.getSystemClassLoader();
	/**
	 * Created on first need by createVersionFactory and then reused; stays null while the
	 * configured class cannot be loaded.
	 */
	protected Version.Factory       versionFactory = null;

	public List<String> getSupportedDevices() {
		return listOfDevices;
	}

	/**
	 * @param device - device description
	 * @return true if the device has a deviceSupport record
	 */
	public boolean isSupported(String device) {
		// Checks the record map, not listOfDevices, so a name that was indexed but not listed
		// still counts.
		return mapDeviceSupported.containsKey(device);
	}

	/**
	 * Returns the support level from the device's "support" attribute if present,
	 * otherwise derives it from the version ranges of the device record.
	 * Devices without a record are 'red'.
	 */
	public DeviceSupport.ToolSupport getSupport(String device, String version) {

		// A fixed level ignores the version entirely: a device with support="beta" is YELLOW for
		// any version.
		if (mapDeviceToToolSupport.containsKey(device)) {
			return mapDeviceToToolSupport.get(device);
		}

		Node n = mapDeviceSupported.get(device);
		if (n != null) {
			logger.fine("Found deviceSupport record for: " + device);
			return makeToolSupport(version, n);
		}
		// Devices with no record at all are RED.
		return DeviceSupport.ToolSupport.RED;
	}

	/**
	 *
	 * @param version
	 * @param node
	 * @return
	 */
	public DeviceSupport.ToolSupport makeToolSupport(String version, Node node) {
		// An unparsable version, or any version when no factory can be loaded, gives RED without
		// reading the record.
		Version v = createVersion(version);
		if(v == null) return DeviceSupport.ToolSupport.RED;

		String sFromVersion = null;
		String sToVersion = null;
		Version fromVersion = null;
		Version toVersion = null;
		boolean bAlphaVersion = false;
		boolean bBetaVersion = false;
		boolean bVersion = false;
		org.w3c.dom.NodeList children = ((org.w3c.dom.Element) node).getChildNodes();
		// Child elements are scanned in document order, and the first alphaVersion, betaVersion or
		// version element whose range contains v decides. For example, a betaVersion child
		// followed by a version child, with v only in the second range, gives GREEN. Bounds are
		// read in the opt namespace, and a missing bound reaches isInRange as null.
		for(int i = 0; i < children.getLength(); i++){
			org.w3c.dom.Node n = children.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			String versionType = n.getLocalName();
			org.w3c.dom.NamedNodeMap attr = n.getAttributes();
			org.w3c.dom.Node  fromVer  = attr.getNamedItemNS ("http://crownking/opt", "fromversion");
			org.w3c.dom.Node  toVer  = attr.getNamedItemNS ("http://crownking/opt", "toversion");
			if (versionType.compareTo("alphaVersion") == 0) {
				bAlphaVersion = true;
				if (fromVer != null )
					sFromVersion = fromVer.getNodeValue();
				else
					sFromVersion = null;
				if (sFromVersion != null)
					fromVersion = this.createVersion(sFromVersion);
				else
					fromVersion = null;
				if (toVer != null )
					sToVersion = toVer.getNodeValue();
				else
					sToVersion = null;
				if (sToVersion != null)
					toVersion = this.createVersion(sToVersion);
				else
					toVersion = null;
				if (v.isInRange(new Pair<Version, Version>(fromVersion, toVersion)))
					return DeviceSupport.ToolSupport.ALPHA;
			}
			else if (versionType.compareTo("betaVersion") == 0) {
				bBetaVersion = true;
				if (fromVer != null )
					sFromVersion = fromVer.getNodeValue();
				else
					sFromVersion = null;
				if (sFromVersion != null)
					fromVersion = this.createVersion(sFromVersion);
				else
					fromVersion = null;
				if (toVer != null )
					sToVersion = toVer.getNodeValue();
				else
					sToVersion = null;
				if (sToVersion != null)
					toVersion = this.createVersion(sToVersion);
				else
					toVersion = null;
				if (v.isInRange(new Pair<Version, Version>(fromVersion, toVersion)))
					return DeviceSupport.ToolSupport.YELLOW;
			}
			else if (versionType.compareTo("version") == 0) {
				bVersion = true;
				if (fromVer != null )
					sFromVersion = fromVer.getNodeValue();
				else
					sFromVersion = null;
				if (sFromVersion != null)
					fromVersion = this.createVersion(sFromVersion);
				else
					fromVersion = null;
				if (toVer != null )
					sToVersion = toVer.getNodeValue();
				else
					sToVersion = null;
				if (sToVersion != null)
					toVersion = this.createVersion(sToVersion);
				else
					toVersion = null;
				if (v.isInRange(new Pair<Version, Version>(fromVersion, toVersion)))
					return DeviceSupport.ToolSupport.GREEN;
			}
		}
		// The device's own fromversion and toversion attributes are used only when none of the
		// three range elements exists; if such elements exist but none matched, the result is RED
		// whatever the attributes say.
		if (bVersion == false && bBetaVersion == false && bAlphaVersion == false){
			org.w3c.dom.NamedNodeMap attr = node.getAttributes();
			org.w3c.dom.Node  fromVer  = attr.getNamedItemNS ("http://crownking/opt", "fromversion");
			org.w3c.dom.Node  toVer  = attr.getNamedItemNS ("http://crownking/opt", "toversion");
			if (fromVer != null )
				sFromVersion = fromVer.getNodeValue();

			if (sFromVersion != null)
				fromVersion = this.createVersion(sFromVersion);

			if (toVer != null )
				sToVersion = toVer.getNodeValue();

			if (sToVersion != null)
				toVersion = this.createVersion(sToVersion);

			if (v.isInRange(new Pair<Version, Version>(fromVersion, toVersion)))
				return DeviceSupport.ToolSupport.GREEN;
		}

		return DeviceSupport.ToolSupport.RED;
	}

	/**
	 * Only reports through the logger; the only state it can change is creating the version
	 * factory.
	 */
	public void checkSupport() {
		Node deviceSupport_node = first("deviceSupport");
		if (deviceSupport_node != null) {
			for(Node family_node: children(deviceSupport_node, "family"))
				for (Node device_node: children(family_node, "device"))
					checkDevice(device_node);
		}
	}

	private void checkDevice(Node device_node) {

		// Without a factory no version can be parsed, so the device is skipped with no message.
		createVersionFactory();
		if (versionFactory == null) {
			return; // can not check, without a VersionFactory.
		}

		Pair<Version,Version> versionPair = createVersionPair(device_node);
		List<Pair<Version,Version>> allVersionPairs = new ArrayList<Pair<Version,Version>>();
		List<Pair<Version,Version>> versionPairs = new ArrayList<Pair<Version,Version>>();
		List<Pair<Version,Version>> betaVersionPairs = new ArrayList<Pair<Version,Version>>();
		List<Pair<Version,Version>> alphaVersionPairs = new ArrayList<Pair<Version,Version>>();

		optDendron optdendron = new optDendron();

		// Pairs are gathered as all version elements, then betaVersion, then alphaVersion, so the
		// ascending-and-disjoint check sees that order rather than document order.
		for(Node version_node: optdendron.children(device_node, "version")) {
			Pair<Version,Version> pair = createVersionPair(version_node);
			allVersionPairs.add(pair);
			versionPairs.add(pair);
		}

		for(Node betaVersion_node: children(device_node, "betaVersion")) {
			Pair<Version,Version> pair = createVersionPair(betaVersion_node);
			allVersionPairs.add(pair);
			betaVersionPairs.add(pair);
		}

		for(Node alphaVersion_node: children(device_node, "alphaVersion")) {
			Pair<Version,Version> pair = createVersionPair(alphaVersion_node);
			allVersionPairs.add(pair);
			alphaVersionPairs.add(pair);
		}


		String device = get(device_node, "name");
		// A bound that failed to parse is null too, so such a device is checked as if it had no
		// range attributes.
		if (versionPair.first == null && versionPair.second == null) {

			logger.info(String.format("%s:", device));
			if (versionPairs.size() > 0)      logger.info(String.format(" %s", Version.formatVersionRangeList(versionPairs)));
            else                              logger.info("");

			if (betaVersionPairs.size() > 0)  logger.info(String.format("    Beta: %s", Version.formatVersionRangeList(betaVersionPairs)));
			if (alphaVersionPairs.size() > 0) logger.info(String.format("    Alpha: %s", Version.formatVersionRangeList(alphaVersionPairs)));

			// The list-wide check runs only when every single range is valid, so one bad range
			// yields just its own error.
			boolean hasBadVersionPair = false;
			for(Pair<Version,Version> pair: allVersionPairs) {
				if (!Version.isGoodRange(pair)) {
					logger.severe(String.format("%s: Error: Version range [%s, %s) is invalid.", device, pair.first, pair.second));
					hasBadVersionPair = true;
				}
			}

			// The listed (version/betaVersion/alphaVersion) ranges must be ascending and disjoint.
			if (!hasBadVersionPair && !Version.isGoodRangeList(allVersionPairs)) {
				logger.severe(String.format("%s: Error: A Version range list must be ascending and disjoint.", device));
			}
		}
		else {
			// range given by the device's own attributes.
			logger.info(String.format("%s: %s", device, Version.formatVersionRange(versionPair)));
			if (!Version.isGoodRange(versionPair)) {
				logger.severe(String.format("%s: Error: Version range [%s, %s) is invalid.", device, versionPair.first, versionPair.second));
			}
			else if (allVersionPairs.size() > 0) {
				logger.severe(String.format("%s: Error: Version attributes and elements cannot be copresent.", device));
			}
		}
	}

	/**
	 * Get (from the node's fromversion/toversion attributes) a fromVersion, toVersion pair.
	 *
	 * @param node
	 * @return
	 */
	private Pair<Version, Version> createVersionPair(Node node) {
		optDendron optdendron = new optDendron();

		Version fromVersion = null;
		// A bound that is present but unparsable is logged and becomes null, the same as an absent
		// one.
		if (optdendron.has(node, "fromversion")) {
			String s = optdendron.get(node, "fromversion");
			fromVersion = createVersion(s);
			if (fromVersion == null)
				logger.severe(String.format("Factory failed to parse version '%s'.", s));
		}

		Version toVersion = null;
		if (optdendron.has(node, "toversion")) {
			String s = optdendron.get(node, "toversion");
			toVersion = createVersion(s);
			if (toVersion == null)
				logger.severe(String.format("Factory failed to parse version '%s'.", s));
		}

		return new Pair<Version, Version>(fromVersion,toVersion);
	}

	/**
	 * Parses a version string with the version factory; null if there is no factory.
	 *
	 * @param s
	 * @return
	 */
	public  Version createVersion(String s) {

		createVersionFactory();
		if (versionFactory == null)
            return null;

        // The factory may also return null for an unparsable string, which callers treat as no
        // version.
        return versionFactory.create(s);
	}

	/**
	 * Creates the Version Factory once, from the configured class or the default one.
	 */
	private void createVersionFactory() {
		// Only a non-null factory is cached, so a class that failed to load is tried again, and
		// logged again, on every later call.
		if (versionFactory != null)
            return;

        String factoryClassName = getVersionFactoryClassName(); // <versionFactory class="..."/>

        // Without a versionFactory element the default factory is used; a loaded class that is not
        // a Version.Factory makes this cast throw ClassCastException.
        versionFactory = (factoryClassName == null)
                ? new Version.Factory.Default() : (Version.Factory)loadClass(factoryClassName);

        if (versionFactory == null)
            logger.info("Failed to load Version.Factory implementation: " + factoryClassName);
	}

	/**
	 * Returns the class attribute of the versionFactory element, or null if there is none.
	 */
	public String getVersionFactoryClassName() {
		optDendron optdendron = new optDendron();
        Node versionFactory_node = optdendron.first(node, "versionFactory");
        if (versionFactory_node != null)
			return optdendron.get(versionFactory_node, "class");
		return null;
	}

	/**
	 * @param className - class to instantiate
	 * @return          - built class.
	 */
	protected Object loadClass(String className) {
		// Null or empty names return null, as do missing classes and classes without an accessible
		// no-argument constructor, so callers see only null on these failures.
		if (className == null)
			return null;
		if (className.length() == 0)
			return null;

		Class loadedClass;
		try {
			// load the class.
			loadedClass = classloader.loadClass(className);
			Object instance = loadedClass.newInstance();
			logger.fine("Loaded extension class '" + className + "'.");
			return instance;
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
	 * The first configurationObject child whose id equals idref supplies the grammar path and
	 * runtime properties class, paired with this node's class attribute; idref must not be null,
	 * and no match returns null.
	 */
	public OptionLanguage.Signature getSignature(String idref) {
		String referenceClassName = getClassName();
		optDendron optdendron = new optDendron();

		for(Node n: children("configurationObject")) {
			if (idref.equals( get(n, "id"))) {
				String intraJarGrammarPath = optdendron.get(n, "src");
				String runtimePropsClassName = optdendron.get(n, "runtimepropertiesclass");
				return new OptionLanguage.Signature(referenceClassName, intraJarGrammarPath, runtimePropsClassName);
			}
		}
		return null;
	}

	/**
	 * Reads the opt-namespace toversion attribute of the first deviceSupport element.
	 */
	public String getDeviceSupportVersion() {
		org.w3c.dom.Node devSupportNode = first("deviceSupport");
		return get(devSupportNode, "http://crownking/opt", "toversion");
	}
}
