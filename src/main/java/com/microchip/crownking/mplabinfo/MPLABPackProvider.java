/*
 * Answers device, pack and tool-pack questions by querying a packs-library manager. Each
 * constructor stores the manager, takes its last known pack information, and builds the compatible
 * device list once. Later device-name queries filter that cached list by deprecation, while other
 * queries go back to the manager. The optional IDE name/version pair drives both the compatible
 * device list and the compatible-tool lookup; when it is absent, every device counts as compatible
 * and no tools are reported. A null manager is accepted at construction and yields empty cached
 * lists, but the methods that call the manager need a non-null one.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.mplabinfo.toolpacks.DeviceWithToolSupportOnly;
import com.microchip.crownking.mplabinfo.toolpacks.ToolPackSupportInfo;
import com.microchip.packslib.FilterAttribute;
import com.microchip.packslib.FilterCriteria;
import com.microchip.packslib.IComponent;
import com.microchip.packslib.IDevice;
import com.microchip.packslib.IDeviceToolSupport;
import com.microchip.packslib.IPack;
import com.microchip.packslib.IPackManager;
import com.microchip.packslib.IPackRelease;
import com.microchip.packslib.PackContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class uses the packs library to extract, parse and organize component information.
 * 
 */
class MPLABPackProvider {

    private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();

    private List<IDevice> compatibleDeviceList = new ArrayList<>();
    private IPackManager packManager;
    /**
     * Key and value are passed to the manager as the two IDE arguments; empty means no IDE
     * filtering, and the one-argument constructor leaves it empty.
     */
    Optional<Map.Entry<String, String>> mplabVersionInfo = Optional.empty();
    /**
     * Snapshot taken once at construction; it stays empty when the manager is null.
     */
    private List<IPack> lastKnownPackInformation = new ArrayList<>();

    public MPLABPackProvider(Optional<Map.Entry<String, String>> mplabVersionInfo, IPackManager packManager) {
        this.packManager = packManager;
        this.mplabVersionInfo = mplabVersionInfo;
        if (null != packManager) {
            this.lastKnownPackInformation = packManager.getLastKnownPackInformation();
        }
        // Runs last because constructCompatibleDeviceList reads both packManager and
        // mplabVersionInfo, which are set above.
        compatibleDeviceList = constructCompatibleDeviceList();
    }

    public MPLABPackProvider(IPackManager packManager) {
        this.packManager = packManager;
        if (null != packManager) {
            this.lastKnownPackInformation = packManager.getLastKnownPackInformation();
        }
        compatibleDeviceList = constructCompatibleDeviceList();
    }

    public List<IDevice> getCompatibleDeviceList() {
        return compatibleDeviceList;
    }

    public List<IPack> getLastKnownPackInformation() {
        return lastKnownPackInformation;
    }

    /**
     * Queries the manager afresh rather than using the cached list. Only the latest installed
     * release of each pack is read, and a deprecated release drops the whole pack. For example, a
     * pack whose latest release is not deprecated and holds devices A (deprecated) and B
     * contributes only B, and B only if it meets the prerequisites for the IDE pair when one is
     * given.
     */
    public List<String> getInstalledCompatibleNonDeprecatedDevices() {

        List<String> validDevices = new ArrayList<>();
        List<IPack> installedPacks = packManager.getInstalledPacks();
        
        for ( IPack pack : installedPacks ) {
                
            final IPackRelease latestInstalledRelease = pack.getLatestInstalledRelease();
            if ( !latestInstalledRelease.isDeprecated() ) {
                List<IDevice> devices = packManager.getDeviceListFromSpecificPackVersion(latestInstalledRelease.getName(),
                        latestInstalledRelease.getVersion());
                
                for(IDevice device:devices ) {

                    Map.Entry<String,String> mplabInfo = mplabVersionInfo.orElse(null); // none: every device, as in constructCompatibleDeviceList
                    // Short-circuits on a missing pair so meetsPrerequisitesForComponent is never
                    // called with null.
                    if ( !device.isDeprecated() && (mplabInfo == null || device.meetsPrerequisitesForComponent(mplabInfo.getKey(), mplabInfo.getValue()))) {
                        validDevices.add(device.getName());
                    }
                }
            }
        }
        return validDevices;
    }

    /**
     * Reads the list cached at construction, so packs changed later are not reflected.
     */
    public List<String> getCompatibleNonDeprecatedDevices() {
        List<String> nonDeprecatedDevices = new ArrayList<>();
        for (IDevice device : compatibleDeviceList) {
            if (!device.isDeprecated()) {
                nonDeprecatedDevices.add(device.getName());
            }
        }
        return nonDeprecatedDevices;
    }

