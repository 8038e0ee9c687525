/*
 * Builds, once per process, an in-memory catalogue of devices from a device-support XML document
 * and attaches header and plugin-board data to each device. getInstance creates the single
 * instance and runs init, which reads family elements into Device objects and a family-to-names
 * map, sorts the devices by name, then walks header elements and finally a separate plugin-board
 * document. Each header is resolved through an AC object built from its name, which supplies the
 * select address and the per-device select values. The lookup methods search the shared, sorted
 * devices list by case-insensitive name, so init must finish before any of them is called. The
 * static Path is read only inside init, so it must be set before the first instance is built.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Stream;
import com.microchip.crownking.edc.AC;
import com.microchip.crownking.mplabinfo.FamilyDefinitions.Family;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Lookup MPLAB database for basic information about devices, families and some
 * basics about headers and plugin boards
 *
 *
 */
public class DeviceSupport
{

    /**
     * Holds the single instance; it is assigned only after init returns, so if init throws it
     * stays null and the next getInstance call builds and initializes a fresh object.
     */
    private static DeviceSupport theOne = null;
    /**
     * Filled by init with one entry per family element that maps to a known Family; each value
     * lists that family's non-excluded device names in document order. getDeviceNamesInFamily
     * sorts the stored array in place, so later reads see it sorted.
     */
    private Map<Family, String[]> fromFamilyToDevices = null;
    /**
     * Every catalogued device, sorted by name at the end of the family pass; header and
     * plugin-board data are attached to these same objects afterwards.
     */
    private List<Device> devices = null;
    /**
     * Same names as devices, sorted with String natural order; the plugin-board pass uses it to
     * expand the "*" device entry.
     */
    private List<String> deviceNames = null;
    /**
     * When non-null, init opens the device-support document from this path instead of through
     * MplabSupportLocator; the plugin-board document is always found through its locator.
     */
    static String Path = null;

    public enum ToolSupport
    {

        THIRD_PARTY_OK,
        GREEN, GREENRED, GREENYELLOW, GREENALPHA, GREENGREEN,
        YELLOW, YELLOWRED, YELLOWYELLOW, YELLOWALPHA, YELLOWGREEN,
        ALPHA, ALPHARED, ALPHAYELLOW, ALPHAALPHA, ALPHAGREEN,
        RED, REDRED, REDYELLOW, REDALPHA, REDGREEN;

        /**
         * Returns false only for exactly ALPHA and RED; every other constant, including
         * combinations such as ALPHARED or REDRED, returns true.
         */
        public boolean isSupported()
        {
            boolean res = true;
            if (this == ALPHA || this == RED)
            {
                res = false;
            }
            return res;
        }
    }

    /**
     * Reverse lookup by a full scan of the static table, with no break, so the last matching key
     * wins; the table maps each family once, so for example Family.PIC18 yields "18x". Returns
     * null for a family with no key.
     */
    public static String getFamilyStringFromFamily(Family family)
    {
        String res = null;
        for (Entry<String, Family> entry : fromFamilyStringToFamilyEnum.entrySet())
        {
            if (entry.getValue().equals(family))
            {
                res = entry.getKey();
            }
        }
        return res;
    }

    /**
     * Inner (non-static) class, so instances belong to a DeviceSupport and are created only by
     * init. The header and plugin-board lists start empty and are filled after construction by
     * createHeaderList and the plugin-board pass.
     */
    public class Device implements Comparable
    {

        private String name;
        private Family family;
        private String compilerVersionBeta; // could be null
        private String compilerVersionRelease; // could be null
        /**
         * Keyed by the local name of each attribute on the device's first support element, with
         * the value mapped through fromToolStringToToolSupport; attributes with unknown values are
         * left out.
         */
        private Map<String, ToolSupport> fromToolToSupport = null;
        private List<HeaderInfoPerDevice> listOfHeaderInfos = null;
        private List<PluginBoardInfoPerDevice> listOfPluginBoardInfos = null;

        Device(String name, Family family, String compilerVersionBeta, String compilerVersionRelease, Map<String, ToolSupport> fromToolToSupport)
        {
            this.name = name;
            this.family = family;
            this.compilerVersionBeta = compilerVersionBeta;
            this.compilerVersionRelease = compilerVersionRelease;
            this.fromToolToSupport = fromToolToSupport;
            this.listOfHeaderInfos = new ArrayList<>();
            this.listOfPluginBoardInfos = new ArrayList<>();
        }

