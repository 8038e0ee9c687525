/*
 * Maps a raw device ID to device names by matching it against entries in DEVIDs.xml.
 * getPICNamesFromRawDeviceID looks for the file as a classpath resource first, then as a file
 * relative to where the classes were loaded from. It parses the file again on each call and scans
 * every DEVIDOfPIC entry for a masked match. A missing or unparseable file yields an empty list.
 * The singleton holds no state, and the public lookups are static.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.DocumentIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//  public class DEVIDs
//
//  Singleton class that finds the names of the devices matching a raw device id
//
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

public class DEVIDs {
    private final static Logger logger = PackageLoggingImpl.getInstance().getLogger();

    private static DEVIDs devids = new DEVIDs();

    private DEVIDs() {
    }
    /**
     * Used only for its node lookup and attribute parsing helpers.
     */
    private static edcDendron edcUtil = new edcDendron();

    public static DEVIDs getInstance() {
        return devids;
    }

    private static final String devids_filename = "DEVIDs.xml";
    
    private static final String EMPTY_STRING = "";

    /**
     * Returns an open stream, or null when neither location yields one.
     */
    private static InputStream searchForDEVIDsXML() {
        InputStream s;

        // first look for the file as a classpath resource
        s = DEVIDs.class.getResourceAsStream("/content/edc/DEVIDs.xml");
        if (s != null)
            return s;

        // otherwise look relative to the location of the classes
        URL url = DEVIDs.class
                .getProtectionDomain().getCodeSource().getLocation();

        File classesFolder = new File(url.getPath());

        // Climbs four levels from the code-source location, so "/p/q/r/s/t" gives "/p" as the base
        // for the relative content path.
        File crownkingFolder = classesFolder.getParentFile().getParentFile().getParentFile().getParentFile();
        File devidsXMLFile = new File(crownkingFolder, "/content/edc/flat/crownking/content/edc/DEVIDs.xml");
        try {
            // A missing file is swallowed here and falls through to the null return.
            return new FileInputStream(devidsXMLFile.getPath());
        } catch (FileNotFoundException e) {
        }

        // did not find...
        return null;
    }

    private static Document getParsedDEVIDsDoc(InputStream devids_file) {
        try {
            return DocumentIndex.openDoc(devids_file);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            logger.severe("cannot read DEVIDs.xml: " + e);
        }

        return null;
    }

    private static List<String> findDEVIDs(Document devids_doc, long rawDevid) {
        List<String> picNames = new ArrayList<>();

        if (null == devids_doc)
            return picNames;

        Node docNode = devids_doc.getDocumentElement();
        if (null == docNode)
            return picNames;

        Node devidofpicNode = edcUtil.first(docNode, "DEVIDOfPIC");
        Node deviceidsectorNode = null;
        while (null != devidofpicNode) {
            deviceidsectorNode = edcUtil.first(devidofpicNode, "DeviceIDSector");
            if (deviceidsectorNode != null) {
                // _mask takes precedence over mask, and 0xFFFFFFFF applies when neither is set.
                // For example, raw 0x30A5 with mask 0xFFF0 gives 0x30A0, which matches a value of
                // 0x30A0.
                Long mask = edcUtil.getAsLongElse(deviceidsectorNode, "_mask", null);
                if (mask == null) {
                    mask = edcUtil.getAsLongElse(deviceidsectorNode, "mask", 0xFFFFFFFFL);
                }
                Long value = edcUtil.getAsLong(deviceidsectorNode, "value");
                // Entries whose value is zero never match, whatever the mask.
                if (value.longValue() != 0L && (rawDevid & mask.longValue()) == value.longValue())
                    picNames.add(edcUtil.get(devidofpicNode, "name"));
            }

            // Moves to the next DEVIDOfPIC sibling, so every match is collected in document order.
            devidofpicNode = edcUtil.next(devidofpicNode, "DEVIDOfPIC");
        }

        return picNames;
    }

    public static List<String> getPICNamesFromRawDeviceID(long rawDeviceID) {
        InputStream devids_file = searchForDEVIDsXML();
        if (devids_file == null) {
            logger.warning("did not find DEVIDs.xml");
            return new ArrayList<>();
        }

        Document devids_doc = null;
        devids_doc = getParsedDEVIDsDoc(devids_file);

        return findDEVIDs(devids_doc, rawDeviceID);
    }

    /**
     * Returns the first match, or an empty string when there is none.
     */
    public static String getPICNameFromRawDeviceID(long rawDeviceID) {
        List<String> picNames = getPICNamesFromRawDeviceID(rawDeviceID);
        if (picNames == null || picNames.size() == 0)
            return EMPTY_STRING;

        // return the first one in the list
        return picNames.get(0);
    }
}