    /**
     * This function doesn't depend on mplab information installed/compatible or
     * not, and simply returns all the non deprecated devices.
     *
     *
     * @return Returns the list of all the devices in the packs that are not
     * marked as deprecated.
     */
    public List<String> getAllNonDeprecatedDevices() {
        List<String> nonDeprecatedDevices = new ArrayList<>();
        for (IDevice device : packManager.getDeviceList()) {
            if (!device.isDeprecated()) {
                nonDeprecatedDevices.add(device.getName());
            }
        }
        return nonDeprecatedDevices;
    }
    

    public List<String> getCompatibleDeprecatedDevices() {
        List<String> deprecatedDevices = new ArrayList<>();
        for (IDevice device : compatibleDeviceList) {
            if (device.isDeprecated()) {
                deprecatedDevices.add(device.getName());
            }
        }
        return deprecatedDevices;
    }

    /**
     * Four outcomes: a null manager gives an empty list; a pair with non-empty key and value gives
     * the manager's compatible list; a pair with an empty key or value gives an empty list, not
     * every device; no pair gives every device.
     */
    private List<IDevice> constructCompatibleDeviceList() {

        List<IDevice> deviceList = new ArrayList<>();

        if (null != packManager ) {
            if (mplabVersionInfo.isPresent()) {
                Map.Entry<String, String> versionInfo = mplabVersionInfo.get();
                if (versionInfo != null && !versionInfo.getKey().isEmpty() && !versionInfo.getValue().isEmpty()) {
                    //Get the list of devices compatible with specific IDE version
                    deviceList = packManager.getCompatibleDeviceList(versionInfo.getKey(), versionInfo.getValue());
                }
            } else {
                deviceList = packManager.getDeviceList();
            }
        }
        return deviceList;
    }

    /**
     * Scans the snapshot taken at construction, not the manager's current state.
     */
    public List<String> getDeprecatedPackNames() {

        List<String> deprecatedPacks = new ArrayList<>();

        for (IPack pack : lastKnownPackInformation) {
            if (pack.isDeprecated()) {
                deprecatedPacks.add(pack.getName());
            }
        }

        return deprecatedPacks;
    }

    /**
     * Returns the replacement of the first pack whose name matches exactly and is deprecated; a
     * matching pack that is not deprecated is passed over, and no match gives empty.
     */
    public Optional<PackContext> getReplacementPack(String deprecatedPackName) {
        Optional<PackContext> replacement = Optional.empty();
        for (IPack pack : lastKnownPackInformation) {
            if (deprecatedPackName.equals(pack.getName()) && pack.isDeprecated()) {
                replacement = pack.getReplacement();
                break;
            }
        }
        return replacement;
    }

