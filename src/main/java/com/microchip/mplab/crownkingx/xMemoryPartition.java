/*
 * Splits a device's memory regions into instruction and file (data) sets and answers range and DCR
 * queries over them. indexEverything, after the superclass indexing, climbs from the first space
 * node to the PIC element to note whether arch is 32xxxx, sorts each indexed region by element
 * name into the two sets, and widens the file range to the X memory end or the data space end
 * address. The DCR overrides rebuild the DCR set without regions holding an FBOOT definition when
 * the program space has no ProgramSubspace, and otherwise defer to the superclass.
 */
package com.microchip.mplab.crownkingx;

import com.microchip.crownking.Pair;
import com.microchip.crownking.edc.MemTraits;
import com.microchip.crownking.edc.MemoryPartition;
import com.microchip.crownking.edc.edcDendron;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Partitions device memory into instruction (code) and file (data) regions.
 */
public class xMemoryPartition extends MemoryPartition {
    /**
     * On 32xxxx the inherited code range is returned instead of the range built from the seven
     * instruction sector kinds.
     */
    public Pair<Long, Long> getInstRange() {
        if (isPIC32)
            return getCodeRange();
        return instMemory.getRange();
    }

    public Pair<Long, Long> getFileRange() {
        return fileMemory.getRange();
    }

    @Override
    public boolean hasDCR() {
        // The first DCR region's parent is taken as the program space to rescan, and the filtered
        // set is rebuilt on every call rather than cached. With no DCR regions, or when a
        // ProgramSubspace exists, the superclass answer is used.
        if (dcrMemory.getRegions().size() > 0) {
            Node region_node = dcrMemory.getRegions().get(0);
            if (!_hasMultiplePartitions(region_node)) {
                Node ProgramSpace_node = region_node.getParentNode();
                return _dcrMemorySansFBOOT(ProgramSpace_node).has();
            }
        }
        return super.hasDCR();
    }

    @Override
    public Pair<Long, Long> getDCRRange() {
        // Same selection as hasDCR, returning the range of the FBOOT-free set.
        if (dcrMemory.getRegions().size() > 0) {
            Node region_node = dcrMemory.getRegions().get(0);
            if (!_hasMultiplePartitions(region_node)) {
                Node ProgramSpace_node = region_node.getParentNode();
                return _dcrMemorySansFBOOT(ProgramSpace_node).getRange();
            }
        }
        return super.getDCRRange();
    }

    @Override
    public List<Node> getDCRRegions() {
        if (dcrMemory.getRegions().size() > 0) {
            Node region_node = dcrMemory.getRegions().get(0);
            if (!_hasMultiplePartitions(region_node)) {
                Node ProgramSpace_node = region_node.getParentNode();
                return _dcrMemorySansFBOOT(ProgramSpace_node).getRegions();
            }
        }
        return super.getDCRRegions();
    }

    /**
     * The node is only used to reach its document; the result is true only when the root element's
     * first ProgramSpace has a ProgramSubspace child. Any missing link, including a node with no
     * owner document, counts as no partitions.
     */
    private boolean _hasMultiplePartitions(Node node) {
        Document doc = node.getOwnerDocument();
        if (doc == null) {
            return false;
        }
        Node PIC_node = doc.getDocumentElement();
        if (PIC_node == null) {
            return false;
        }
        Node ProgramSpace_node = first(PIC_node, "ProgramSpace");
        if (ProgramSpace_node == null) {
            return false;
        }
        Node ProgramSubspace_node = first(ProgramSpace_node, "ProgramSubspace");
        if (ProgramSubspace_node == null) {
            return false;
        }
        return true;
    }

    private boolean _hasFBOOT(Node region_node) {
        // cname is matched exactly and case-sensitively; a single FBOOT definition drops the whole
        // region.
        for (Node DCRDef_node : children(region_node, "DCRDef")) {
            if ("FBOOT".equals(get(DCRDef_node, "cname")))
                return true;
        }
        return false;
    }