        public void addHeaderInfo(HeaderInfoPerDevice header)
        {
            this.listOfHeaderInfos.add(header);
        }

        public void addPluginBoardInfo(PluginBoardInfoPerDevice pluginboard)
        {
            this.listOfPluginBoardInfos.add(pluginboard);
        }

        public Family getFamily()
        {
            return this.family;
        }

        public Map<String, ToolSupport> getFromToolToSupport()
        {
            return this.fromToolToSupport;
        }

        public String getName()
        {
            return this.name;
        }

        public String getCompilerVersionBeta()
        {
            return this.compilerVersionBeta;
        }

        public String getCompilerVersionRelease()
        {
            return this.compilerVersionRelease;
        }

        /**
         * Returns null rather than an empty array when the device has no headers; otherwise names
         * follow the order in which headers were added, which is header order in the document.
         */
        public String[] getHeaderNames()
        {
            String[] res = null;
            if (listOfHeaderInfos.size() > 0)
            {
                res = new String[listOfHeaderInfos.size()];
                int index = 0;
                for (HeaderInfoPerDevice hi : listOfHeaderInfos)
                {
                    res[index++] = hi.getHeader().getName();
                }
            }
            return res;
        }

        /**
         * Returns the internal list itself, so changes a caller makes are seen by every later
         * lookup of this device.
         */
        public List<HeaderInfoPerDevice> getHeaderInfoList()
        {
            return this.listOfHeaderInfos;
        }

        /**
         * Always returns a new map, empty when there are no headers; if two entries share a header
         * name, the later one replaces the earlier.
         */
        public Map<String, HeaderInfoPerDevice> getHeaderInfoMap()
        {
            HashMap<String, HeaderInfoPerDevice> result = new HashMap<>();

            if (this.listOfHeaderInfos.size() > 0)
            {
                for (HeaderInfoPerDevice hi : this.listOfHeaderInfos)
                {
                    result.put(hi.getHeader().getName(), hi);
                }
            }
            return result;
        }

        /**
         * Null when the device has no boards. The same board name can appear twice when a device
         * gets it both from a "*" entry and from its own entry in the plugin-board document.
         */
        public String[] getPluginBoardNames()
        {
            String[] res = null;
            if (listOfPluginBoardInfos.size() > 0)
            {
                res = new String[listOfPluginBoardInfos.size()];
                int index = 0;
                for (PluginBoardInfoPerDevice pbi : listOfPluginBoardInfos)
                {
                    res[index++] = pbi.getPluginBoard().getName();
                }
            }
            return res;
        }

        /**
         * Same order and null rule as getPluginBoardNames, but returns the board objects, whose
         * toString gives the display name.
         */
        public PluginBoard[] getPluginBoards()
        {
            PluginBoard[] res = null;
            if (listOfPluginBoardInfos.size() > 0)
            {
                res = new PluginBoard[listOfPluginBoardInfos.size()];
                int index = 0;
                for (PluginBoardInfoPerDevice pbi : listOfPluginBoardInfos)
                {
                    res[index++] = pbi.getPluginBoard();
                }
            }
            return res;
        }

        public List<PluginBoardInfoPerDevice> getPluginBoardList()
        {
            return this.listOfPluginBoardInfos;
        }

        /**
         * Orders by String.compareTo on the names, which is case-sensitive, while
         * getDeviceFromDeviceName matches case-insensitively; the cast throws ClassCastException
         * for anything that is not a Device.
         */
        @Override
        public int compareTo(Object obj)
        {
            int res = -1;
            String n = this.getName();
            DeviceSupport.Device other = (DeviceSupport.Device) obj;
            return n.compareTo(other.getName());
        }
    }

    /**
     * Links one device to one header: the select value for that device, its support level for the
     * header, and the shared Header object.
     */
    public class HeaderInfoPerDevice
    {

        private long devSelVal;
        private ToolSupport support;
        private Header header;
        private String device;
        /**
         * Null means not yet computed; getOptionalRequired fills it on first use.
         */
        private String optionalRequired = null;

        /**
         * createHeaderList passes null for hdruse, so the value is always derived later from the
         * device's attributes.
         */
        public HeaderInfoPerDevice(long devSelVal, ToolSupport support, Header header, String hdruse, String device)
        {
            this.devSelVal = devSelVal;
            this.support = support;
            this.header = header;
            this.optionalRequired = hdruse;
            this.device = device;
        }

