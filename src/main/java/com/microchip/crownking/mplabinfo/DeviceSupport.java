/*
 * Builds an in-memory catalogue of supported devices and answers lookups against it. init reads a
 * device-support XML document into template devices, with families, per-tool support colours and
 * compiler versions, and drops legacy exclusions. It then turns the pack provider's compatible
 * devices into the live device list. Next it merges in tool support from tool packs and the index,
 * attaches header and plugin-board data from the same document and a second one, and records
 * devices offered by more than one pack. The static paths and pack provider must be set before
 * init runs. init runs under a static lock and raises SINGLETON_INITIALIZED only after every step
 * succeeds. Query methods then search the live list by name, family or consumer, and build
 * IPE-filtered views lazily on first use.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.edc.AC;
import com.microchip.crownking.mplabinfo.legacyexclusions.LegacyExclusions;
import com.microchip.crownking.mplabinfo.legacyexclusions.LegacyExclusionsException;
import com.microchip.crownking.mplabinfo.toolpacks.DeviceWithToolSupportOnly;
import com.microchip.crownking.mplabinfo.toolpacks.ToolPackSupportInfo;
import com.microchip.crownking.mplabinfo.toolpacks.ToolSupportLocator;
import com.microchip.packslib.IDevice;
import com.microchip.packslib.parsers.PackManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Only one shared instance, theOne, is meant to be used; the package-private getInstance overloads
 * replace it. All inner classes are non-static, so every Device, Pack, Header or PluginBoard is
 * tied to the DeviceSupport instance that created it.
 */
public class DeviceSupport {

    /**
     * Support levels, named by colour. The string table below maps to the four plain colours only,
     * while maps from tool packs may carry any constant.
     */
    public enum ToolSupport {
        THIRD_PARTY_OK,
        GREEN,
        GREENRED,
        GREENYELLOW,
        GREENALPHA,
        GREENGREEN,
        YELLOW,
        YELLOWRED,
        YELLOWYELLOW,
        YELLOWALPHA,
        YELLOWGREEN,
        ALPHA,
        ALPHARED,
        ALPHAYELLOW,
        ALPHAALPHA,
        ALPHAGREEN,
        RED,
        REDRED,
        REDYELLOW,
        REDALPHA,
        REDGREEN;

        /**
         * Only ALPHA and RED count as unsupported; every other constant is treated as supported,
         * including compound ones such as ALPHARED or REDRED and THIRD_PARTY_OK.
         */
        public boolean isSupported() {
            boolean res = true;
            if (this == ALPHA || this == RED) {
                res = false;
            }
            return res;
        }
        /**
         * The effective ranking is GREEN, then YELLOW, then anything else, then RED. For example
         * RED with ALPHA gives ALPHA, ALPHA with YELLOW gives YELLOW, and YELLOW with GREEN gives
         * GREEN. When neither side is GREEN, RED or YELLOW, such as ALPHA with ALPHAGREEN, the
         * receiver wins. The result can therefore depend on which side the call is made on.
         */
        ToolSupport getMorePermisiveSupport(ToolSupport other) {
            if (this == GREEN || other == GREEN)
                return GREEN;
            if (this == RED)
                return other;            
            if (other == RED)
                return this;
            if (this ==YELLOW)
                return this;
            if (other ==YELLOW)
                return other;
            return this;
        }
       
    };
    
    /**
     * Compared by name with case-sensitive String ordering, while name lookups elsewhere in this
     * class ignore case. compareTo casts its argument, so comparing against a non-Device throws
     * ClassCastException.
     */
    public class Device implements Comparable {
        private String name;
        private FamilyDefinitions.Family family;
        private String compilerVersionBeta;
        private String compilerVersionRelease;
        /**
         * Component tags this device is excluded from, such as legacy exclusion codes or "ipe".
         * The list is created only by the seven-argument and copy constructors.
         */
        private List<String> excludeFrom;
        private Pack pack;
        private Boolean isDeprecated;
        /**
         * Tool name to support level. The copy constructor shares this map by reference, so
         * setToolSupport on a live device also changes its XML template.
         */
        private Map<String,ToolSupport> fromToolToSupport = null;
        private List<HeaderInfoPerDevice> listOfHeaderInfos = null;
        private List<PluginBoardInfoPerDevice> listOfPluginBoardInfos = null;

        /**
         * A null isDeprecated is stored as false, so getIsDeprecated on objects built this way
         * never returns null.
         */
        Device(String name, FamilyDefinitions.Family family, String compilerVersionBeta, String compilerVersionRelease, 
                Map<String,ToolSupport> fromToolToSupport, Pack packContext, Boolean isDeprecated) {
            this.name = name;
            this.family = family;
            this.compilerVersionBeta = compilerVersionBeta;
            this.compilerVersionRelease = compilerVersionRelease;
            this.fromToolToSupport = fromToolToSupport;
            this.listOfHeaderInfos = new ArrayList<>();
            this.listOfPluginBoardInfos = new ArrayList<>();
            this.excludeFrom = new ArrayList<>();
            this.pack = packContext;
            this.isDeprecated = Objects.nonNull(isDeprecated) ? isDeprecated : false;
        }

        /**
         * excludeFrom, pack and isDeprecated stay null in this form, unlike the seven-argument
         * constructor.
         */
        Device(String name, FamilyDefinitions.Family family, String compilerVersionBeta, String compilerVersionRelease, Map<String, ToolSupport> fromToolToSupport) {
            this.name = name;
            this.family = family;
            this.compilerVersionBeta = compilerVersionBeta;
            this.compilerVersionRelease = compilerVersionRelease;
            this.fromToolToSupport = fromToolToSupport;
            this.listOfHeaderInfos = new ArrayList<>();
            this.listOfPluginBoardInfos = new ArrayList<>();
        }

        /**
         * Copies a template into a live device. excludeFrom gets a new list, so IPE exclusion
         * changes on the copy leave the template untouched. Header and plugin-board lists start
         * empty because createHeaderList and the plugin-board pass attach them to live devices
         * only.
         */
        Device(Device device) {
            name = device.getName();
            family = device.getFamily();
            compilerVersionBeta = device.getCompilerVersionBeta();
            compilerVersionRelease = device.getCompilerVersionRelease();
            fromToolToSupport = device.fromToolToSupport;
            this.listOfHeaderInfos = new ArrayList<>();
            this.listOfPluginBoardInfos = new ArrayList<>();
            this.excludeFrom = new ArrayList<>(device.excludeFrom);
            this.pack = device.getPackContext();
            this.isDeprecated = device.getIsDeprecated();
        }

      
        public void addHeaderInfo(HeaderInfoPerDevice header) {
           listOfHeaderInfos.add(header);
        }

        public void addPluginBoardInfo(PluginBoardInfoPerDevice pluginboard) {
           listOfPluginBoardInfos.add(pluginboard);
        }

        public void addExcludeFrom(String excludeFrom) {
           this.excludeFrom.add(excludeFrom);
        }
        
        
        /**
         * Returns the live list, so changes made by callers alter this device's exclusions.
         */
        public List<String> getExcludeFrom() {
           return this.excludeFrom;
        }
        
        public FamilyDefinitions.Family  getFamily() {
           return family;
        }

        public Map<String,ToolSupport> getFromToolToSupport() {
           return fromToolToSupport;
        }
        /**
         * Writes into the map given at construction, which therefore has to be mutable; the maps
         * built in this class are HashMaps.
         */
        public void setToolSupport(String toolName, ToolSupport support) {
            this.fromToolToSupport.put(toolName, support);
        }

        public String getName() {
           return name;
        }

        public String getCompilerVersionBeta() {
           return compilerVersionBeta;
        }

        public String getCompilerVersionRelease() {
           return compilerVersionRelease;
        }

        /**
         * Returns null rather than an empty array when the device has no headers. Otherwise names
         * appear in the order the headers were added.
         */
        public String[] getHeaderNames() {
            String[] res = null;
            if (listOfHeaderInfos.size() > 0) {
                res = new String[listOfHeaderInfos.size()];
                int index = 0;
                for (HeaderInfoPerDevice hi: listOfHeaderInfos) {
                    res[index++] = hi.getHeader().getName();
                }
            }
           return res;
        }
        public List<HeaderInfoPerDevice> getHeaderInfoList() {
            return listOfHeaderInfos;
        }

        /**
         * Keyed by header name; if two entries share a name, the later one wins. The map is empty,
         * never null, when there are no headers.
         */
        public Map<String,HeaderInfoPerDevice> getHeaderInfoMap() {
            HashMap<String,HeaderInfoPerDevice> result = new HashMap<String, HeaderInfoPerDevice>();
            if (listOfHeaderInfos.size() > 0) {
                for (HeaderInfoPerDevice hi: listOfHeaderInfos) {
                    result.put(hi.getHeader().getName(), hi);
                }
            }
           return result;
        }

