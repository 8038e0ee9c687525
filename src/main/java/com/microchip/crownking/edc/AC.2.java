package com.microchip.crownking.edc;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.Stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A XPath node of type AC.
 */
public class AC extends edcDendron {

    /**
     * The basename of the .AC file.
     */
    protected String acName;

    /**
     * The name of the PIC data sheet to load.  Optional.
     */
    protected String picName;

    /**
     * If the target register appears in <edc:Emulation>...</edc:Emulation>.
     */
    protected Long targetRegisterAddr;

    /**
     * If the target register appears in <edc:TargetSelectionRegister addr=""/>.
     */
    protected Long targetRegisterAddr2;

    /**
     * A list of the <edc:EmulationTarget> nodes.
     */
    protected List<EmulationTarget> targets = new ArrayList<EmulationTarget>();

    /**
     * A collection of information culled from a single <edc:PIC> .XC file.
     */
    protected PIC pic;

    /**
     * A collection of information culled from a single <edc:Programming> .XC file.
     */
    protected Programming programming;

    /**
     * A collection of information culled from a single <edc:MemTraits> .XC file.
     */
    protected MemTraits memtraits;

    /**
     * A collection of information culled from the memory spaces
     * under <edc:AC> .AC file.
     */
    protected MemoryPartition mainPartition = null;

    /**
     * Construct an .AC resource.
     *
     * @param acName basename of the .AC document to parse.  Must be on resource
     * origin.
     *
     * @throw Anomaly thrown if no file with name "acName" is present.
     *
     * @throw SAXParseException thrown if document named "acName" cannot be parsed.
     *
     * @throw IOException thrown on IO error.
     *
     * @throw ParserConfigurationException thrown on serious parse error.
     */
    public AC(String acName)
            throws Anomaly, SAXException, IOException, ParserConfigurationException {
        // With a null picName, findSrc matches no target. getPIC then throws Anomaly, or
        // NullPointerException if a target has no name.
        this(acName, null);
    }

    /**
     * Construct an .AC resource.
     *
     * @param doc AC document to parse.  A path to the resource
     * will have to be inferred.
     *
     * @throw Anomaly thrown if doc is null.
     *
     * @throw SAXParseException thrown if document named "acName" cannot be parsed.
     *
     * @throw IOException thrown on IO error.
     *
     * @throw ParserConfigurationException thrown on serious parse error.
     */
    public AC(Document doc)
            throws Anomaly, SAXException, IOException, ParserConfigurationException {
        // A null document is rejected before any field is set.
        if (doc == null) throw new Anomaly();
        this.node = doc.getDocumentElement();
        // A bare document has no basename, so getAcName() returns this placeholder. picName stays
        // null.
        this.acName = "???";
        indexEverything();
        return;
    }

    /**
     * Construct an .AC resource.
     *
     * @param acName basename of the .AC document to parse.  Must be on resource
     * origin.
     *
     * @param picName if there is an <edc:EmulationTarget> member, the
     * name matching the PIC device name.
     *
     * @throw Anomaly thrown if no file with name "acName" is present.
     *
     * @throw SAXParseException thrown if document named "acName" cannot be parsed.
     *
     * @throw IOException thrown on IO error.
     *
     * @throw ParserConfigurationException thrown on serious parse error.
     */
    public AC(String acName, String picName)
            throws Anomaly, SAXException, IOException, ParserConfigurationException {
        this.acName = acName;
        this.picName = picName;
        // A null result means the locator found no document, which is turned into an Anomaly.
        Document doc = DocumentIndex.openDoc(new edcDocumentLocator(acName, "edc:AC"));
        if (doc == null) throw new Anomaly();
        // node must be set before indexEverything(), which walks from it.
        this.node = doc.getDocumentElement();
        indexEverything();
        return;
    }


    /**
     * Get the recorded name of the .AC resource.
     * It's not the same as the data sheet document actually loaded (if loaded) since
     * .AC documents cover more than one data sheet.
     *
     * @return the resource basename.
     */
    public String getAcName() {
        return acName;
    }