        public long getDevSelVal()
        {
            return this.devSelVal;
        }

        /**
         * Computed once and cached: it asks PicAttributePeeker for the edc:isdebuggable attribute
         * of the device's PIC element and answers "required" only when that value equals "false"
         * ignoring case. For example "FALSE" gives "required", while "true", a missing value or a
         * peeker exception (which is printed) gives "optional".
         */
        public String getOptionalRequired()
        {
            if (this.optionalRequired == null)
            {
                String isDebuggable = null;
                try
                {
                    isDebuggable = PicAttributePeeker.getInstance().peekForAttributeValue(this.device, "PIC", "edc:isdebuggable");
                } catch (PicAttributePeeker.PicPeekerException ex)
                {
                    Stream.println(0, ex.getMessage());
                }
                this.optionalRequired = "optional";
                if (isDebuggable != null && isDebuggable.equalsIgnoreCase("false"))
                {
                    this.optionalRequired = "required";
                }
            }
            return this.optionalRequired;
        }

        public Header getHeader()
        {
            return this.header;
        }

        public ToolSupport getSupport()
        {
            return this.support;
        }
    }

    /**
     * One per header element; the name is the one used to construct its AC, and devSelAddr comes
     * from that AC's target register address, or 0 when that address is null.
     */
    public class Header
    {

        private String name;
        private long devSelAddr;

        public Header(String name, long devSelAddr)
        {
            this.name = name;
            this.devSelAddr = devSelAddr;
        }

        public String getName()
        {
            return this.name;
        }

        public long getDevSelAddr()
        {
            return this.devSelAddr;
        }
    }

    public class PluginBoardInfoPerDevice
    {

        private PluginBoard pluginboard;

        public PluginBoardInfoPerDevice(PluginBoard pluginboard)
        {
            this.pluginboard = pluginboard;
        }

        public PluginBoard getPluginBoard()
        {
            return this.pluginboard;
        }
    }

    /**
     * Holds the board's name and displayname attributes from the plugin-board document; each is ""
     * when the attribute is absent.
     */
    public class PluginBoard
    {

        private String name;
        private String displayName;

        public PluginBoard(String name, String displayName)
        {
            this.name = name;
            this.displayName = displayName;
        }

        public String getName()
        {
            return this.name;
        }

        public String getDisplayName()
        {
            return this.displayName;
        }

        /**
         * Lets lists and combo boxes show the display name instead of the object identity.
         */
        @Override
        public String toString()
        {
            return getDisplayName();
        }
    }
    /**
     * Per-instance table from support strings in the XML to levels; keys are case-sensitive, so
     * "Yes" is not recognised. In init an unknown value is logged and the tool is dropped; in
     * createHeaderList a direct get yields a null support level instead.
     */
    private Map<String, ToolSupport> fromToolStringToToolSupport = new HashMap<String, ToolSupport>()
    {
        {
            put("no", ToolSupport.RED);
            put("alpha", ToolSupport.ALPHA);
            put("beta", ToolSupport.YELLOW);
            put("yes", ToolSupport.GREEN);
        }
    };
    /**
     * Family attribute values accepted by init; any other value except "17x", which init skips
     * before this lookup, aborts init with DeviceSupportException.
     */
    static Map<String, Family> fromFamilyStringToFamilyEnum = new HashMap<String, Family>()
    {
        {
            put("HCS", Family.HCS);
            put("16x", Family.Midrange);
            put("16c5x", Family.Baseline);
            put("18x", Family.PIC18);
            put("30x", Family.DSPIC30);
            put("24x", Family.PIC24);
            put("33x", Family.DSPIC33);
            put("32x", Family.PIC32);
            put("SEE", Family.SEE);
        }
    };

    /**
     * Builds and initializes the instance before publishing it, so a failing init leaves nothing
     * cached; whatever Path holds at that moment selects the source document.
     */
    public static DeviceSupport getInstance()
            throws DeviceSupportException
    {
        if (theOne == null)
        {
            DeviceSupport one = new DeviceSupport();
            one.init();
            theOne = one;
        }
        return theOne;
    }

    /**
     * filePath is stored only when no instance exists yet; once one is built, the argument is
     * ignored and the existing instance is returned. Path stays set even if init then fails, so a
     * later no-argument call reuses it.
     */
    public static DeviceSupport getInstance(String filePath)
            throws DeviceSupportException
    {
        if (theOne == null)
        {
            DeviceSupport one = new DeviceSupport();
            Path = filePath;
            one.init();
            theOne = one;
        }
        return theOne;
    }

