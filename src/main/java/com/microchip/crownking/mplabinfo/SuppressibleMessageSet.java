package com.microchip.crownking.mplabinfo;

import com.microchip.crownking.Anomaly;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Represent the extractedmessages.xml file.
 */
public class SuppressibleMessageSet extends DeviceDendron
{ 
    /** Index from id to the Message node. */
     private Map<String, Node> idOntoMsg = new HashMap<String, Node>();

    /** Index from id to the Message node where @memoscope is 'global' or empty. */
     private Map<String, Node> idOntoGlobalMsg = new HashMap<String, Node>();

    /** Index from id to the Message node where @memoscope='project' . */
     private Map<String, Node> idOntoProjectMsg = new HashMap<String, Node>();

    /** Index from id to the Message node where @memoscope='conf' . */
     private Map<String, Node> idOntoConfMsg = new HashMap<String, Node>();

    /** Index from display category path to list of Messages. Path is slash-separated; note the slash is both a separator and a potential element in a DisplayCategory name. */
     private Map<String, List<Node>> categoryOntoMsgs = new HashMap<String, List<Node>>();

    /**
     * Construct a SuppressibleMessageSet from the root element of the given document.
     * Throws an Anomaly if the document is null.
     */
    public SuppressibleMessageSet(Document doc) throws Anomaly, SAXException, IOException, ParserConfigurationException
    {
        if(doc == null)
            throw new Anomaly();
        this.node = doc.getDocumentElement();
        index();
    }

    public SuppressibleMessageSet(Node node)
    {
        this.node = node;
        index();
    }

    public Document getDoc() { return node.getOwnerDocument(); }

    public String getID(){return get(node, "id"); }

    public String getDisplayName(){return get(node, "name"); }

    /**
     * These getters return the live index maps, so caller changes alter the index.
     */
    public Map<String, Node> getIDOntoMessage() { return idOntoMsg; }
    public Map<String, Node> getIDOntoGlobalMessage() { return idOntoGlobalMsg; }
    public Map<String, Node> getIDOntoProjectMessage() { return idOntoProjectMsg; }
    public Map<String, Node> getIDOntoConfMessage() { return idOntoConfMsg; }
    public Map<String, List<Node>> getDisplayCategoryOntoMessage() { return categoryOntoMsgs; }

    private void index()
    {
        // Paths start with the root's own name, e.g. root "Cat" with child "Sub" gives "/Cat" and
        // "/Cat/Sub".
        decode_displayCategory(node, "/" + get(node, "name"));
    }

    private void decode_displayCategory(Node displayCategory_node, String categoryPath)
    {
        for (Node childNode: children(displayCategory_node))
        {
            // Children that are neither displayCategory nor message are skipped, along with
            // anything below them.
            if (is(childNode, "displayCategory"))
                decode_displayCategory(childNode, categoryPath + "/" + get(childNode, "name"));
            else
            if (is(childNode, "message"))
                decode_message(childNode, categoryPath);
        }
    }

    private void decode_message(Node message_node, String categoryPath)
    {
        // Index by ID.
        String id = get(message_node, "id");
        // A repeated id replaces the earlier node in the id maps, yet both stay in their category
        // lists.
        idOntoMsg.put(id, message_node);

        String memoscope = get(message_node, "memoscope");
        // An empty memoscope counts as global; any other unknown value lands only in idOntoMsg.
        if ("".equals(memoscope) || "global".equals(memoscope))
            idOntoGlobalMsg.put(id, message_node);
        else
        if ("project".equals(memoscope))
            idOntoProjectMsg.put(id, message_node);
        else
        if ("conf".equals(memoscope))
            idOntoConfMsg.put(id, message_node);

        // Index by display category.
        List<Node> nodesForCategory = categoryOntoMsgs.get(categoryPath);
        // Lists are created lazily, so categories holding no messages directly never get a key.
        if (nodesForCategory == null)
        {
            nodesForCategory = new ArrayList<Node>();
            categoryOntoMsgs.put(categoryPath, nodesForCategory);
        }
        nodesForCategory.add(message_node);
    }
}