    /**
     * Get the <edc:PIC> resource associated with the .AC document.
     * This resource is loaded dynamically upon the first call.
     *
     * @return a <edc:PIC> object.
     *
     * @throw Anomaly thrown if no PIC document could be found that
     * matched the PIC name.
     *
     * @throw SAXParseException thrown if PIC document cannot be parsed.
     *
     * @throw IOException thrown on IO error.
     *
     * @throw ParserConfigurationException thrown on serious parse error.
     */
    public PIC getPIC()
            throws Anomaly, SAXException, IOException, ParserConfigurationException {
        // The PIC is loaded once and cached. If loading throws, pic stays null and the next call
        // tries again.
        if (pic == null) {
            String name = findSrc();
            if (name == null) throw new Anomaly();
            // A trailing ".PIC" is removed, so "abc.PIC" becomes "abc".
            if (name.endsWith(".PIC")) name = name.substring(0, name.length() - 4);
            // This goes straight to System.out, regardless of Stream verbosity.
            System.out.println("*** " + name);
            Document doc = DocumentIndex.openDoc(new edcDocumentLocator(name));
            if (doc == null) throw new Anomaly();
            // pic is assigned only after the possibly overridden factory method succeeds.
            pic = createPICFromDocument(doc);
        }
        return pic;
    }

    /**
     * Return the address of the target selection register given on
     * <edc:Emulation>...</edc:Emulation>.
     *
     * @return the address of the register or null.
     */
    public Long getTargetRegisterAddr() {
        return targetRegisterAddr;
    }

    /**
     * Return the address of the target selection register given by an
     * <edc:TargetSelectionRegister> inside <edc:Emulation>...</edc:Emulation>.
     *
     * @return the address of the register or null.
     */
    public Long getTargetRegisterAddr2() {
        return targetRegisterAddr2;
    }


    /**
     * @return a list of <edc:EmulationTarget> nodes wrapped as EmulationTarget
     * objects.
     */
    public List<EmulationTarget> getTargets() {
        // The live list is returned, so changes made by callers change this object.
        return targets;
    }

    /**
     * @return the PIC's <edc:Programming> node or null.
     */
    public Programming getProgramming() {
        return programming;
    }

    /**
     * @return the memory partition representing the <edc:PhysicalSpace> and related
     * <edc:DataSpace> nodes.
     */
    public MemoryPartition getMainPartition() {
        return mainPartition;
    }

    /**
     * Create a PIC object for use as the PIC object associated with this
     * AC object.  This method may be overridden to provide a more specific
     * kind of PIC object.  This method may not return null or throw an
     * exception if successive calls are expected to be successful.
     *
     * @param doc the <edc:PIC> document.
     *
     * @return a PIC object.
     */
    protected PIC createPICFromDocument(Document doc)
        throws Anomaly, SAXException, IOException, ParserConfigurationException {
        PIC pic = new PIC(doc);
        // The PIC is linked back to this AC before it is handed out.
        pic.setAC(this);
        return pic;
    }

    private String findSrc() {
        // The first target with an exactly equal name wins. A target with a null name throws
        // NullPointerException.
        for (EmulationTarget target : targets) {
            if (target.name.equals(picName))
                return target.src;
        }
        return null;
    }


    /**
     * value is 0 when the attribute is missing, empty or unparsable.
     */
    public static class EmulationTarget {

        public EmulationTarget(Long value, String name, String src) {
            this.value = value;
            this.name = name;
            this.src = src;
        }

        public Long getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public String getSrc() {
            return src;
        }

        public Long value;
        public String name;
        public String src;
    }