    /**
     * Returns null for any string that is not a key, including null, so callers can log and skip
     * unknown levels.
     */
    private ToolSupport toolSupportFromString(String color)
    {
        ToolSupport res = null;
        if (fromToolStringToToolSupport.keySet().contains(color))
        {
            res = fromToolStringToToolSupport.get(color);
        }
        return res;
    }

    /**
     * Scans the AC's emulation targets for the first whose name equals devName exactly
     * (case-sensitive). For example, with targets A=5 and B=null, "A" gives 5, "B" gives 0 after a
     * message, and "C" throws.
     */
    private long getDevSelValue(AC ac, String devName)
            throws DeviceSupportException
    {
        long res = 0;
        List<AC.EmulationTarget> targets = ac.getTargets();
        boolean found = false;
        for (AC.EmulationTarget et : targets)
        {
            if (!et.getName().equals(devName))
            {
                continue;
            }
            Long l = et.getValue();
            res = 0;
            if (l != null)
            {
                res = l;
            } else
            {
                Stream.println(0, "getDevSelValue is null");
            }
            found = true;
            break;
        }
        if (!found)
        {
            String error = "DeviceSupport::getDevSelValue, could not find device " + devName + " in AC " + ac.getAcName();
            Stream.println(0, error);
            throw new DeviceSupportException(error);
        }
        return res;
    }

    /**
     * Requires devices to be populated already, since each device child is matched against the
     * catalogue; devices not in the catalogue are skipped without error. Any header without a
     * name, an AC that cannot be built, or a device without exactly one support child aborts the
     * whole of init.
     */
    private void createHeaderList(List<Node> headerNodes, DeviceDendron utilDevice)
            throws DeviceSupportException
    {
        for (Node headerNode : headerNodes)
        {
            String hName = "";
            long devId = 0;
            long devSelAddr = 0;
            AC ac = null;
            // A header node without attributes keeps name "" and address 0 and leaves ac null.
            if (headerNode != null && headerNode.hasAttributes())
            {
                hName = utilDevice.get(headerNode, "name");
                if (hName == null)
                {
                    String error = "DeviceSupport::createHeaderList, no attribute name in header element";
                    Stream.println(0, error);
                    throw new DeviceSupportException(error);
                }
                // get the AC file and get devSelAddr from it.
                try
                {
                    // The header name doubles as the AC identifier; any construction failure is
                    // rewrapped with its message.
                    ac = new AC(hName);
                } catch (Exception ex)
                {
                    String error = "DeviceSupport::createHeaderList, could not create AC " + hName + ". exception: " + ex.getMessage();
                    Stream.println(0, error);
                    throw new DeviceSupportException(error);
                }
                devSelAddr = 0;
                Long l = ac.getTargetRegisterAddr();
                if (l != null)
                {
                    devSelAddr = l.longValue();
                } else
                {
                    Stream.println(0, "AC with null getTargetRegisterAddr" + hName);
                }
            }
            Header header = new Header(hName, devSelAddr);
            List<Node> devicesSupported = utilDevice.children(headerNode, new DeviceDendron.SpecificNodePredicate("device"));
            for (Node devSupported : devicesSupported)
            {
                String devName = "";
                // Defaults to "no", which maps to RED, when the device element has no attributes
                // or its support element lacks mp:all.
                String supportString = "no";
                long devSelVal = 0;
                String headerUse = "";
                if (devSupported != null && devSupported.hasAttributes())
                {
                    // devName
                    if (devSupported.getAttributes().getNamedItem("mp:name") != null)
                    {
                        devName = devSupported.getAttributes().getNamedItem("mp:name").getNodeValue();
                    }
                    headerUse = null; // not needed as optional/required is extracted dynamically 
                    List<Node> supportList = utilDevice.children(devSupported, new DeviceDendron.SpecificNodePredicate("support"));
                    int supportListSize = supportList.size();
                    // Zero or several support children are both rejected, not just the first used.
                    if (supportListSize != 1)
                    {
                        String error = "DeviceSupport::createHeaderList, there should be a single support element. We found " + String.valueOf(supportListSize);
                        Stream.println(0, error);
                        throw new DeviceSupportException(error);
                    }
                    supportString = "no";
                    Node onlyOne = supportList.get(0);
                    if (onlyOne.hasAttributes())
                    {
                        Node support = onlyOne.getAttributes().getNamedItem("mp:all");
                        if (support != null)
                        {
                            supportString = support.getNodeValue();
                        }
                    }
                    // Get devSelVal from the AC's EmulationTargets, not from the MPHeader devices support
                    // just like we get the devSelAddr from the AC itself
                    devSelVal = getDevSelValue(ac, devName);
                }
                // A device without mp:name keeps "", which passes this check but matches no
                // catalogued device, because init rejects empty names, so it is dropped by the
                // lookup below.
                if (devName == null)
                {
                    Stream.println(0, "DeviceSupport::init, in MPHeader, found device with no name");
                    continue;
                }
                // get device from devices
                Device aDev = getDeviceFromDeviceName(devName);
                if (aDev == null)
                {
                    continue;
                }
                // Uses the table directly, so an unknown mp:all value gives a null support level
                // rather than being skipped.
                ToolSupport headerSupport = fromToolStringToToolSupport.get(supportString);

                HeaderInfoPerDevice headerInfo = new HeaderInfoPerDevice(devSelVal, headerSupport, header, headerUse, devName);
                // All devices under one header element share the same Header instance.
                aDev.addHeaderInfo(headerInfo);
            }
        }
    }

