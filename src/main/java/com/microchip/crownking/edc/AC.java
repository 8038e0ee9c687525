/*
 * Loads an AC XML document, either opened by name through DocumentIndex or passed in already
 * parsed, and indexes it once in the constructor through indexEverything. The Emulation block
 * gives two target register addresses and a list of EmulationTarget entries. Programming is built
 * next, then MemTraits and a MemoryPartition over the accepted space nodes. getPIC lazily opens a
 * second document and caches the resulting PIC. It chooses that document by the
 * packslib.packsfolder system property: when the property is set, the key is "acName:picName";
 * otherwise it uses the src of the emulation target whose name equals picName, which requires
 * targets to be indexed first.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Anomaly;
import com.microchip.crownking.DocumentIndex;
import com.microchip.crownking.PackageLogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AC extends edcDendron {

    private final static Logger logger = PackageLoggingImpl.getInstance().getLogger();

    protected String acName; // eg: "PIC16F1713"
    /**
     * Set only by the two-string constructor and null otherwise; getPIC uses it in the
     * packs-folder key and to pick a target in findSrc.
     */
    protected String picName;

    /**
     * From the Emulation addr attribute; null when the attribute is absent, empty or fails to
     * parse.
     */
    protected Long targetRegisterAddr;
    /**
     * From the addr of the TargetSelectionRegister under Emulation, with the same null rules as
     * targetRegisterAddr.
     */
    protected Long targetRegisterAddr2;
    /**
     * Filled in document order by indexEverything; getTargets hands out this same list.
     */
    protected List<EmulationTarget> targets = new ArrayList<>();

    /**
     * Cache filled by the first getPIC call of either overload; later calls return it unchanged,
     * even with other pack arguments.
     */
    protected PIC pic;
    protected Programming programming;
    protected MemTraits memtraits;
    /**
     * Stays null when memtraits could not be built.
     */
    protected MemoryPartition mainPartition = null;

    /**
     * One Emulation child entry: value defaults to 0 when missing or unparseable, and src names
     * the document getPIC opens in the non-packs-folder path.
     */
    public static class EmulationTarget {
        public Long value;
        public String name;
        public String src;
        public EmulationTarget(Long value, String name, String src) {
            this.value = value; this.name = name; this.src = src;
        }
        public Long getValue() { return value; }
        public String getName() { return name; }
        public String getSrc() { return src; }
    }

    /**
     * picName stays null here, and getPIC later uses it as is.
     */
    public AC(String acName) throws Anomaly, SAXException, IOException, ParserConfigurationException {
        this(acName, null);
    }

    /**
     * For an already-parsed document: acName becomes the placeholder "???" and picName stays null.
     */
    public AC (Document doc) throws Anomaly, SAXException, IOException, ParserConfigurationException {
        // A null document fails before any field is set.
        if (null == doc) throw new Anomaly();
        node = doc.getDocumentElement();
        acName = "???";
        indexEverything();
    }

    public AC (String acName, String picName)
    throws Anomaly, SAXException, IOException, ParserConfigurationException {
        this.acName = acName;
        this.picName = picName;
        // The locator gets the AC name plus the "edc:AC" kind; a null result becomes an Anomaly.
        Document doc = DocumentIndex.openDoc(new edcDocumentLocator(acName, "edc:AC"));
        if (null == doc) throw new Anomaly();
        node = doc.getDocumentElement();
        indexEverything();
    }

    public String getAcName() { return acName; }

    public PIC getPIC() throws Anomaly, SAXException, IOException, ParserConfigurationException {
        if (pic == null) {
            // for global installation, get editions from packs folder
            String packslibPacksFolderPath = System.getProperties().getProperty("packslib.packsfolder");
            // Only a non-null, non-empty property selects the packs-folder branch.
            if (packslibPacksFolderPath != null && packslibPacksFolderPath.length() > 0) {
                // For example, acName "X" and picName "Y" give the key "X:Y".
                Document doc = DocumentIndex.openDoc(new edcDocumentLocator(String.format("%s:%s", acName, picName)));
                if (doc == null) {
                    throw new Anomaly();
                }
                pic = createPICFromDocument(doc);
            } else {
                String name = findSrc();
                if (name == null) {
                    throw new Anomaly();
                }
                // Drops an exact, case-sensitive ".PIC" suffix, so "ABC.PIC" becomes "ABC".
                if(name.endsWith(".PIC")) name = name.substring(0,name.length()-4);
                Document doc = DocumentIndex.openDoc(new edcDocumentLocator(name));
                if (doc == null) {
                    throw new Anomaly();
                }
                pic = createPICFromDocument(doc);
            }
        }
        return pic;
    }
  
    /**
     * The pack name, vendor and version reach the locator and the PIC constructor only in the
     * packs-folder branch; the fallback branch ignores them.
     */
    public PIC getPIC(String packName, String packVendor, String packVersion)
    throws Anomaly, SAXException, IOException, ParserConfigurationException {
        if (pic == null) {
            // for global installation, get editions from packs folder
            String packslibPacksFolderPath = System.getProperties().getProperty("packslib.packsfolder");
            if (packslibPacksFolderPath != null && packslibPacksFolderPath.length() > 0) {
                Document doc = DocumentIndex.openDoc(new edcDocumentLocator(String.format("%s:%s", acName, picName), packName, packVendor, packVersion));
                if (doc == null) {
                    throw new Anomaly();
                }
                pic = createPICFromDocument(doc, packName, packVendor, packVersion);
            } else {
                String name = findSrc();
                if (name == null) {
                    throw new Anomaly();
                }
                if(name.endsWith(".PIC")) name = name.substring(0,name.length()-4);
                Document doc = DocumentIndex.openDoc(new edcDocumentLocator(name));
                if (doc == null) {
                    throw new Anomaly();
                }
                pic = createPICFromDocument(doc);
            }
        }
        return pic;
    }
  
    public Long getTargetRegisterAddr() { return targetRegisterAddr; }
    public Long getTargetRegisterAddr2() { return targetRegisterAddr2; }
    public List<EmulationTarget> getTargets() { return targets; }
    public Programming getProgramming() { return programming; }
    public MemoryPartition getMainPartition() { return mainPartition; }

    /**
     * The PIC is linked back to this AC before it is returned and cached.
     */
    protected PIC createPICFromDocument(Document doc, String packName, String packVendor, String packVersion)
    throws Anomaly, SAXException, IOException, ParserConfigurationException {
        PIC pic = new PIC(doc, packName, packVendor, packVersion);
        pic.setAC(this);
        return pic;
    }
    
    protected PIC createPICFromDocument(Document doc)
    throws Anomaly, SAXException, IOException, ParserConfigurationException {
        PIC pic = new PIC(doc);
        pic.setAC(this);
        return pic;
    }

    /**
     * A linear scan where the first target whose name equals picName wins; with no match it
     * returns null, which getPIC turns into an Anomaly.
     */
    private String findSrc() {
        for (EmulationTarget target : targets) {
            if (target.name.equals(picName)) {
                return target.src;
            }
        }    
        return null;
    }
        
    /**
     * The order matters: targets must exist before findSrc can run, and the memory partition needs
     * memtraits, which is only indexed when at least one space node passed the filter.
     */
    private void indexEverything() {

        // <edc:Emulation ... addr="0x2007">
        Node AC_node = node;

        Node Emulation_node = first(AC_node, "Emulation");
        if (null != Emulation_node) {

            // Reset first, so a bad value leaves null rather than an earlier result; a
            // NumberFormatException from str2long is logged and the assignment skipped.
            targetRegisterAddr = null;
            try {
                String valueString = get(Emulation_node, "addr");
                if (null != valueString && !valueString.isEmpty()) {
                    targetRegisterAddr = str2long(valueString);
                }
            } catch (NumberFormatException x) {
                logger.severe(PackageLogging.getStackTraceAsString(x));
            }

            targetRegisterAddr2 = null;
            Node TargetSelectionRegister_node = first(Emulation_node, "TargetSelectionRegister");
            if (null != TargetSelectionRegister_node) {
                try {
                    String valueString = get(TargetSelectionRegister_node, "addr");
                    if (null != valueString && !valueString.isEmpty()) {
                        targetRegisterAddr2 = str2long(valueString);
                    }
                } catch (NumberFormatException x) {
                    logger.severe(PackageLogging.getStackTraceAsString(x));
                }
            }

            for (Node child : children(Emulation_node, "EmulationTarget")) {

                // <edc:EmulationTarget name="PIC16F18345" value="00000f40">
                Long value = null;
                // A target with a missing or bad value is still added, carrying 0.
                value = Long.valueOf(0L);
                try {
                    String valueString = get(child, "value");
                    if (null != valueString && !valueString.isEmpty()) {
                        value = str2long(valueString);
                    }
                } catch (NumberFormatException x) {
                    logger.severe(PackageLogging.getStackTraceAsString(x));
                }

                String name = get(child, "name");
                String src = get(child, "src");
                // Every EmulationTarget child is added, including ones without a name or src.
                targets.add(new EmulationTarget(value, name, src));
            }
        }

        indexProgramming();

        // there are several types of space
        // that are like a MemoryPartition
        List<Node> space_nodes = new ArrayList<>();
        // getSpaces can also return a DataFlashSpace node, but that name is not accepted here, so
        // it never reaches the partition.
        for (Node child : getSpaces()) {
            if (  is(child, "PhysicalSpace")
            ||    is(child, "ProgramSpace")
            ||    is(child, "RegardlessOfMode")
            ||    is(child, "TraditionalModeOnly")
            ||    is(child, "ExtendedModeOnly")
            ) space_nodes.add(child);
        }

        // With no space nodes, memtraits stays null and indexMemoryPartition does nothing.
        if (space_nodes.isEmpty() == false) {
            indexMemTraits();
        }

        indexMemoryPartition(space_nodes);
    }

    private void indexProgramming() {
        // <edc:Programming>
        Node Programming_node = walk(node.getOwnerDocument(), "/AC/Programming/");
        if (null != Programming_node) {
            programming = new Programming(Programming_node);
        } else {
            // A missing Programming element is only logged at info level, and programming stays
            // null.
            logger.info("Cannot find a <edc:Programming> element.");
        }
    }

    private void indexMemTraits() {
        // <edc:MemTraits ...>
        final Node MemTraits_node = walk(node.getOwnerDocument(), "/AC/ArchDef/MemTraits/");
        if (null != MemTraits_node) {
            memtraits = new MemTraits(MemTraits_node);
        } else {
            logger.severe("Cannot find an <edc:MemTraits> element.");
        }
    }

    private void indexMemoryPartition(List<Node> space_nodes) {
        if (null == memtraits) return;
        mainPartition = new MemoryPartition(space_nodes, memtraits);
    }

    /**
     * Collects at most one PhysicalSpace and one ProgramSpace, then the data mode nodes, then at
     * most one DataFlashSpace, in that fixed order.
     */
    public List<Node> getSpaces() {
        List<Node> vnode = new ArrayList<>();

        // search for an <edc:PhysicalSpace> that is a direct child of AC document node
        Node PhysicalSpace_node = walk(node.getOwnerDocument(), "/AC/PhysicalSpace/");
        if (null != PhysicalSpace_node) vnode.add(PhysicalSpace_node);

        // search for an <edc:ProgramSpace> that is a direct child of AC document node
        Node ProgramSpace_node = walk(node.getOwnerDocument(), "/AC/ProgramSpace/");
        if (null != ProgramSpace_node) vnode.add(ProgramSpace_node);

        vnode.addAll(getDataSpaces());

        Node DataFlashSpace_node = walk(node.getOwnerDocument(), "/AC/DataFlashSpace/");
        if (null != DataFlashSpace_node) vnode.add(DataFlashSpace_node);

        return vnode;
    }

    /**
     * Takes the first RegardlessOfMode, TraditionalModeOnly and ExtendedModeOnly under
     * /AC/DataSpace, in that order; it returns an empty list when there is no DataSpace.
     */
    public List<Node> getDataSpaces() {
        List<Node> vnode = new ArrayList<>();

        Node DataSpace_node = walk(node.getOwnerDocument(), "/AC/DataSpace/");
        if (null != DataSpace_node) {
            Node RegardlessOfMode_node = first(DataSpace_node, "RegardlessOfMode");
            if (null != RegardlessOfMode_node) vnode.add(RegardlessOfMode_node);
            Node TraditionalModeOnly_node = first(DataSpace_node, "TraditionalModeOnly");
            if (null != TraditionalModeOnly_node) vnode.add(TraditionalModeOnly_node);
            Node ExtendedModeOnly_node = first(DataSpace_node, "ExtendedModeOnly");
            if (null != ExtendedModeOnly_node) vnode.add(ExtendedModeOnly_node);
        }

        return vnode;
    }

}