        /**
         * Returns null, not an empty array, when no plugin boards were attached.
         */
        public String[] getPluginBoardNames() {
            String[] res = null;
            if (listOfPluginBoardInfos.size() > 0) {
                res = new String[listOfPluginBoardInfos.size()];
                int index = 0;
                for (PluginBoardInfoPerDevice pbi: listOfPluginBoardInfos) {
                    res[index++] = pbi.getPluginBoard().getName();
                }
            }
           return res;
        }
       /**
        * Like getPluginBoardNames, this gives null for no boards and otherwise keeps insertion
        * order.
        */
       public PluginBoard[] getPluginBoards() {
            PluginBoard[] res = null;
            if (listOfPluginBoardInfos.size() > 0) {
                res = new PluginBoard[listOfPluginBoardInfos.size()];
                int index = 0;
                for (PluginBoardInfoPerDevice pbi: listOfPluginBoardInfos) {
                    res[index++] = pbi.getPluginBoard();
                }
            }
           return res;
        }

        public List<PluginBoardInfoPerDevice> getPluginBoardList() {
            return listOfPluginBoardInfos;
        }

       @Override
        public int compareTo(Object arg0) {
            int res = -1;
            String n = this.getName();
            Device other = (Device)arg0;
            return n.compareTo(other.getName());
        }
        public Pack getPackContext() {
            return this.pack;
        }
        public Boolean getIsDeprecated() {
            return this.isDeprecated;
        }
    }
    
    /**
     * Ordered by name, then by version, both compared as plain strings. Version "10.0" therefore
     * sorts before "9.0". Vendor takes no part in the comparison.
     */
    public class Pack implements Comparable{
        private final String name;
        private final String version;
        private final String vendor;

        public Pack(String name, String version, String vendor) {
            this.name = name;
            this.version = version;
            this.vendor = vendor;
        }  

        @Override
        public int compareTo(Object t) {
            Pack other = (Pack)t;
            return Comparator
                .comparing( (Pack p) -> p.getName() )
                .thenComparing( p -> p.getVersion() )
                .compare(this, other);
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public String getVendor() {
          return vendor;
        }      
    }

    /**
     * Links one device to one header. devSelVal is the device's value from the header's AC target
     * list, or null when no AC could be built.
     */
    public class HeaderInfoPerDevice {
        private Long devSelVal = null;
        private ToolSupport support;
        private Header header;
        private String device;
        private String optionalRequired = null;
        
        public HeaderInfoPerDevice(Long devSelVal,  ToolSupport support, Header header, String hdruse, String device) {
            this.devSelVal = devSelVal;
            this.support = support;
            this.header = header;
            this.optionalRequired = hdruse;
            this.device = device;
        }
        public Long getDevSelVal() { return devSelVal;}

        public String getOptionalRequired() { 
            return getOptionalRequiredAttribute(null); 
        }

        public String getOptionalRequired(Pack pack) { 
            return getOptionalRequiredAttribute(pack); 
        }
        
        /**
         * Computed lazily and cached. The device's PIC edc:isdebuggable attribute is read; "false"
         * in any case makes the header "required", and any other value, including a missing
         * attribute, gives "optional". If the peek fails, null is returned and nothing is cached,
         * so the next call tries again. A non-null hdruse passed to the constructor skips the
         * lookup entirely.
         */
        private String getOptionalRequiredAttribute(Pack pack) { 
            if (optionalRequired == null) {
                String isDebuggable = null;
                try {
                    isDebuggable = PicAttributePeeker.getInstance().peekForAttributeValue(
                            device, "PIC", "edc:isdebuggable", (pack != null) ? pack : null);
                } catch (PicAttributePeeker.PicPeekerException ex) {
                    DeviceSupport.logger.info(ex.getMessage());
                    return null; 
                }
                
                optionalRequired = "optional";
                if (isDebuggable != null && isDebuggable.equalsIgnoreCase("false")) {
                    optionalRequired = "required";
                }
            }
            return optionalRequired; 
        }

        public Header getHeader() { return header; }

        public ToolSupport getSupport() { return support;}

    }
    /**
     * devSelAddr is the AC's target register address. It stays null when the AC could not be
     * created or reported no address.
     */
    public class Header {
       private String name;
        private Long devSelAddr;

        public Header(String name, Long devSelAddr) {
            this.name = name;
            this.devSelAddr = devSelAddr;
        }

        public String getName() { return name; }

        public Long getDevSelAddr() { return devSelAddr; }
       
    }
    
    public class PluginBoardInfoPerDevice {
        private PluginBoard pluginboard;
        
        public PluginBoardInfoPerDevice(PluginBoard pluginboard) {
            this.pluginboard = pluginboard;
        }
        
        public PluginBoard getPluginBoard() { return pluginboard; }
    }

    /**
     * Boards made with the two-argument constructor have a null supportedToolClass.
     */
    public class PluginBoard {
        private String name;
        private String displayName;
        private String supportedToolClass;

        public PluginBoard(String name, String displayName, String supportedToolClass) {
            this.name = name;
            this.displayName = displayName;
            this.supportedToolClass = supportedToolClass;
        }

        public PluginBoard(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        public String getName() { return name; }

        public String getDisplayName() { return displayName; }

        public String getSupportedToolClass() { return supportedToolClass; }

        
       /**
        * String rendering of a board shows its display name rather than its internal name.
        */
       @Override
        public String toString() { 
           return this.getDisplayName();
        }        
    }
    
    // singleton except for testing purpose. Use only getInstance to get it
    private static final AtomicBoolean SINGLETON_INITIALIZED = new AtomicBoolean(false);
    /**
     * Created eagerly but not initialized. It is replaced by the test-only getInstance overloads
     * and by init's finally block after a failed init.
     */
    private static DeviceSupport theOne = new DeviceSupport();

    /**
     * Static, so init calls on any instance, including replaced ones, run one at a time.
     */
    private static final Object INIT_METHOD_LOCK = new Object();

    private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();
    
    /**
     * Family to device-name array, built from pack devices in
     * mapDevicesFromPackWithMplabSupportXML, not from the XML. Families with no pack device are
     * absent.
     */
    private Map<FamilyDefinitions.Family, String[]> initFromFamilyToDevices
            = new HashMap<FamilyDefinitions.Family, String[]>();
    
    /**
     * IPE-filtered copy of initFromFamilyToDevices, built on the first getDeviceNamesInFamily call
     * whose consumer is "ipe".
     */
    private Map<FamilyDefinitions.Family, String[]> fromFamilyToDevicesForIpe = null;
    
    /**
     * Live devices derived from pack devices. Nearly every query searches this list, and a device
     * name found in several packs appears once per pack.
     */
    private List<Device> devices = new ArrayList<Device>();
    /**
     * Devices without an "ipe" exclusion, cached on the first getDevices("ipe") call.
     */
    private List<Device> ipeOnlyDevices = null;
    /**
     * Names from the XML document, sorted. These, rather than the live list, are what a "*"
     * plugin-board entry expands to.
     */
    private List<String> deviceNames = null;
    /**
     * When set, these static paths replace the locators used to find the two XML documents. They
     * keep their values across later inits.
     */
    private static String mplabDeviceSupportPath = null;
    private static String pluginBoardSupportPath = null;
    /**
     * Holds only device names met in two or more packs that are not deprecated-with-replacement.
     * Null until init reaches createDuplicateDevicePacksMap.
     */
    private Map<String,List<Pack>> duplicateDevicePacks = null;
    /**
     * Templates parsed from the XML document, sorted by name. Live devices are copies of these.
     */
    private List<Device> devicesFromDeviceSupportXml;
    private static MPLABPackProvider mplabPackProvider;
    private Map<FamilyDefinitions.Family, List<Device>> mapFromFamilyToDevices
            = new HashMap<FamilyDefinitions.Family, List<Device>>();
    
    /**
     * Used for the IPE prerequisite check. It is replaced by the client version when
     * initializeMplabVersionString finds one.
     */
    private String currentMplabVersion = "5.10";
    /**
     * Replaced with a fresh instance at the start of each init and read by the family loop.
     */
    public static LegacyExclusions legacyDeviceExclusions = null;
    
    /**
     * The only four colour words recognised. Lookups are case-sensitive, so "Yes" or "YES" map to
     * nothing.
     */
    private static Map<String, ToolSupport> fromToolStringToToolSupport
            = new  HashMap<String, ToolSupport>() { {
                put("no", ToolSupport.RED);
                put("alpha", ToolSupport.ALPHA);
                put("beta", ToolSupport.YELLOW);
                put("yes", ToolSupport.GREEN);
            }
    };
    