    /**
     * Runs in a fixed order: read families and devices, sort them, attach headers, then attach
     * plugin boards; the later passes look devices up by name, so they must follow the first.
     * Parser and I/O exceptions are rewrapped at the end; DeviceSupportException thrown inside
     * propagates unchanged.
     */
    void init()
            throws DeviceSupportException
    {
        try
        {
            Logger.getLogger(DeviceSupport.class.getName()).log(Level.FINE, "DeviceSupport::init, entry");
            Logger.getLogger(DeviceSupport.class.getName()).log(Level.FINE, "DeviceSupport::init, looking for mplab.deviceSupport");
            MplabSupportLocator locator = new MplabSupportLocator();
            DeviceDendron utilDevice = new DeviceDendron();
            Document deviceSupportDocument;
            if (Path == null)
            {
                deviceSupportDocument = DocumentIndex.openDoc(locator);
            } else
            {
                deviceSupportDocument = DocumentIndex.openDoc(Path);
            }
            // The error text names the locator's file even when Path was used to open the
            // document.
            if (deviceSupportDocument == null)
            {
                Stream.println(0, "DeviceSupport::init, could not find  " + locator.getFileName());
                throw new DeviceSupportException("DeviceSupport::init, could not locate " + locator.getFileName());
            }
            Element root = deviceSupportDocument.getDocumentElement();
            if (root == null)
            {
                Stream.println(0, "DeviceSupport::init, could not get root of  " + locator.getFileName());
                throw new DeviceSupportException("DeviceSupport::init, could not get root of " + locator.getFileName());
            }
            Logger.getLogger(DeviceSupport.class.getName()).log(Level.FINE, "DeviceSupport::init, looking for all families");
            List<Node> familyNodes = utilDevice.children(root, new DeviceDendron.SpecificNodePredicate("family"));
            // The three collections are replaced here, so the data reflects only this document.
            fromFamilyToDevices = new HashMap<>();
            devices = new ArrayList<>();
            deviceNames = new ArrayList<>();
            for (Node famNode : familyNodes)
            {
                String familyName = utilDevice.get(famNode, "family");
                if (familyName == null)
                {
                    Stream.println(0, "DeviceSupport::init, missing family name");
                    throw new DeviceSupportException("DeviceSupport::init, missing family name");
                }
                // "17x" families are skipped entirely: they get no map entry and none of their
                // devices are catalogued.
                if (familyName.equalsIgnoreCase("17x"))
                {
                    continue;
                }
                // Must enter 'familyname in my own table' 
                Family fam = fromFamilyStringToFamilyEnum.get(familyName);
                if (fam == null)
                {
                    Stream.println(0, "DeviceSupport::init, unknown family " + familyName);
                    throw new DeviceSupportException("DeviceSupport::init, unknown family " + familyName);
                }
                List<Node> deviceNodesInThisFamily = utilDevice.children(famNode, new DeviceDendron.SpecificNodePredicate("device"));
                // Excluded nodes are collected first and removed in a second loop so the indexed
                // scan is not shifted by removals.
                List<Node> devicesToRemove = new LinkedList<>();
                // filter out devices that are marked as excluded;
                // they should not show up in the table
                for (int deviceIndex = 0; deviceIndex < deviceNodesInThisFamily.size(); deviceIndex++)
                {
                    Node dev = deviceNodesInThisFamily.get(deviceIndex);
                    String strExcludedFrom = utilDevice.getElse(dev, "excludedfrom", "");
                    // Excluded only when excludedfrom is "X" or "x"; any other value, or no
                    // attribute, keeps the device.
                    if ("X".equalsIgnoreCase(strExcludedFrom))
                    {
                        devicesToRemove.add(dev);
                    }
                }
                for (int deviceIndex = 0; deviceIndex < devicesToRemove.size(); deviceIndex++)
                {
                    deviceNodesInThisFamily.remove(devicesToRemove.get(deviceIndex));
                }
                // Sized after removals, so each slot gets a name and none stays null.
                String[] devicesForThisFamily = new String[deviceNodesInThisFamily.size()];
                for (int deviceIndex = 0; deviceIndex < deviceNodesInThisFamily.size(); deviceIndex++)
                {
                    Node dev = deviceNodesInThisFamily.get(deviceIndex);
                    String devName = utilDevice.getElse(dev, "name", "");
                    Logger.getLogger(DeviceSupport.class.getName()).log(Level.FINE, "DeviceSupport::init, working on " + devName);
                    // An empty name aborts init rather than skipping the device.
                    if (devName.length() == 0)
                    {
                        Stream.println(0, "DeviceSupport::init, found device with no name");
                        throw new DeviceSupportException("DeviceSupport::init, found device with no name");
                    }
                    devicesForThisFamily[deviceIndex] = devName;
                    // get tool support
                    Node lights = utilDevice.first(dev, new DeviceDendron.SpecificNodePredicate("support"));
                    Map<String, ToolSupport> fromToolToSupport = new HashMap<>();
                    if (lights == null)
                    {
                        Stream.println(0, "DeviceSupport::init, no support found for " + devName);
                    } else
                    {
                        NamedNodeMap attrs = lights.getAttributes();
                        for (int attrIndex = 0; attrIndex < attrs.getLength(); attrIndex++)
                        {
                            Node attr = attrs.item(attrIndex);
                            String toolName = attr.getLocalName();
                            String toolColor = attr.getNodeValue();
                            ToolSupport support = toolSupportFromString(toolColor);
                            if (support == null)
                            {
                                Stream.println(0, "DeviceSupport::init, unknown support level " + toolColor + " for device " + devName);
                            } else
                            {
                                fromToolToSupport.put(toolName, support);
                            }
                        }
                    }
                    // Get compiler information
                    Node compilerNode = utilDevice.first(dev, new DeviceDendron.SpecificNodePredicate("mc"));
                    String compilerVersionBeta = null;
                    String compilerVersionRelease = null;
                    // Both versions stay null when there is no mc child; with one, init passes ""
                    // as the fallback for a missing attribute.
                    if (compilerNode != null)
                    {
                        compilerVersionBeta = utilDevice.getElse(compilerNode, "betaver", "");
                        compilerVersionRelease = utilDevice.getElse(compilerNode, "relver", "");
                    }
                    devices.add(new Device(devName, fam, compilerVersionBeta, compilerVersionRelease, fromToolToSupport));
                    deviceNames.add(devName);
                }
                // If two family elements map to the same Family, this put replaces the first name
                // array, while the devices of both remain in devices.
                fromFamilyToDevices.put(fam, devicesForThisFamily);
            }
            // done creating families and devices
            deviceSupportDocument = null;
            // After this, getDevices returns devices in name order, and "*" in the plugin-board
            // document expands in sorted name order.
            Collections.sort(devices);
            Collections.sort(deviceNames);
            // now iterate across headers and pass attributes to devices
            List<Node> headerNodes = utilDevice.children(root, new DeviceDendron.SpecificNodePredicate("header"));
            root = null;
            // Runs only after every device exists, since each header entry is attached through
            // getDeviceFromDeviceName.
            createHeaderList(headerNodes, utilDevice);

            // now get the pluginboard list
            PluginBoardLocator pluginboardLocator = new PluginBoardLocator();
            Document pluginboardDocument = DocumentIndex.openDoc(pluginboardLocator);
            if (pluginboardDocument == null)
            {
                Stream.println(0, "DeviceSupport::init, could not find  " + pluginboardLocator.getFileName());
                throw new DeviceSupportException("DeviceSupport::init, could not locate " + pluginboardLocator.getFileName());
            }
            PluginBoardDendron utilPluginBoard = new PluginBoardDendron();
            Node rootPluginBoard = pluginboardDocument.getDocumentElement();
            if (rootPluginBoard == null)
            {
                Stream.println(0, "DeviceSupport::init, could not get root of  " + pluginboardLocator.getFileName());
                throw new DeviceSupportException("DeviceSupport::init, could not get root of " + pluginboardLocator.getFileName());
            }
            // iterate through the device nodes of the pluginboard document
            List<Node> deviceNodes = utilPluginBoard.children(rootPluginBoard, new HeaderDendron.SpecificNodePredicate("device"));
            for (Node deviceNode : deviceNodes)
            {

                String devName = "";
                if (deviceNode != null && deviceNode.hasAttributes())
                {
                    if (deviceNode.getAttributes().getNamedItem("name") != null)
                    {
                        devName = deviceNode.getAttributes().getNamedItem("name").getNodeValue();
                    }
                    ArrayList<String> pluginboardDevices = new ArrayList<>();
                    // A "*" entry gives its boards to every catalogued device, each getting its
                    // own PluginBoard objects; for example 3 devices and 2 boards produce 6
                    // objects. Any other value names a single device.
                    if ("*".equalsIgnoreCase(devName))
                    {
                        pluginboardDevices.addAll(deviceNames);
                    } else
                    {
                        pluginboardDevices.add(devName);
                    }
                    for (String pluginboardDevicename : pluginboardDevices)
                    {
                        List<Node> pluginboardNodes = utilPluginBoard.children(deviceNode, new PluginBoardDendron.SpecificNodePredicate("board"));
                        for (Node pluginboardNode : pluginboardNodes)
                        {
                            String pluginboardName = "";
                            String pluginboardDisplayName = "";
                            // name
                            if (pluginboardNode.getAttributes().getNamedItem("name") != null)
                            {
                                pluginboardName = pluginboardNode.getAttributes().getNamedItem("name").getNodeValue();
                            }
                            // displayName
                            if (pluginboardNode.getAttributes().getNamedItem("displayname") != null)
                            {
                                pluginboardDisplayName = pluginboardNode.getAttributes().getNamedItem("displayname").getNodeValue();
                            }
                            // get device from devices
                            Device aDev = getDeviceFromDeviceName(pluginboardDevicename);
                            // Board entries for devices not in the catalogue are skipped without a
                            // message.
                            if (aDev == null)
                            {
                                continue;
                            }
                            PluginBoard pluginboard = new PluginBoard(pluginboardName, pluginboardDisplayName);
                            PluginBoardInfoPerDevice pluginboardInfo = new PluginBoardInfoPerDevice(pluginboard);
                            aDev.addPluginBoardInfo(pluginboardInfo);
                        }
                    }
                }
            }
        } catch (SAXException ex)
        {
            Stream.println(0, "DeviceSupport::init, exception " + ex.getMessage());
            throw new DeviceSupportException("DeviceSupport::init, exception " + ex.getMessage());
        } catch (IOException ex)
        {
            Stream.println(0, "DeviceSupport::init, exception " + ex.getMessage());
            throw new DeviceSupportException("DeviceSupport::init, exception " + ex.getMessage());
        } catch (ParserConfigurationException ex)
        {
            Stream.println(0, "DeviceSupport::init, exception " + ex.getMessage());
            throw new DeviceSupportException("DeviceSupport::init, exception " + ex.getMessage());
        }
    }

