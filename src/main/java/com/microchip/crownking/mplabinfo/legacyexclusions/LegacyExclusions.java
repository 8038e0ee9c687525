/*
 * Loads a device exclusion table from an XML document once, at construction, and answers lookups
 * from it afterwards. The constructor creates the locator and an empty map, then init opens the
 * document through DocumentIndex with that locator and collects every mp:device element under the
 * root. initExclusions then records each device's mp:name against its comma-separated
 * mp:excludedfrom values. Any missing piece or parse failure goes through throwDefaultException,
 * so construction either fills the map or throws LegacyExclusionsException. Lookups by name or by
 * DOM node only read that map.
 */
package com.microchip.crownking.mplabinfo.legacyexclusions;

import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.mplabinfo.PackageLoggingImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LegacyExclusions {    
    private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();
    private final LegacyExclusionsSupportLocator exclusionsLocator;    
    /**
     * Maps a device name to its excluded-from entries; it is filled only during construction, and
     * later reads never change it.
     */
    private final Map<String,List<String>> exclusions;
    
    public LegacyExclusions () throws LegacyExclusionsException {
        exclusionsLocator = new LegacyExclusionsSupportLocator();
        exclusions = new HashMap<>();
        // init must run after both fields are set, because it reads the locator and writes into
        // the map.
        init();        
    }    
    
    private void init() throws LegacyExclusionsException {
        Document exclusionsDocument;
        
        try {            
            exclusionsDocument = DocumentIndex.openDoc(exclusionsLocator);
            
            // throwDefaultException always throws, so this check and the ones below stop execution
            // before a null can be dereferenced.
            if (exclusionsDocument == null) 
                throwDefaultException("could not locate " + exclusionsLocator.getFileName());

            Element root = exclusionsDocument.getDocumentElement();
        
            if( root == null )
                throwDefaultException("could not get root of " + exclusionsLocator.getFileName());
        
            // getElementsByTagName matches every descendant with this tag name, not only direct
            // children of the root.
            NodeList devices = root.getElementsByTagName( "mp:device" );               
            
            initExclusions(devices);
           
        } catch (SAXException | IOException | ParserConfigurationException ex) {            
            // Parse and I/O failures are rethrown with only the message text, so the original
            // exception is not kept as the cause.
            throwDefaultException("exception " + ex.getMessage());
        }
    }
    
    private void initExclusions( NodeList devices ) throws LegacyExclusionsException {                   
        Node    dev         = null;
        NamedNodeMap devMap;

        for( int index = 0; index < devices.getLength(); ++index ){
            dev = devices.item(index);
            
            devMap = dev.getAttributes();
            
            if (devMap == null)
                throwDefaultException("mp:device element has not attributes");

            Node nodeName = devMap.getNamedItem("mp:name");
            
            if (nodeName == null) 
                throwDefaultException("mp:device element has not mp:name attribute");
            
            String devName = nodeName.getTextContent();

            if (devName.isEmpty())
               throwDefaultException("mp:device element is empty.");            
            
            Node nodeExcluded = devMap.getNamedItem("mp:excludedfrom");           
           
            if (nodeExcluded == null)
               throwDefaultException("mp:device element has no excludedfrom element");

            String devExc = nodeExcluded.getTextContent();
            // The value is split on commas without trimming, so "a,b" gives [a, b] but "a, b"
            // gives [a, " b"], and an empty value gives one empty string. Arrays.asList yields a
            // fixed-size list. A repeated device name replaces the earlier entry.
            exclusions.put(devName, Arrays.asList(devExc.split(",")));
            
            
        }                
    }    
    
    /**
     * Reads the node's mp:name attribute and delegates to getExclusions, so the node need not come
     * from the loaded document.
     */
    public List<String> getExclusionsByNode (Node node) throws LegacyExclusionsException {
        NamedNodeMap nodeMap;
        
        nodeMap = node.getAttributes();
            
        if (nodeMap == null)
            throwDefaultException("mp:device element has not attributes");

        Node nodeName = nodeMap.getNamedItem("mp:name");
            
        if (nodeName == null) 
            throwDefaultException("mp:device element has not mp:name attribute");
            
        return getExclusions (nodeName.getTextContent());
    }
     
    /**
     * A device absent from the table gets a new empty list rather than null, while a present one
     * gets the stored fixed-size list.
     */
    public List<String> getExclusions (String deviceName) {
        List<String> exclusion_list = exclusions.get(deviceName);
        
        if (exclusion_list == null)
            exclusion_list = new ArrayList<>();
        
        return exclusion_list;
    }
           
 
    /**
     * Logs the message at INFO and then throws; every caller's message gets the same init prefix.
     */
    private void throwDefaultException(String excMsg) throws LegacyExclusionsException {
        String msg = "LegacyExclusions::init, " + excMsg;
        logger.log(Level.INFO, msg);
        throw new LegacyExclusionsException(msg);
    }
    
    /**
     * Copies the device names into a new list, whose order follows HashMap iteration and is not
     * defined.
     */
    public List<String> getDevices(){
        List<String> devices = new ArrayList<>();
        
        for (Object obj : this.exclusions.keySet().toArray()) {
            devices.add(obj.toString());
        }
        
        return devices;
    }
}