    private MemoryType _dcrMemorySansFBOOT(Node ProgramSpace_node) {
        MemoryType dcrMemorySansFBOOT = new MemoryType();
        // Only region children that pass isDCRSector and carry no FBOOT are merged; if none
        // qualify, the returned set holds no regions.
        for (Node region_node : children(ProgramSpace_node, new edcDendron.IsRegion())) {
            if (isDCRSector(region_node)) {
                if (!_hasFBOOT(region_node)) {
                    dcrMemorySansFBOOT.update(region_node);
                }
            }
        }
        return dcrMemorySansFBOOT;
    }

    public List<Node> getInstRegions() {
        return instMemory.getRegions();
    }

    public List<Node> getFileRegions() {
        return fileMemory.getRegions();
    }

    public xMemoryPartition(List<Node> space_nodes, MemTraits memoryTraits) {
        super(space_nodes, memoryTraits);
    }

    public xMemoryPartition(Node subspace_node, MemTraits memoryTraits) {
        super(subspace_node, memoryTraits);
    }

    /**
     * These have no initializers; Java runs field initializers after the superclass constructor
     * returns, so adding one would reset any value indexEverything set if it runs during
     * super(...).
     */
    private boolean isPIC32;
    private MemoryType instMemory, fileMemory;

    @Override
    protected void indexEverything(List<Node> space_nodes, MemTraits memoryTraits) {
        super.indexEverything(space_nodes, memoryTraits);
        instMemory = new MemoryType();
        fileMemory = new MemoryType();

        if (space_nodes.size() > 0) {
            Node PIC_node = space_nodes.get(0);
            // Climbs from the first space node's parent to the nearest PIC ancestor, stopping at
            // the root; the space node itself is not tested. With no PIC ancestor, isPIC32 keeps
            // its previous value.
            while (PIC_node.getParentNode() != null) {
                PIC_node  = PIC_node.getParentNode();
                if (is(PIC_node, "PIC")) {
                    break;
                }
            }
            if (is(PIC_node, "PIC"))
                isPIC32 = "32xxxx".equals(get(PIC_node,"arch"));
        }

        // Regions are sorted by element name only; kinds in neither list, such as DCR sectors,
        // join neither set.
        for (Node region_node : getIDOntoRegion().values()) {
            if (is(region_node, "CodeSector")
                || is(region_node, "AuxCodeSector")
                || is(region_node, "ResetSector")
                || is(region_node, "AuxResetSector")
                || is(region_node, "VectorSector")
                || is(region_node, "AltVectorSector")
                || is(region_node, "AuxVectorSector"))
            {
                instMemory.update(region_node);
            }
            else if (is(region_node, "SFRDataSector")
                || is(region_node, "GPRDataSector")
                || is(region_node, "DPRDataSector"))
            {
                fileMemory.update(region_node);
            }
        }
        
        // If there is X memory, extend the file range to cover it; otherwise
        // extend it to the data space's end address when one is given.
        if (fileMemory.has()) {
            if (hasXMemory()) {
                Pair<Long, Long> fileRange = fileMemory.getRange();
                // Example: a file range 0x0–0x7FF with X memory ending at 0xFFF becomes 0x0–0xFFF;
                // Math.max keeps the old end when it is already higher.
                fileMemory.setRange(
                    fileRange.first,
                    Math.max(
                        fileRange.second,
                        getXMemoryRange().second
                    )
                );
            } else if (DataSpace_node != null && has(DataSpace_node, "endaddr")) {
                Pair<Long, Long> fileRange = fileMemory.getRange();
                // Unlike the X memory case, endaddr replaces the end outright, even when it is
                // lower than the end built from the data sectors.
                fileMemory.setRange(
                    fileRange.first,
                    getAsLong(DataSpace_node, "endaddr")
                );
            }
        }
    }
}