    /**
     * Returns the internal sorted list, not a copy.
     */
    public List<Device> getDevices()
    {
        return this.devices;
    }

    /**
     * Builds a new array in String natural order; it is empty when no devices were loaded.
     */
    public String[] getDeviceNames()
    {
        String[] res = new String[devices.size()];
        int index = 0;
        for (Device dev : devices)
        {
            res[index++] = dev.getName();
        }
        // return the sorted array
        // sort the list
        if (res != null && res.length > 1)
        {
            java.util.Arrays.sort(res);
        }
        return res;
    }

    /**
     * Lists every family in the static table, installed or not, sorted by Family's natural
     * ordering through Arrays.sort on the copied values.
     */
    public List<Family> getAllFamilies()
    {
        List<Family> result = new ArrayList<Family>();
        for (Family family : DeviceSupport.fromFamilyStringToFamilyEnum.values())
        {
            result.add(family);
        }
        if (result != null && !result.isEmpty())
        {
            Object[] familyObjects = result.toArray();
            java.util.Arrays.sort(familyObjects);
            result.clear();
            for (Object o : familyObjects)
            {
                if (o instanceof Family)
                {
                    result.add((Family) o);
                }
            }
        }
        return result;
    }

    /**
     * Names come out in HashMap key order, unsorted, and include families with no installed
     * devices.
     */
    public String[] getAllFamilyNames()
    {
        String[] res = new String[DeviceSupport.fromFamilyStringToFamilyEnum.size()];
        int index = 0;
        for (String f : DeviceSupport.fromFamilyStringToFamilyEnum.keySet())
        {
            res[index++] = f;
        }
        return res;
    }