     /**
      * Keys are the family attribute values in the XML. init skips "17x" before the lookup and
      * aborts on any other key not listed here. All twelve values are distinct, so the reverse
      * lookup is unambiguous.
      */
     static Map<String, FamilyDefinitions.Family> fromFamilyStringToFamilyEnum
            = new HashMap<String, FamilyDefinitions.Family>() {{
                put("HCS", FamilyDefinitions.Family.HCS);
                put("16x", FamilyDefinitions.Family.Midrange);
                put("16c5x", FamilyDefinitions.Family.Baseline);
                put("18x", FamilyDefinitions.Family.PIC18);
                put("30x", FamilyDefinitions.Family.DSPIC30);
                put("24x", FamilyDefinitions.Family.PIC24);
                put("33x", FamilyDefinitions.Family.DSPIC33);
                put("33a", FamilyDefinitions.Family.DSPIC33A);
                put("32x", FamilyDefinitions.Family.PIC32);
                put("arm32bit", FamilyDefinitions.Family.ARM32BIT);
                put("avr", FamilyDefinitions.Family.AVR);
                put("SEE", FamilyDefinitions.Family.SEE);
            }
    };
     
    /**
     * Each key lists dcore prefixes, matched case-insensitively. No prefix is a prefix of another,
     * so a dcore string matches at most one entry and HashMap iteration order cannot change the
     * result.
     */
    static Map<List<String>, FamilyDefinitions.Family> fromDCoreStringToFamilyEnum
            = new HashMap<List<String>, FamilyDefinitions.Family>() {{
                put(Arrays.asList("HCS"), FamilyDefinitions.Family.HCS);
                put(Arrays.asList("16x", "16ex"), FamilyDefinitions.Family.Midrange);
                put(Arrays.asList("16c5x"), FamilyDefinitions.Family.Baseline);
                put(Arrays.asList("18x"), FamilyDefinitions.Family.PIC18);
                put(Arrays.asList("30x"), FamilyDefinitions.Family.DSPIC30);
                put(Arrays.asList("24x"), FamilyDefinitions.Family.PIC24);
                put(Arrays.asList("33x"), FamilyDefinitions.Family.DSPIC33);
                put(Arrays.asList("33a"), FamilyDefinitions.Family.DSPIC33A);
                put(Arrays.asList("32x"), FamilyDefinitions.Family.PIC32);
                put(Arrays.asList("cortex","ARM"), FamilyDefinitions.Family.ARM32BIT);
                put(Arrays.asList("avr"), FamilyDefinitions.Family.AVR);
                put(Arrays.asList("SEE"), FamilyDefinitions.Family.SEE);
            }
    };
    /**
     * Reverse lookup by linear scan. It returns null for a family not in the table, such as
     * UNKNOWN.
     */
    public static String getFamilyStringFromFamily(FamilyDefinitions.Family family) {
        String res = null;
        for (Map.Entry<String,FamilyDefinitions.Family> entry: fromFamilyStringToFamilyEnum.entrySet()) {
            if (entry.getValue().equals(family)) {
                res = entry.getKey();
            }
        }
        return res;
    }
    /**
     * Returns the family of the first matching dcore prefix. If there is no processor, no dcore or
     * no matching prefix, it logs at fine level and returns UNKNOWN.
     */
    FamilyDefinitions.Family getFamilyFromPackDevice(IDevice packDevice){
        for(Map.Entry<List<String>,FamilyDefinitions.Family> entry : fromDCoreStringToFamilyEnum.entrySet()) {
            for(String dcoreString : entry.getKey()) {
                if(isDcoreMatch(packDevice, dcoreString)) {
                    return entry.getValue();
                }
            }
        }
        String message = String.format("Device family is unknown for the device %s. "
                + "Possibly DCore information is not mapped",packDevice.getName());
        logger.fine(message);
        return FamilyDefinitions.Family.UNKNOWN;
    }

    /**
     * False when the processor or its dcore is null. Example: dcore "Cortex-M4" lowercases to
     * "cortex-m4", which starts with "cortex", so the device maps to ARM32BIT.
     */
    private static boolean isDcoreMatch(IDevice packDevice, String dcoreString) {
        return packDevice.getProcessor()!=null && packDevice.getProcessor().getDcore()!=null 
                && packDevice.getProcessor().getDcore().toLowerCase().startsWith(dcoreString.toLowerCase());
    }

    public List<Device> getDevicesFromDeviceSupportXml() {
        return devicesFromDeviceSupportXml;
    }
    
    /**
     * Takes the first emulation target whose name equals devName exactly (case-sensitive). A null
     * target value yields 0. A missing target throws, which aborts createHeaderList and therefore
     * init.
     */
    private long getDevSelValue(AC ac, String devName) throws DeviceSupportException {
        long res = 0;
        List<AC.EmulationTarget> targets = ac.getTargets();
        boolean found = false;
        for (AC.EmulationTarget et: targets) {
            if (et.getName().equals(devName)) {
                Long l = et.getValue();
                res = 0;
                if (l != null) {
                    res = l;
                } else {
                    logger.info("getDevSelValue is null");
                }
                found = true;
                break;
            }
        }
        if(!found) {
            String error = "DeviceSupport::getDevSelValue, could not find device " + devName + " in AC " + ac.getAcName();
            logger.info(error);
            throw new DeviceSupportException(error);
        }
        return res;
    }
    /**
     * Each header node becomes one Header named from its name attribute, with an address from an
     * AC built from that name. Each device child needs exactly one support element. Its mp:all
     * colour, and the device's devsel value when the AC exists, go into a HeaderInfoPerDevice on
     * the matching live device. It must run after the live list is built, because devices are
     * found through getDeviceFromDeviceName.
     */
    private void createHeaderList(List<Node> headerNodes, DeviceDendron utilDevice) throws DeviceSupportException {
        for (Node headerNode : headerNodes) {
            String hName = "";
            Long devSelAddr = null;
            AC ac = null;
            // A header node without attributes still yields a Header, with name "" and a null
            // address, and its device children are still processed.
            if (headerNode != null && headerNode.hasAttributes()) {
                hName = utilDevice.get(headerNode, "name");
                if (hName == null) {
                    String error = "DeviceSupport::createHeaderList, no attribute name in header element";
                    logger.info(error);
                    throw new DeviceSupportException(error);
                }

                // AC construction failures are logged and swallowed. The header then has a null
                // address, and its devices get a null devsel value instead of a lookup.
                try {
                    ac = new AC(hName);
                } catch (Exception ex) {
                   String error = "DeviceSupport::createHeaderList, could not create AC " + hName 
                        + ". exception: " + ex.getMessage();
                   logger.info(error);
                }
                
                if (ac != null) {
                    Long l = ac.getTargetRegisterAddr();
                    if (l != null) {
                        devSelAddr = l;
                    } else {
                        logger.info("AC with null getTargetRegisterAddr" + hName);
                    }
                } 
            }
            Header header = new Header(hName, devSelAddr);


            List<Node> devicesSupported = utilDevice.children(headerNode, 
                    new DeviceDendron.SpecificNodePredicate("device"));
            for (Node devSupported : devicesSupported) {
                String devName = "";
                String supportString = "no";
                Long devSelVal = null;
                String headerUse = "";
                if (devSupported != null && devSupported.hasAttributes()) {
                    if (devSupported.getAttributes().getNamedItem("mp:name") != null) {
                        devName = devSupported.getAttributes().getNamedItem("mp:name").getNodeValue();
                    }
                    // Set to null for devices with attributes, so their HeaderInfoPerDevice works
                    // out optional or required lazily from the device's PIC data.
                    headerUse = null;
                    List<Node> supportList = utilDevice.children(devSupported, 
                            new DeviceDendron.SpecificNodePredicate("support"));
                    int supportListSize = supportList.size();
                    // A device element with zero or several support children aborts init rather
                    // than being skipped.
                    if (supportListSize != 1) {
                        String error = "DeviceSupport::createHeaderList, there should be a single "
                                + "support element. We found " + String.valueOf(supportListSize);
                        logger.info(error);
                        throw new DeviceSupportException(error);
                    }
                    // Defaults to "no", which maps to RED, when the support element lacks mp:all.
                    supportString = "no";
                    
                    Node onlyOne = supportList.get(0);
                    if (onlyOne.hasAttributes()) {
                        Node support = onlyOne.getAttributes().getNamedItem("mp:all");
                        if (support != null) {
                            supportString = support.getNodeValue();
                        }
                    }

                    if (ac != null) {
                        devSelVal = getDevSelValue(ac, devName);
                    }

                }

                if (devName == null) {
                    logger.info("DeviceSupport::init, in MPHeader, found device with no name");
                    continue;
                }
                // Devices listed under a header but missing from the live list are logged and
                // skipped, so headers never create devices.
                Device aDev = getDeviceFromDeviceName(devName);
                if (aDev == null) {
                    logger.fine("DeviceSupport::init, in MPHeader, "
                            + "found device not found in legacy_tool_support.xml: " + devName);
                    continue;
                }
                // An unrecognised colour yields a null support level in the header info rather
                // than an error.
                ToolSupport headerSupport = fromToolStringToToolSupport.get(supportString);
                HeaderInfoPerDevice headerInfo = new HeaderInfoPerDevice(devSelVal, headerSupport, header, headerUse, devName);
                aDev.addHeaderInfo(headerInfo);
            }

        }
        
    }

