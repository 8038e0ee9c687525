/*
 * Replaces the device list built by the base constructor with every device of each family named by
 * the support node's children, taking device names from the DeviceSupport singleton. The base maps
 * stay filled, but isSupported and getSupport no longer consult them and answer from this list
 * alone, giving THIRD_PARTY_OK to listed devices and RED to the rest.
 */
package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.opt.OptionLanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Toolchain whose supported devices are all devices of the families listed
 * in its device support node.
 */

public class mpLanguageToolchainGenericDeviceOnly extends mpLanguageToolchainDeviceOnly implements OptionLanguage.Signature.Provider {
    /**
     * Family names and enums in the order read; only init fills them.
     */
    private final List<String> supportedFamilyNames = new ArrayList<String>();
    private final List<FamilyDefinitions.Family> supportedFamilies = new ArrayList<FamilyDefinitions.Family>();

    public mpLanguageToolchainGenericDeviceOnly(Document doc) throws Anomaly, SAXException, IOException, ParserConfigurationException, MakefileXMLException {
        super(doc);
        init();
    }

    public mpLanguageToolchainGenericDeviceOnly(org.w3c.dom.Node node) throws MakefileXMLException {
        super(node);
        init();
    }

    public mpLanguageToolchainGenericDeviceOnly(org.w3c.dom.Node node, ClassLoader classloader) throws MakefileXMLException {
        super(node, classloader);
        init();
    }

    private void init() {
        // If DeviceSupportException is thrown, families read before it keep their devices and the
        // remaining families are skipped.
        try {
            DeviceSupport deviceSupport = DeviceSupport.getInstance();
            // Clearing discards the names initEverything collected, so only family lookups fill
            // the list.
            listOfDevices.clear();

            Node devSupportNode = getDeviceSupportNode();
            if (devSupportNode != null) {
                String familyName = "";
                for(Node fam : children(devSupportNode)) {
                    // Each child's family attribute names the family, which is looked up in the
                    // DeviceSupport family map; a family named twice adds its devices twice.
                    familyName = get(fam, "family");
                    FamilyDefinitions.Family family = DeviceSupport.fromFamilyStringToFamilyEnum.get(familyName);
                    supportedFamilies.add(family);
                    supportedFamilyNames.add(familyName);
                    listOfDevices.addAll(Arrays.asList(deviceSupport.getDeviceNamesInFamily(family)));
                }
            }
        }
        catch (DeviceSupportException x) {
            // proceed with the device list as it stands.
        }
    }

    @Override
    public boolean isSupported(String device) {
        // A linear search of the family device list; records indexed by the base class do not
        // count.
        return listOfDevices.contains(device);
    }

    @Override
    public DeviceSupport.ToolSupport getSupport(String device, String version) {
        // The version is ignored; every listed device gets THIRD_PARTY_OK.
        if (listOfDevices.contains(device)) {
            return DeviceSupport.ToolSupport.THIRD_PARTY_OK;
        }
        return DeviceSupport.ToolSupport.RED;
    }

    @Override
    public List<String> getSupportedDevices() {
        return listOfDevices;
    }

}