    /**
     * A family counts as installed once a family element maps to it, even if every one of its
     * devices was excluded; order follows the HashMap.
     */
    public List<Family> getInstalledFamilies()
    {
        return new ArrayList<>(fromFamilyToDevices.keySet());
    }

    /**
     * Converts each installed Family back to its XML name through getFamilyStringFromFamily.
     */
    public String[] getInstalledFamilyNames()
    {
        List<Family> fams = getInstalledFamilies();
        String[] res = new String[fams.size()];
        int index = 0;
        for (Family f : fams)
        {
            res[index++] = getFamilyStringFromFamily(f);
        }
        return res;
    }

    /**
     * Linear scan returning the first case-insensitive match; a null name matches nothing, so the
     * result is null, as it is for an unknown name.
     */
    public Device getDeviceFromDeviceName(String name)
    {
        Device res = null;
        for (Device dev : devices)
        {
            if (dev.getName().equalsIgnoreCase(name))
            {
                res = dev;
                break;
            }
        }
        return res;
    }

    /**
     * Returns the stored array itself after sorting it in place, or null with an INFO log when the
     * family was not installed.
     */
    public String[] getDeviceNamesInFamily(Family fam)
    {
        String[] res = null;
        if (fromFamilyToDevices.containsKey(fam))
        {
            res = fromFamilyToDevices.get(fam);
        } else
        {
            Logger.getLogger(DeviceSupport.class.getName()).log(Level.INFO, "DeviceSupport::getDevicesNamesInFamily, looking up family " + getFamilyStringFromFamily(fam) + 
                    ", but no device of that family exists in this installation");
        }
        // return the sorted array
        // sort the list
        if (res != null && res.length > 1)
        {
            java.util.Arrays.sort(res);
        }
        return res;
    }