    /**
     * Finds tool-firmware components (group MPLABX, class ToolFirmware) across all pack versions
     * and keeps those whose csub and cversion pass isToolSupportCompatible. Each kept component is
     * wrapped with the per-device tool support of its pack release. A RuntimeException while
     * converting that support is logged and drops only that component; a failure in getPackRelease
     * or getDeviceToolSupport is outside the try and ends the call.
     */
    public List<ToolPackSupportInfo> getListOfToolPacks() {
        List<FilterCriteria> filterCriteria = Arrays.asList(new FilterCriteria(FilterAttribute.CGROUP, TOOL_PACK_CGROUP_MCHP),
                 new FilterCriteria(FilterAttribute.CCLASS, TOOL_PACK_CCLASS));
        List<IComponent> componentsFromAllPackVersions =packManager.getComponentsFromAllPackVersions(filterCriteria); // This returns the component(s) and the associated pack(s)
        List<ToolPackSupportInfo> listOfToolPackSupportInfo = new ArrayList<>();
        for(IComponent component:componentsFromAllPackVersions)
        {
            if(isToolSupportCompatible(component.getCsub(), component.getCversion())){
                PackContext packContext = component.getPackContext();
                IPackRelease packRelease = packManager.getPackRelease(packContext.getPackName(), packContext.getPackVendor(), packContext.getPackVersion());
                List<IDeviceToolSupport> deviceToolSupport = packRelease.getDeviceToolSupport();
                try {

                    List<DeviceWithToolSupportOnly> deviceWithToolSupportOnlyList =  getToolPackInfo(deviceToolSupport);
                    ToolPackSupportInfo toolPackSupportInfo = new ToolPackSupportInfo(deviceWithToolSupportOnlyList, component); // The csub and cversion is in component only
                    listOfToolPackSupportInfo.add(toolPackSupportInfo);
                }
                catch (RuntimeException ex)
                {
                    logger.severe(ex.getMessage());
                }

            }
        }
        return listOfToolPackSupportInfo;
    }
    /**
     * Produces one entry per device, in input order; tool entries whose text
     * DeviceSupport.toolSupportFromString turns into null are dropped, so a device can appear with
     * an empty map.
     */
    private List<DeviceWithToolSupportOnly> getToolPackInfo(List<IDeviceToolSupport> deviceToolSupportList)
    {
        List<DeviceWithToolSupportOnly> deviceWithToolSupportOnlyList = new ArrayList<>();
        for(IDeviceToolSupport deviceToolSupport:deviceToolSupportList)
        {
            final Map<String, String> toolSupportMap = deviceToolSupport.getToolSupport();
            Map<String, DeviceSupport.ToolSupport> fromToolToSupport = new HashMap<>();
            for(Map.Entry<String, String> toolSupportEntry:toolSupportMap.entrySet())    // each tool symbolic ID
            {
                DeviceSupport.ToolSupport toolSupport = DeviceSupport.toolSupportFromString(toolSupportEntry.getValue());
                if(toolSupport!=null){
                    fromToolToSupport.put(toolSupportEntry.getKey(),toolSupport );
                }
            }

            deviceWithToolSupportOnlyList.add(new DeviceWithToolSupportOnly(deviceToolSupport.getName(),fromToolToSupport));
        }
        return deviceWithToolSupportOnlyList;

    }
    /**
     * Finds the list of tools that support the specific device.
     *
     * @param deviceName Device name (required)
     * @return Map:key is the tool name of a compatible tool pack,
     * value is the list of its sub-tool names
     */
    public Map<String, List<String>> getCompatibleTools(String deviceName){
        // Stays empty unless an IDE pair with non-empty key and value is present.
        Map<String, List<String>> compatbileToolSupportFromIndexAndInstalled = new HashMap<>();
        if (mplabVersionInfo.isPresent()) {
            Map.Entry<String, String> versionInfo = mplabVersionInfo.get();

            if (versionInfo != null && !versionInfo.getKey().isEmpty() && !versionInfo.getValue().isEmpty()) {
                // A RuntimeException is logged as a warning, and the tools gathered before it are
                // still returned.
                try { // RuntimeException if there is some exception getting  the device support
                    List<PackContext> latestCompatibleToolPacks = packManager.getLatestCompatibleToolPacks(deviceName, versionInfo.getKey(), versionInfo.getValue());
                    if (latestCompatibleToolPacks != null && !latestCompatibleToolPacks.isEmpty()) {
                        for(PackContext toolPackContext:latestCompatibleToolPacks){
                            Optional<String> optionalToolName = getToolName(toolPackContext);
                            if(optionalToolName.isPresent()){
                                String toolName = optionalToolName.get();
                                // Tool packs without a tool name, or whose tool has no sub-tool
                                // names, are left out of the map; a repeated tool name keeps the
                                // last list put.
                                List<String> toolIDFromDeviceSupportXML = getProgrammerAndDebuggerToolNamesFor(toolName);
                                if(!toolIDFromDeviceSupportXML.isEmpty()) {
                                    compatbileToolSupportFromIndexAndInstalled.put(toolName, toolIDFromDeviceSupportXML);
                                }
                            }
                        }
                    }
                }
                catch(RuntimeException ex){
                    logger.warning(ex.getMessage());
                }
            }
        }
        return compatbileToolSupportFromIndexAndInstalled;
    }

    /**
     * Asks the manager twice for the same names, returning the empty list when the first answer is
     * empty.
     */
    private List<String> getProgrammerAndDebuggerToolNamesFor(String toolName) {
        List<String> toolNames= Collections.emptyList();
        if(!packManager.getSubToolNames(toolName).isEmpty()){
            toolNames=   packManager.getSubToolNames(toolName);
        }
        return toolNames;
    }

    /**
     * A missing release or a null or empty tool name gives an empty Optional.
     */
    private Optional<String> getToolName(PackContext packContext) {
        Optional<String> toolName = Optional.empty();
        IPackRelease packReleaseFromAllPacks = packManager.getPackReleaseFromAllPacks(packContext.getPackName(), packContext.getPackVendor(),
                packContext.getPackVersion());
        if(packReleaseFromAllPacks!=null
            && packReleaseFromAllPacks.getToolName()!=null && !packReleaseFromAllPacks.getToolName().isEmpty()){
            toolName = Optional.ofNullable(packReleaseFromAllPacks.getToolName());
        }
        return toolName;
    }

    /**
     * Component group and class used together as the filter in getListOfToolPacks.
     */
    private static final String TOOL_PACK_CGROUP_MCHP = "MPLABX";
    private static final String TOOL_PACK_CCLASS = "ToolFirmware";

    /**
     * Delegates directly to the manager; the stream and target map are passed on unchanged.
     */
    public void updateToolSupport(InputStream toolSupportFileInputStream, Map<String, String> toolCompatibilityTarget) {
        packManager.updateToolSupport(toolSupportFileInputStream,toolCompatibilityTarget);
    }


    /**
     * Delegates to the manager; getListOfToolPacks calls it with a component's csub as platformID
     * and cversion as version.
     */
    public boolean isToolSupportCompatible(String platformID, String version) {
        return packManager.isToolSupportCompatible(platformID, version);

    }

    public Set<String> getAllToolKeywords() {
        return packManager.getAllToolKeywords();
    }

    private static final String DEVICE_SUPPORT_FILE_NAME = "device_support.xml";
}