    /**
     * Pairs the client name with the client version. The result is empty when either is null or
     * when ClientInfo throws; the exception message goes to standard output.
     */
    public static Optional<Map.Entry<String, String>> getMPLABVersionInfo() {
        Optional<Map.Entry<String, String>> consumerInfo = Optional.empty();
        try {
            // get the version number and MPLAB name
            ClientInfo versionAndNameProvider = new ClientInfo();
            Optional<String> consumerName = Optional.ofNullable(versionAndNameProvider.getClientName());
            Optional<String> consumerVersion = Optional.ofNullable(versionAndNameProvider.getClientVersion());
            if (consumerName.isPresent() && consumerVersion.isPresent()) {
                consumerInfo = Optional.ofNullable(new AbstractMap.SimpleEntry<>(consumerName.get(), consumerVersion.get()));
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        return consumerInfo;
    }
    
    /**
     * Same as getMPLABVersionInfo but uses the IPE client name with the same client version.
     */
    public static Optional<Map.Entry<String, String>> getMPLABIPEVersionInfo() {
        Optional<Map.Entry<String, String>> consumerInfo = Optional.empty();
        try {
            // get the version number and MPLAB name
            ClientInfo versionAndNameProvider = new ClientInfo();
            Optional<String> consumerName = Optional.ofNullable(versionAndNameProvider.getIPEClientName());
            Optional<String> consumerVersion = Optional.ofNullable(versionAndNameProvider.getClientVersion());
            if (consumerName.isPresent() && consumerVersion.isPresent()) {
                consumerInfo = Optional.ofNullable(new AbstractMap.SimpleEntry<>(consumerName.get(), consumerVersion.get()));
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return consumerInfo;
    }
    
    /**
     * Tool packs are merged one after another in the provider's list order, each through the same
     * merge rule.
     */
    private void applyToolSupportFromToolPacks(){
        List<ToolPackSupportInfo> listOfToolPacks = mplabPackProvider.getListOfToolPacks();
        for(ToolPackSupportInfo info: listOfToolPacks){
            applyToolSupportFromToolPack(info);
        }
    }
    
    /**
     * For each live device listed in the tool pack, a tool already known keeps the more permissive
     * of its current and pack levels, and a new tool takes the pack's level. Example: current RED
     * and pack YELLOW gives YELLOW. Because the map is shared, the XML template is updated too.
     */
    private void applyToolSupportFromToolPack(ToolPackSupportInfo info){
        for(Device device : devices) {
                DeviceWithToolSupportOnly toolPackDeviceInfo = info.getDeviceFromDeviceName(device.getName());
                if(toolPackDeviceInfo != null){
                    Map<String, DeviceSupport.ToolSupport> currentSupport = device.getFromToolToSupport();
                    Map<String, DeviceSupport.ToolSupport> toolPackSupport = toolPackDeviceInfo.getFromToolToSupport();
                    for(String toolName: toolPackSupport.keySet()){
                        if(currentSupport.containsKey(toolName) && toolPackSupport.containsKey(toolName)) {
                            device.setToolSupport(toolName, currentSupport.get(toolName)
                                    .getMorePermisiveSupport(toolPackSupport.get(toolName)));
                            continue;
                        }
                        
                        if(!currentSupport.containsKey(toolName) && toolPackSupport.containsKey(toolName)) {
                            device.setToolSupport(toolName, toolPackSupport.get(toolName));
                        }
                    }
                }
        }
    }
    
    /**
     * The provider returns groups of tool names for each device. A group is set to GREEN only when
     * none of its tools already has an entry. Example: group [A, B] with A already RED is skipped
     * entirely, so B stays absent.
     */
    private void applyToolSupportFromIndex(){
        for(Device device : devices){
            Map<String, List<String>> compatibleToolSupportFromIndexAndInstalled = mplabPackProvider.getCompatibleTools(device.getName());
            if(!compatibleToolSupportFromIndexAndInstalled.isEmpty()){
                Map<String, ToolSupport> currentToolSupport = device.getFromToolToSupport();
                for(Map.Entry<String, List<String>> toolSupport : compatibleToolSupportFromIndexAndInstalled.entrySet()) {
                    List<String> toolNames = toolSupport.getValue();
                    if(canAddToolSupport(currentToolSupport, toolNames)){
                        for(String toolName: toolNames) {
                            device.setToolSupport(toolName, ToolSupport.GREEN);
                        }
                    }
                }
            }
        }   
    }
    
    /**
     * Returns true for an empty list, and false as soon as any listed tool already has an entry.
     */
    private boolean canAddToolSupport(Map<String, ToolSupport> currentToolSupport, List<String> toolNames){
        boolean canAdd = true;
        for(String toolName: toolNames){
            if (currentToolSupport.containsKey(toolName))
                canAdd = false;
        }
        return canAdd;
    }
        
    
    /**
     * The flag is checked without the lock, but init checks it again under INIT_METHOD_LOCK, so
     * racing callers build the data only once. Feature properties are copied into system
     * properties first because init reads devicesupport.* switches from there.
     */
    public static DeviceSupport getInstance() throws DeviceSupportException {
               
        if (!SINGLETON_INITIALIZED.get()) {
            Features.readProperties().forEach((k,v) -> System.getProperties().put(k, v));
            setMplabPackProvider(new MPLABPackProvider(getMPLABVersionInfo(), PackManager.getInstance()));
            theOne.init();
        }
        return theOne;
    }
    
    /**
     * The path is stored only when not yet initialized. Once set, it stays in effect for later
     * re-initialisations.
     */
    public static DeviceSupport getInstance(String mplabDeviceSupportLocation) throws DeviceSupportException {
        if (!SINGLETON_INITIALIZED.get()) {
            Features.readProperties().forEach((k,v) -> System.getProperties().put(k, v));
            mplabDeviceSupportPath = mplabDeviceSupportLocation;
            setMplabPackProvider(new MPLABPackProvider(getMPLABVersionInfo(), PackManager.getInstance()));
            theOne.init();
        }
        return theOne;
    }
    /**
     * Unlike the other public overloads, this one does not copy feature properties into system
     * properties.
     */
    public static DeviceSupport getInstance(String mplabDeviceSupportLocation, String pluginBoardDeviceLocation) throws DeviceSupportException {
        if (!SINGLETON_INITIALIZED.get()) {
            mplabDeviceSupportPath = mplabDeviceSupportLocation;
            pluginBoardSupportPath = pluginBoardDeviceLocation;
            setMplabPackProvider(new MPLABPackProvider(getMPLABVersionInfo(), PackManager.getInstance()));
            theOne.init();
        }
        return theOne;
    }
     /**
      * Always builds a fresh instance with the given provider, whatever the flag says, and keeps
      * the static paths as they are.
      */
     static DeviceSupport getInstance(MPLABPackProvider mplabPackProvider) throws DeviceSupportException {
         setMplabPackProvider(mplabPackProvider);
         SINGLETON_INITIALIZED.set(false);
         theOne = new DeviceSupport();
         theOne.init();
        return theOne;
    }
    
   /**
    * Builds a fresh instance from the given document path, then puts the previous static path back
    * after init returns.
    */
   static DeviceSupport getInstance(String mplabDeviceSupportLocation, MPLABPackProvider mplabPackProvider) throws DeviceSupportException{
       String prevMplabDeviceSupport = mplabDeviceSupportPath;
       Features.readProperties().forEach((k,v) -> System.getProperties().put(k, v));
       setMplabPackProvider(mplabPackProvider);
       mplabDeviceSupportPath = mplabDeviceSupportLocation;
       SINGLETON_INITIALIZED.set(false);
       theOne = new DeviceSupport();
       theOne.init();
       mplabDeviceSupportPath = prevMplabDeviceSupport;
       return theOne;
    }

    /**
     * Returns null for a null, unknown or differently cased colour.
     */
    public static ToolSupport toolSupportFromString(String color) {
        ToolSupport res = null;
        if (fromToolStringToToolSupport.keySet().contains(color)) {
            res = fromToolStringToToolSupport.get(color);
        }
        return res;
    }


    /**
     * Order matters. Exclusions are loaded before the family loop, tool support info goes to the
     * provider before the loop asks for its tool keywords, the version string is set before
     * mapping uses it for IPE checks, and mapping comes before tool packs, index, headers and
     * plugin boards, all of which work on the live list.
     */
    void init() throws DeviceSupportException {
        synchronized(INIT_METHOD_LOCK){
            try {
                // Checked under the lock so that a second caller that passed the unlocked check
                // returns without rebuilding.
                if(SINGLETON_INITIALIZED.get())
                    return;
                                    
                initDeviceLegacyExclusions();
                logger.fine("DeviceSupport::init, entry");
                logger.fine("DeviceSupport::init, looking for mplab.deviceSupport");

                MplabSupportLocator locator = new MplabSupportLocator();
                DeviceDendron utilDevice = new DeviceDendron();

                Document deviceSupportDocument = null;
                // The static path, when set, replaces the locator's search.
                if (mplabDeviceSupportPath == null) {
                    deviceSupportDocument = DocumentIndex.openDoc(locator);
                } else {
                    deviceSupportDocument = DocumentIndex.openDoc(mplabDeviceSupportPath);
                }

                if (deviceSupportDocument == null) {
                    logger.info("DeviceSupport::init, could not find  " + locator.getFileName());
                    throw new  DeviceSupportException("DeviceSupport::init, could not locate " + locator.getFileName());
                }

                Element root = deviceSupportDocument.getDocumentElement();
                if (root == null) {
                    logger.info("DeviceSupport::init, could not get root of  " + locator.getFileName());
                    throw new  DeviceSupportException("DeviceSupport::init, could not get root of " + locator.getFileName());
                }


                logger.fine("DeviceSupport::init, looking for all families");

                List<Node> familyNodes = utilDevice.children(root, new DeviceDendron.SpecificNodePredicate("family"));
                devicesFromDeviceSupportXml = new ArrayList<Device>();
                deviceNames = new ArrayList<String>();
                initializeToolSupportInfo();
                for (Node famNode : familyNodes) {
                    String familyName = utilDevice.get(famNode, "family");

                    if (familyName == null) {
                        logger.info("DeviceSupport::init, missing family name");
                        throw new  DeviceSupportException("DeviceSupport::init, missing family name");
                    }
                    // Families tagged "17x" are skipped before the family table lookup, so they
                    // neither abort init nor contribute devices.
                    if (familyName.equalsIgnoreCase("17x")) {
                        continue;
                    }
                    FamilyDefinitions.Family fam = fromFamilyStringToFamilyEnum.get(familyName);
                    if (fam == null) {
                        logger.info("DeviceSupport::init, unknown family " + familyName);
                        throw new  DeviceSupportException("DeviceSupport::init, unknown family " + familyName);
                    }

                    // get the devices for this family
                    List<Node> deviceNodesInThisFamily = utilDevice.children(famNode, 
                            new DeviceDendron.SpecificNodePredicate("device"));
                    
                    // remove devices excluded from "mplabx" legacy installations
                    List<Node> devicesToRemove = new LinkedList<>();
                    // Collect first, then remove, so the index loop is not disturbed by removals.
                    // A device whose legacy exclusions contain "X" is dropped from the family.
                    for(int deviceIndex = 0; deviceIndex < deviceNodesInThisFamily.size(); deviceIndex++){
                        Node dev = deviceNodesInThisFamily.get(deviceIndex);
                        List<String> exclusions = legacyDeviceExclusions.getExclusionsByNode(dev);
                        if(exclusions != null && exclusions.contains("X")){
                            // remove
                            devicesToRemove.add(dev);
                        }
                    }
                    for(int deviceIndex = 0; deviceIndex < devicesToRemove.size(); deviceIndex++){
                        deviceNodesInThisFamily.remove(devicesToRemove.get(deviceIndex));
                    }
                    
                    // Sized after removals so that indexes line up with the remaining nodes.
                    String[] devicesForThisFamily = new String[deviceNodesInThisFamily.size()];
                    
                                        
                    for (int deviceIndex = 0; deviceIndex < deviceNodesInThisFamily.size(); deviceIndex++) {
                        Node dev = deviceNodesInThisFamily.get(deviceIndex);
                                                          
                        // A device without a name aborts the whole init.
                        String devName = utilDevice.getElse(dev, "name", "");
                        logger.fine("DeviceSupport::init, working on " + devName);
                        if (devName.length() == 0) {
                            logger.info("DeviceSupport::init, found device with no name");
                            throw new DeviceSupportException("DeviceSupport::init, found device with no name");
                        }
                        devicesForThisFamily[deviceIndex] = devName;

                        // Attribute local names on the first support child are tool names and
                        // their values are colours. Tools whose keywords the provider already
                        // knows are skipped here, and unknown colours are logged and left out.
                        Node lights = utilDevice.first(dev, new DeviceDendron.SpecificNodePredicate("support"));

                        Map<String,ToolSupport> fromToolToSupport = new HashMap<String,ToolSupport>();
                        if (lights == null) {
                            logger.info("DeviceSupport::init, no support found for " + devName);
                        } else {
                            NamedNodeMap attrs = lights.getAttributes();
                            for (int attrIndex = 0; attrIndex < attrs.getLength(); attrIndex++) {
                                Node attr = attrs.item(attrIndex);
                                String toolName = attr.getLocalName();
                                // we only take the tools whose keywords are not known to the pack provider
                                if(!mplabPackProvider.getAllToolKeywords().contains(toolName)) {
                                    String toolColor = attr.getNodeValue();
                                    ToolSupport support = toolSupportFromString(toolColor);
                                    if(support == null) {
                                        logger.info("DeviceSupport::init, unknown support level " + toolColor + " for device " + devName);
                                    } else {
                                        fromToolToSupport.put(toolName, support);
                                    }
                                }   
                            }
                        }
                        // With no mc element both versions stay null. With one, each missing
                        // attribute becomes "".
                        Node compilerNode = utilDevice.first(dev, new DeviceDendron.SpecificNodePredicate("mc"));
                        String compilerVersionBeta = null;
                        String compilerVersionRelease = null;
                        if (compilerNode != null) {
                            compilerVersionBeta = utilDevice.getElse(compilerNode, "betaver", "");
                            compilerVersionRelease = utilDevice.getElse(compilerNode, "relver", "");
                        }

                        // XML templates have no pack and are not deprecated; both are set later
                        // from the matching pack device.
                        Device device = new Device(devName, fam, compilerVersionBeta, compilerVersionRelease, fromToolToSupport, null, null);
                        for (String excludedComponent : legacyDeviceExclusions.getExclusions(devName)) {
                            device.addExcludeFrom(excludedComponent);
                        }
                        
                        devicesFromDeviceSupportXml.add(device);
                        deviceNames.add(devName);
                    }
                    }
                deviceSupportDocument = null;
                // Case-sensitive name order, via Device.compareTo.
                Collections.sort(devicesFromDeviceSupportXml);
                Collections.sort(deviceNames);
                
                // get header list
                List<Node> headerNodes = utilDevice.children(root, new DeviceDendron.SpecificNodePredicate("header"));
                root = null;
                initializeMplabVersionString();
                mapDevicesFromPackWithMplabSupportXML();
                applyToolSupportFromToolPacks();
                // Only the exact string "true" disables index-based tool support.
                String suppressIndexTools = System.getProperties().getProperty("devicesupport.suppressindextools");
                if(! "true".equals(suppressIndexTools)){
                    applyToolSupportFromIndex();
                }
               
                // create header list
                createHeaderList(headerNodes, utilDevice);
                
                createDuplicateDevicePacksMap();

                // The plugin-board document is located the same way as the device-support
                // document, through a static path override or the locator.
                PluginBoardLocator pluginboardLocator = new PluginBoardLocator();
                Document pluginboardDocument = null;
                if (pluginBoardSupportPath == null) {
                    pluginboardDocument = DocumentIndex.openDoc(pluginboardLocator);
                } else {
                    pluginboardDocument = DocumentIndex.openDoc(pluginBoardSupportPath);
                }
                
                if (pluginboardDocument == null) {
                    logger.info("DeviceSupport::init, could not find  " + pluginboardLocator.getFileName());
                    throw new  DeviceSupportException("DeviceSupport::init, could not locate " + pluginboardLocator.getFileName());
                }

                PluginBoardDendron utilPluginBoard = new PluginBoardDendron();
                Node rootPluginBoard = pluginboardDocument.getDocumentElement();
                if (rootPluginBoard == null) {
                    logger.info("DeviceSupport::init, could not get root of  " + pluginboardLocator.getFileName());
                    throw new  DeviceSupportException("DeviceSupport::init, could not get root of " + pluginboardLocator.getFileName());
                }

                // get the pluginboard list
                List<Node> deviceNodes = utilPluginBoard.children(rootPluginBoard, new HeaderDendron.SpecificNodePredicate("device"));
                for (Node deviceNode : deviceNodes) {
                    String devName = "";
                    if (deviceNode != null && deviceNode.hasAttributes()) {

                        if (deviceNode.getAttributes().getNamedItem("name") != null) {
                            devName = deviceNode.getAttributes().getNamedItem("name").getNodeValue();
                        }
                        
                         ArrayList<String> pluginboardDevices = new ArrayList<String>();
                          // "*" expands to every name from the XML document. Names without a live
                          // device are skipped at the lookup below.
                          if ("*".equalsIgnoreCase(devName)) {
                            pluginboardDevices.addAll(deviceNames);
                        } else {
                            pluginboardDevices.add(devName);
                        }
                        
                        for (String pluginboardDevicename : pluginboardDevices) { 
                            // Board nodes are read again for each device name, so each device gets
                            // its own PluginBoard objects. Missing name, displayname or toolclass
                            // attributes become "".
                            List<Node> pluginboardNodes = utilPluginBoard.children(deviceNode, new PluginBoardDendron.SpecificNodePredicate("board"));
                            for (Node pluginboardNode : pluginboardNodes) {
                                String pluginboardName = "";
                                String pluginboardDisplayName = "";
                                String supportedToolClass = "";
                                if (pluginboardNode.getAttributes().getNamedItem("name") != null) {
                                    pluginboardName = pluginboardNode.getAttributes().getNamedItem("name").getNodeValue();
                                }
                                if (pluginboardNode.getAttributes().getNamedItem("displayname") != null) {
                                    pluginboardDisplayName = pluginboardNode.getAttributes().getNamedItem("displayname").getNodeValue();
                                }
                                if (pluginboardNode.getAttributes().getNamedItem("toolclass") != null) {
                                    supportedToolClass = pluginboardNode.getAttributes().getNamedItem("toolclass").getNodeValue();
                                }

                                // Case-insensitive lookup against the live list; boards for
                                // unknown devices are logged and dropped.
                                Device aDev = getDeviceFromDeviceName(pluginboardDevicename);
                                if (aDev == null) {
                                    logger.fine("DeviceSupport::init, in PluginBoardSupport.xml, "
                                        + "found device not found in legacy_tool_support.xml: " + devName);
                                    continue;
                                }
                                PluginBoard pluginboard = new PluginBoard(pluginboardName, pluginboardDisplayName, supportedToolClass);
                                PluginBoardInfoPerDevice pluginboardInfo = new PluginBoardInfoPerDevice(pluginboard);
                                aDev.addPluginBoardInfo(pluginboardInfo);
                            }
                        }
                    }
                }
                // Reached only when every step succeeded. Any exception leaves the flag false and
                // triggers the reset in finally.
                SINGLETON_INITIALIZED.set(true);
            }
            catch (SAXException ex) {
                logger.log(Level.SEVERE, "DeviceSupport::init, exception {0}", ex.getMessage());
                throw new DeviceSupportException(ex);
            }
            catch (IOException ex) {
                logger.log(Level.SEVERE, "DeviceSupport::init, exception {0}", ex.getMessage());
                throw new DeviceSupportException(ex);
            }
            catch (ParserConfigurationException ex) {
                logger.log(Level.SEVERE, "DeviceSupport::init, exception {0}", ex.getMessage());
                throw new DeviceSupportException(ex);
            }
            catch (LegacyExclusionsException ex) {
                logger.log(Level.SEVERE, "LegacyExclusionsException::init, exception {0}", ex.getMessage());
                throw new DeviceSupportException(ex);
            }finally{
                if (!SINGLETON_INITIALIZED.get())
                    theOne = new DeviceSupport(); // a failed init leaves nothing half built: the next getInstance tries again
            }
        }
    }

    /**
     * A fresh LegacyExclusions is built on each init. On failure only a message is rethrown, not
     * the cause.
     */
    private void initDeviceLegacyExclusions() throws DeviceSupportException {
        try {
                legacyDeviceExclusions = new LegacyExclusions();
        }
        catch (LegacyExclusionsException ex) {
            String excMsg = "DeviceSupport::init, could not initialize LegacyExclusions()";
            logger.info(excMsg);
            throw new DeviceSupportException(excMsg);
        }
    }

    /**
     * The map holds IDE name to version and IPE name to version. If both names are equal, the IPE
     * entry replaces the IDE one. The provider is updated only when at least one entry exists. A
     * missing tool-support stream throws before anything is read.
     */
    private void initializeToolSupportInfo() throws DeviceSupportException, IOException {
        InputStream toolSupportInputStream = getToolSupportInputStream();
        Map<String,String> consumerVersionInfoMap = new HashMap<String,String>();
        
        Optional<Map.Entry<String, String>> ideVersionInfo = getMPLABVersionInfo();
        if(ideVersionInfo.isPresent()){
            consumerVersionInfoMap.put(ideVersionInfo.get().getKey(), ideVersionInfo.get().getValue());
        }
        
        Optional<Map.Entry<String, String>> ipeVersionInfo = getMPLABIPEVersionInfo();
        if(ipeVersionInfo.isPresent()){
            consumerVersionInfoMap.put(ipeVersionInfo.get().getKey(), ipeVersionInfo.get().getValue());
        }
        if(!consumerVersionInfoMap.isEmpty()){
            mplabPackProvider.updateToolSupport(toolSupportInputStream, consumerVersionInfoMap);
        }
        toolSupportInputStream.close();
    }

    /**
     * Returns whatever the locator finds, possibly null; getToolSupportInputStream turns null into
     * an exception.
     */
    private static InputStream initializeToolSupportInputStream() {
        ToolSupportLocator tsl = new ToolSupportLocator();
        return tsl.locateDoc();
    }
    
    public static InputStream getToolSupportInputStream() throws DeviceSupportException {
        InputStream toolSupportInputStream = initializeToolSupportInputStream(); // a fresh stream for each call, closed by the caller
        if(toolSupportInputStream == null) {
            String error = "Unable to find tool_support.xml path";
            logger.info(error);
            throw new DeviceSupportException(error);
        }
        return toolSupportInputStream;
    }
    
    /**
     * Every compatible pack device yields at most one live device. A pack device whose name
     * matches an XML template ignoring case becomes a copy carrying the pack's deprecation flag.
     * An unmatched device is kept only when its pack vendor is "microchip", ignoring case, and it
     * then starts with no tool support entries.
     */
    private void mapDevicesFromPackWithMplabSupportXML() {
        List<IDevice> devicesFromDFP = mplabPackProvider.getCompatibleDeviceList();
        
        // EnumMaps, so families come out in enum order. Name lists keep pack order and are sorted
        // later by the queries.
        Map<FamilyDefinitions.Family,List<String>> devicesWithFamily = new EnumMap<>(FamilyDefinitions.Family.class);
        Map<FamilyDefinitions.Family,List<Device>> deviceObjectsWithFamily = new EnumMap<>(FamilyDefinitions.Family.class);
        
        for (IDevice packDevice:devicesFromDFP) {
            Optional<Device> optionalDevice = getEquivalentXMLdeviceFor(packDevice);
            Device supportDevice = null;
            
            if(optionalDevice.isPresent()){
                supportDevice = new Device(optionalDevice.get());
                supportDevice.isDeprecated = packDevice.isDeprecated();
                FamilyDefinitions.Family familyFromPackDevice = getFamilyFromPackDevice(packDevice);
                if(supportDevice.getFamily() == FamilyDefinitions.Family.UNKNOWN
                        &&  supportDevice.getFamily() != familyFromPackDevice){
                    String error = String.format("Device family is unknown for the device %s from device support xml",
                        packDevice.getName());
                    logger.severe(error);
                    supportDevice.family = familyFromPackDevice;
                }

            } else {
                if("microchip".equalsIgnoreCase(packDevice.getPackVendor()))
                    supportDevice = getNewDevice(packDevice);
            }
            if(supportDevice != null){
                // Only the exact string "true" skips the IPE compatibility check.
                String suppressIpeCompat = System.getProperties().getProperty("devicesupport.suppressipecompatibility");
                if(!"true".equals(suppressIpeCompat)){
                    setupIpeCompatibilityInformation(packDevice, supportDevice);
                }
                devicesWithFamily.computeIfAbsent(supportDevice.getFamily(),k -> new ArrayList<>()).add(supportDevice.getName());
                // Copies of XML templates arrive with a null pack; new devices already have one
                // from getNewDevice.
                if(supportDevice.pack == null)
                    supportDevice.pack = new Pack(packDevice.getPackName(), packDevice.getPackVersion(), packDevice.getPackVendor());
                deviceObjectsWithFamily.computeIfAbsent(supportDevice.getFamily(),k -> new ArrayList<>()).add(supportDevice);
                devices.add(supportDevice);
            }
        }
        
        // Only families with at least one live device get an entry, so installed-family queries
        // reflect packs, not the XML.
        for(Map.Entry<FamilyDefinitions.Family,List<String>> entry : devicesWithFamily.entrySet()) {
             initFromFamilyToDevices.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }    
        
        for(Map.Entry<FamilyDefinitions.Family,List<Device>> entry : deviceObjectsWithFamily.entrySet()) {
             mapFromFamilyToDevices.put(entry.getKey(), entry.getValue());
        } 
    }
    
    /**
     * Acts only when the pack declares compatibility data for "MPLAB X IPE". Meeting the
     * prerequisite for currentMplabVersion removes an "ipe" exclusion, and failing it adds one.
     * Without such data, legacy exclusions stay as they are.
     */
    private void setupIpeCompatibilityInformation(IDevice packsDevice, Device supportDevice) {
        if(packsDevice.hasCompatibilityInformation("MPLAB X IPE")) {
            if(packsDevice.meetsPrerequisitesForComponent("MPLAB X IPE", currentMplabVersion)) {
                if(supportDevice.excludeFrom.contains("ipe")) {
                    supportDevice.excludeFrom.remove("ipe");
                }
            } else {
                if(!supportDevice.excludeFrom.contains("ipe")) {
                    supportDevice.addExcludeFrom("ipe");
                }
            }
        }    
    }
    
    private void initializeMplabVersionString(){
        Optional<Map.Entry<String, String>> versionInfo = getMPLABVersionInfo();
        if(versionInfo.isPresent()){
            this.currentMplabVersion = versionInfo.get().getValue();
        }
    }
    
    /**
     * Name match ignores case; the XML has one template per name unless the document repeats a
     * name.
     */
    private Optional<Device> getEquivalentXMLdeviceFor(IDevice packDevice){
        return devicesFromDeviceSupportXml.stream().filter(dev -> dev.getName().equalsIgnoreCase(packDevice.getName())).findAny();
    }

    /**
     * New devices have empty compiler version strings and an empty mutable support map, which tool
     * packs and the index may fill later.
     */
    private DeviceSupport.Device getNewDevice(IDevice packDevice) {
        Map<String, ToolSupport> fromToolToSupport = new HashMap<String, ToolSupport>();
        FamilyDefinitions.Family fam = getFamilyFromPackDevice(packDevice);
        Pack pack = new Pack(packDevice.getPackName(), packDevice.getPackVersion(), packDevice.getPackVendor());
        return new Device(packDevice.getName(), fam, "", "", fromToolToSupport, pack, packDevice.isDeprecated());
    }
    
    /**
     * Returns the live list itself, not a copy.
     */
    public List<Device> getDevices() {
        return devices;
    }
    /**
     * Returns the stored list itself for a known family, or a new empty list otherwise. The
     * fine-level message is logged once for each other family entry scanned, not only when the
     * family is missing.
     */
    public List<Device> getDeviceObjectsInFamily(FamilyDefinitions.Family family) {
        List<Device> devicesInFamily = new ArrayList<>();
        for (Map.Entry<FamilyDefinitions.Family, List<Device>> entry : mapFromFamilyToDevices.entrySet()) {
            if (entry.getKey().equals(family)) {
                devicesInFamily = entry.getValue();
            }
            else {
                logger.fine(String.format("DeviceSupport::getDeviceObjectsInFamily, looking up family %s , "
                    + "but no device of that family exists in this installation", getFamilyStringFromFamily(family)));

            }
        }
        
        return devicesInFamily;
    }

    /**
     * "ipe" in any case returns a list filtered once, on first use. Exclusion changes made after
     * that are not reflected. Any other consumer, including null, gets the full live list.
     */
    public List<Device> getDevices(String consumer) {
        if(ipeOnlyDevices == null && "ipe".equalsIgnoreCase(consumer)) {
            ipeOnlyDevices = new ArrayList<>();
            for(Device dev: devices) {
                boolean excludedInIPE = false;
                for(String str: dev.getExcludeFrom()) {
                    if("ipe".equalsIgnoreCase(str)) {
                        excludedInIPE = true;
                        break;
                    }
                }
                if(!excludedInIPE) {
                    ipeOnlyDevices.add(dev);
                }
            }
        }
        if("ipe".equalsIgnoreCase(consumer))
            return ipeOnlyDevices;
        return devices;
    }

    /**
     * A sorted copy of the live names; a name in several packs appears once per pack.
     */
    public String[] getDeviceNames() {
        String[] res = new String[devices.size()];
        int index = 0;
        for (Device dev : devices) {
            res[index++] = dev.getName();
        }
        if (res != null && res.length > 1) {
            Arrays.sort(res);
        }
        return res;
    }
    /**
     * Same as getDeviceNames but drawn from getDevices(consumer), so "ipe" in any case leaves out
     * IPE-excluded devices.
     */
    public String[] getDeviceNames(String consumer) {
        List<Device> listOfDevices = getDevices(consumer);
        String[] res = new String[listOfDevices.size()];
        int index = 0;
        for (Device dev : listOfDevices) {
            res[index++] = dev.getName();
        }
        if (res != null && res.length > 1) {
            Arrays.sort(res);
        }
        return res;
    }

    /**
     * Returns the twelve families from the family table, sorted by their enum order rather than by
     * name.
     */
    public List<FamilyDefinitions.Family> getAllFamilies() {
        List<FamilyDefinitions.Family> result = new ArrayList<>();
        for (FamilyDefinitions.Family f : fromFamilyStringToFamilyEnum.values()) {
            result.add(f);
        }
        
       if(result != null && !result.isEmpty()){
            Object[] familyObjects = result.toArray();
            Arrays.sort(familyObjects);
            result.clear();
            for (Object o : familyObjects) {
                if (o instanceof FamilyDefinitions.Family) {
                    result.add((FamilyDefinitions.Family) o);
                }
            }
       }
       return result;
    }

    public List<FamilyDefinitions.Family> getAllFamiliesForDisplay() {
        return getAllFamilies();
    }
    
    /**
     * Keys come out in HashMap order, unsorted.
     */
    public String[] getAllFamilyNames() {
        String[] res = new String[fromFamilyStringToFamilyEnum.size()];
        int index = 0;
        for (String f : fromFamilyStringToFamilyEnum.keySet()) {
            res[index++] = f;
        }
        return res;
    }

    /**
     * Families that have pack devices, in HashMap key order. This can include UNKNOWN for
     * unmatched devices whose dcore maps to nothing.
     */
    public List<FamilyDefinitions.Family> getInstalledFamilies() {
        return new ArrayList<FamilyDefinitions.Family>(initFromFamilyToDevices.keySet());
    }

    /**
     * An installed family missing from the family table, such as UNKNOWN, yields a null entry in
     * the array.
     */
    public String[] getInstalledFamilyNames() {
        List<FamilyDefinitions.Family> fams = getInstalledFamilies();
        String[] res = new String[fams.size()];
        int index = 0;
        for (FamilyDefinitions.Family f : fams) {
            res[index++] = getFamilyStringFromFamily(f);
        }
        return res;
    }
    /**
     * Linear, case-insensitive scan that returns the first match. With duplicate names across
     * packs, only the first pack's device is ever returned; null when nothing matches.
     */
    public Device getDeviceFromDeviceName(String name) {
        Device res = null;
        for (Device dev : devices) {
            if (dev.getName().equalsIgnoreCase(name)) {
                res = dev;
                break;
            }
        }
        return res;
    }
    /**
     * Returns the stored array itself and sorts it in place, so the map's copy becomes sorted too.
     * An unknown family gives an empty array.
     */
    public String[] getDeviceNamesInFamily(FamilyDefinitions.Family fam) {
        String[] res = new String[0];

        if (initFromFamilyToDevices.containsKey(fam)) {
            res = initFromFamilyToDevices.get(fam);
        } else {
            logger.fine("DeviceSupport::getDevicesNamesInFamily, looking up family "
                + getFamilyStringFromFamily(fam) + ", but no device of that family exists in this installation");
        }

        if (res != null && res.length > 1) {
            Arrays.sort(res);
        }

        return res;
   }
    /**
     * For display, the DSPIC33A family lists only its names starting with "dsPIC33A",
     * case-sensitive. PIC32 additionally lists DSPIC33A-family names starting with "PIC32A". A
     * DSPIC33A-family device named "PIC32A123" therefore shows under PIC32, not under DSPIC33A.
     */
    public List<String> getDeviceNamesInFamilyForDisplay(FamilyDefinitions.Family family) {
        List<String> result = new ArrayList<String>();
        if(family.equals(FamilyDefinitions.Family.DSPIC33A)){
            String[] dspic33ADevices = getDeviceNamesInFamily(FamilyDefinitions.Family.DSPIC33A);
            for(String deviceName : dspic33ADevices){
                if(deviceName.startsWith("dsPIC33A"))
                    result.add(deviceName);
            }
        }
        else{
            Collections.addAll(result, getDeviceNamesInFamily(family));
            if(family.equals(FamilyDefinitions.Family.PIC32)){
                String[] dspic33ADevices = getDeviceNamesInFamily(FamilyDefinitions.Family.DSPIC33A);
                for(String deviceName : dspic33ADevices){
                    if(deviceName.startsWith("PIC32A"))
                        result.add(deviceName);
                }
            }
        }
        Collections.sort(result);
        return result;
    }
     /**
      * Applies the same display regrouping as getDeviceNamesInFamilyForDisplay to device objects,
      * then sorts by name.
      */
     public List<Device> getDeviceObjectsInFamilyForDisplay(FamilyDefinitions.Family family) {
        List<DeviceSupport.Device> result = new ArrayList<DeviceSupport.Device>();
        if(family.equals(FamilyDefinitions.Family.DSPIC33A)){
            List<Device> dspic33ADevices = getDeviceObjectsInFamily(FamilyDefinitions.Family.DSPIC33A);
            for(DeviceSupport.Device device : dspic33ADevices){
                if(device.name.startsWith("dsPIC33A"))
                    result.add(device);
            }
        }
        else{
            result.addAll(getDeviceObjectsInFamily(family));
            if(family.equals(FamilyDefinitions.Family.PIC32)){
                List<Device> dspic33ADevices = getDeviceObjectsInFamily(FamilyDefinitions.Family.DSPIC33A);
                for(DeviceSupport.Device device : dspic33ADevices){
                    if(device.name.startsWith("PIC32A"))
                        result.add(device);
                }
            }
        }
       Collections.sort(result,Comparator.comparing(device -> device.name));
       return result;
    }
    
    /**
     * On the first call with "ipe", filters every installed family at once and caches the result.
     * Each name's lookup finds a device, because the names came from the live list. Unlike the
     * one-argument form, an unknown family returns null. Stored arrays are sorted in place.
     */
    public String[] getDeviceNamesInFamily(FamilyDefinitions.Family fam, String consumer) {
        String[] res = null;
        if(fromFamilyToDevicesForIpe == null && "ipe".equalsIgnoreCase(consumer)) {
            fromFamilyToDevicesForIpe = new HashMap<>();
                for(FamilyDefinitions.Family f: initFromFamilyToDevices.keySet()) {
                    List<String> devicesList = new ArrayList<>();
                    String[] devices = initFromFamilyToDevices.get(f);
                    for(String str: devices) {
                        Device d = getDeviceFromDeviceName(str);
                        if(d.getExcludeFrom().stream().noneMatch(consumer::equalsIgnoreCase)) {
                            devicesList.add(str);
                        }
                    }
                    String[] dev = devicesList.toArray(new String[devicesList.size()]);
                    fromFamilyToDevicesForIpe.put(f, dev);
                }
        }
        if(initFromFamilyToDevices.containsKey(fam)) {
            if("ipe".equalsIgnoreCase(consumer))
                res = fromFamilyToDevicesForIpe.get(fam);
            else
                res = initFromFamilyToDevices.get(fam);
        }
        else {
            logger.fine("DeviceSupport::getDevicesNamesInFamily, looking up family "
                    + getFamilyStringFromFamily(fam) + ", but no device of that family exists in this installation");
        }
        if (res != null && res.length > 1) {
            Arrays.sort(res);
        }
        return res;
    }

    /**
     * Null for an unknown device name; otherwise the device's live header list.
     */
    public List<HeaderInfoPerDevice> getHeaderInfoListForDevice(String devName) {
        List<HeaderInfoPerDevice> res = null;

        Device dev = getDeviceFromDeviceName(devName);
        if (dev != null) {
            res = dev.getHeaderInfoList();
        }
        return res;
    }
    /**
     * Null for an unknown device name; otherwise the device's live plugin-board list.
     */
    public List<PluginBoardInfoPerDevice> getPluginBoardInfoListForDevice(String devName) {
        List<PluginBoardInfoPerDevice> res = null;

        Device dev = getDeviceFromDeviceName(devName);
        if (dev != null) {
            res = dev.getPluginBoardList();
        }
        return res;
    }
     public String[] getPluginBoardNamesForDevice(String devName) {
        String[] res = null;

        Device dev = getDeviceFromDeviceName(devName);
        if (dev != null) {
            res = dev.getPluginBoardNames();
        }
        return res;
    }
    
    public PluginBoard[] getPluginBoardsForDevice(String devName) {
        PluginBoard[] res = null;

        Device dev = getDeviceFromDeviceName(devName);
        if (dev != null) {
            res = dev.getPluginBoards();
        }
        return res;
    }
    
    /**
     * Keeps boards whose tool class equals toolID exactly. An unknown device or no match gives an
     * empty array, never null.
     */
    public PluginBoard[] getPluginBoards(String devName, String toolID) {
        List<PluginBoard> result = new ArrayList<PluginBoard>();
        PluginBoard[] pluginBoardsForDevice = null;
        
        Device dev = getDeviceFromDeviceName(devName);
        if (dev != null) {
            pluginBoardsForDevice = dev.getPluginBoards();
        }
        
        if(pluginBoardsForDevice != null) {
            for(PluginBoard pb : pluginBoardsForDevice) {
                if(pb.getSupportedToolClass().equals(toolID)) {
                    result.add(pb);
                }           
            }
        }
        return result.toArray(new PluginBoard[result.size()]);
    }

    /**
     * Unlike the name-based overload, this has no lookup or null check; dev must be non-null.
     */
    public List<DeviceSupport.HeaderInfoPerDevice> getHeaderInfoListForDevice(DeviceSupport.Device dev) {
        return dev.getHeaderInfoList();
    }
    
    public String[] getHeaderNamesForDevice(String devName) {
        String[] res = null;

        Device dev = getDeviceFromDeviceName(devName);
        if (dev != null) {
            res = dev.getHeaderNames();
        }
        return res;
    }

    /**
     * Must be called before init, which uses the provider for keywords, compatible devices, tool
     * packs and the index.
     */
    public static void setMplabPackProvider(MPLABPackProvider packProvider) {
        DeviceSupport.mplabPackProvider = packProvider;
    }

    /**
     * True only when the named pack is in the deprecated list and the provider offers a
     * replacement for it.
     */
    private boolean isPackDeprecatedAndReplacementAvailable(String packName) {
        boolean isReplacementPackAvailable = false;
        List<String> deprecatedPacks = mplabPackProvider.getDeprecatedPackNames();
        for (String deprecatedPack: deprecatedPacks) {
            if (deprecatedPack.equals(packName)) {
                if (mplabPackProvider.getReplacementPack(deprecatedPack).isPresent()) {
                    isReplacementPackAvailable = true;
                    break;
                }
            }
        }
        return isReplacementPackAvailable;
    }

    /**
     * Devices from deprecated packs that have a replacement are ignored. A name enters the result
     * map only when its second pack is seen, and shares its list with the temporary map, so later
     * packs are appended. Example: a device in packs A, B and C ends as [A, B, C].
     */
    private void createDuplicateDevicePacksMap() {
        Map<String,List<Pack>> tempDuplicatesMap = new HashMap<>();
        duplicateDevicePacks = new HashMap<>();
        List<IDevice> devicesFromDFP = mplabPackProvider.getCompatibleDeviceList();
        for (IDevice device : devicesFromDFP) {
            if (!isPackDeprecatedAndReplacementAvailable(device.getPackName())) {
                Pack pack = new Pack(device.getPackName(), device.getPackVersion(), device.getPackVendor());
                if (tempDuplicatesMap.containsKey(device.getName())) {
                    List<Pack> packList = tempDuplicatesMap.get(device.getName());
                    packList.add(pack);
                    tempDuplicatesMap.put(device.getName(), packList);
                    duplicateDevicePacks.put(device.getName(), packList);
                } else {
                    List<Pack> packList = new ArrayList<>();
                    packList.add(pack);
                    tempDuplicatesMap.put(device.getName(), packList);
                }
            }
        }
    }

    /**
     * Null before init reaches createDuplicateDevicePacksMap; afterwards the live map.
     */
    public Map<String,List<Pack>> getDuplicateDevicePacks() {
        return duplicateDevicePacks;
    }
    
    public List<ToolPackSupportInfo> getToolPackSupportInfo(){
        return mplabPackProvider.getListOfToolPacks();
    }

    /**
     * Delegates to the provider; the platform ID and version are passed through unchanged.
     */
    public boolean isToolSupportCompatible(String platformID, String version) {
        return mplabPackProvider.isToolSupportCompatible(platformID, version);
    }
}// class DeviceSupport