    /**
     * Null means the device is unknown; a known device with no headers gives its empty list.
     */
    public List<HeaderInfoPerDevice> getHeaderInfoListForDevice(String devName)
    {
        List<HeaderInfoPerDevice> res = null;
        Device dev = this.getDeviceFromDeviceName(devName);
        if (dev != null)
        {
            res = dev.getHeaderInfoList();
        }
        return res;
    }

    public List<PluginBoardInfoPerDevice> getPluginBoardInfoListForDevice(String devName)
    {
        List<PluginBoardInfoPerDevice> res = null;
        Device dev = this.getDeviceFromDeviceName(devName);
        if (dev != null)
        {
            res = dev.getPluginBoardList();
        }
        return res;
    }

    public String[] getPluginBoardNamesForDevice(String devName)
    {
        String[] res = null;
        Device dev = this.getDeviceFromDeviceName(devName);
        if (dev != null)
        {
            res = dev.getPluginBoardNames();
        }
        return res;
    }

    public PluginBoard[] getPluginBoardsForDevice(String devName)
    {
        PluginBoard[] res = null;
        Device dev = this.getDeviceFromDeviceName(devName);
        if (dev != null)
        {
            res = dev.getPluginBoards();
        }
        return res;
    }

    /**
     * Skips the name lookup, so dev must be non-null.
     */
    public List<HeaderInfoPerDevice> getHeaderInfoListForDevice(Device dev)
    {
        return dev.getHeaderInfoList();
    }

    /**
     * Null both for an unknown device and for a device without headers, so callers cannot tell the
     * two apart from the result.
     */
    public String[] getHeaderNamesForDevice(String devName)
    {
        String[] res = null;
        Device dev = this.getDeviceFromDeviceName(devName);
        if (dev != null)
        {
            res = dev.getHeaderNames();
        }
        return res;
    }
}