    private void indexEverything() {
        //edc:Emulation
        Node AC_node = node;
        // Without an Emulation element, both register addresses stay null and targets stays empty.
        Node Emulation_node = first(AC_node, "Emulation");
        if (Emulation_node != null) {
            // A parse failure is printed to System.err and the field stays null, so a bad address
            // does not stop indexing. An empty attribute counts as absent.
            this.targetRegisterAddr = null;
            try {
                String valueString = get(Emulation_node, "addr");
                if (valueString != null && !valueString.isEmpty()) this.targetRegisterAddr = str2long(valueString);
            } catch (NumberFormatException x) {
                x.printStackTrace(System.err);
            }
            this.targetRegisterAddr2 = null;
            Node TargetSelectionRegister_node = first(Emulation_node, "TargetSelectionRegister");
            if (TargetSelectionRegister_node != null) {
                try {
                    String valueString = get(TargetSelectionRegister_node, "addr");
                    if (valueString != null && !valueString.isEmpty()) this.targetRegisterAddr2 = str2long(valueString);
                } catch (NumberFormatException x) {
                    x.printStackTrace(System.err);
                }
            }
            for (Node EmulationTarget_node : children(Emulation_node, "EmulationTarget")) {
                Long value = null;
                // Unlike the register addresses, a missing or bad value gives 0 rather than null.
                value = new Long(0L);
                try {
                    String valueString = get(EmulationTarget_node, "value");
                    if (valueString != null && !valueString.isEmpty()) value = str2long(valueString);
                } catch (NumberFormatException x) {
                    x.printStackTrace(System.err);
                }
                String name = get(EmulationTarget_node, "name");
                String src = get(EmulationTarget_node, "src");
                targets.add(new EmulationTarget(value, name, src));
            }
        }

        // Index <edc:Programming> nodes
        indexProgramming();

        // Accumulate SFR nodes. They might come from <edc:PhysicalSpace>, <edc:ProgramSpace>,
        // and/or <edc:*DataSpace>.
        List<Node> space_nodes = new ArrayList<Node>();
        // Only these five kinds are kept. DataFlashSpace nodes returned by getSpaces() are left
        // out.
        for (Node node : getSpaces()) {
            if (   is(node, "PhysicalSpace")
                || is(node, "ProgramSpace")
                || is(node, "RegardlessOfMode")
                || is(node, "TraditionalModeOnly")
                ||  is(node, "ExtendedModeOnly"))
                space_nodes.add(node);
        }
        // Index <edc:MemTraits> if any space nodes were found
        if (!space_nodes.isEmpty()) {
            // MemTraits is read only when there are space nodes. Without it memtraits stays null,
            // and so does mainPartition.
            indexMemTraits();
        }

        // Index the main memory nodes.
        indexMemoryPartition(space_nodes);
    }

    private void indexProgramming() {
        Node Programming_node = walk(node.getOwnerDocument(), "/AC/Programming/");
        if (Programming_node != null) {
            programming = new Programming(Programming_node);
        } else {
            // A missing Programming element is reported at level 0, and programming stays null.
            Stream.println(0, "Cannot find a <edc:Programming> element.");
        }
    }

    private void indexMemTraits() {
        Node MemTraits_node = walk(node.getOwnerDocument(), "/AC/ArchDef/MemTraits/");
        if (MemTraits_node != null) {
            memtraits = new MemTraits(MemTraits_node);
        } else {
            // Level -2 prints even at "very-quiet" verbosity.
            Stream.println(-2, "Cannot find an <edc:MemTraits> element.");
        }
    }

    private void indexMemoryPartition(List<Node> space_nodes) {
        // mainPartition stays null whenever no MemTraits was indexed.
        if (this.memtraits == null) return;
        mainPartition = new MemoryPartition(space_nodes, this.memtraits);
    }

    /**
     * The order is physical, program, the data-space children, then data flash. Missing spaces are
     * simply skipped.
     */
    public List<Node> getSpaces() {
        List<Node> vnode = new ArrayList<Node>();
        Node PhysicalSpace_node = walk(node.getOwnerDocument(), "/AC/PhysicalSpace/");
        if (PhysicalSpace_node != null) vnode.add(PhysicalSpace_node);
        Node ProgramSpace_node = walk(node.getOwnerDocument(), "/AC/ProgramSpace/");
        if (ProgramSpace_node != null) vnode.add(ProgramSpace_node);
        vnode.addAll(getDataSpaces());
        Node DataFlashSpace_node = walk(node.getOwnerDocument(), "/AC/DataFlashSpace/");
        if (DataFlashSpace_node != null) vnode.add(DataFlashSpace_node);
        return vnode;
    }
    public List<Node> getDataSpaces() {
        List<Node> nodes = new ArrayList<Node>();
        Node DataSpace_node = walk(node.getOwnerDocument(), "/AC/DataSpace/");
        // Without a DataSpace element, the list is empty.
        if (DataSpace_node != null) {
            // The mode nodes are added in a fixed order: RegardlessOfMode, TraditionalModeOnly,
            // ExtendedModeOnly.
            Node RegardlessOfMode_node = first(DataSpace_node, "RegardlessOfMode");
            if (RegardlessOfMode_node != null) nodes.add(RegardlessOfMode_node);
            Node TraditionalModeOnly_node = first(DataSpace_node, "TraditionalModeOnly");
            if (TraditionalModeOnly_node != null) nodes.add(TraditionalModeOnly_node);
            Node ExtendedModeOnly_node = first(DataSpace_node, "ExtendedModeOnly");
            if (ExtendedModeOnly_node != null) nodes.add(ExtendedModeOnly_node);
        }
        return nodes;
    }
}
