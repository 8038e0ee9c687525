/*
 * Builds a searchable index of one device memory partition from XML description nodes. Each
 * constructor calls indexEverything once, which walks every region element under the given space
 * nodes and files it into a MemoryType bucket by element kind. It also derives X/Y data ranges,
 * bank usage, the sectors that make up the linear sector, and the gaps between data sectors. The
 * steps share this instance's fields and rely on their order, because later steps read buckets,
 * bank maps and shadow references that earlier steps filled. The getters then expose the results,
 * mostly as live internal lists and maps; initRegisterMap is a separate, later call.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Helper calls such as has, get, getAsLong, getAsLongElse, first, children and is are not defined
 * here and come through edcDendron.
 */
public class MemoryPartition extends edcDendron {

    public
    String getID() {
        return id;
    }

    public
    String getMode() {
        return mode;
    }

    public
    Long getBeginAddress() {
        return beginaddr;
    }

    public
    Long getEndAddress() {
        return endaddr;
    }

    /**
     * The range always begins at 0. The end comes from the DataSpace endaddr attribute, or else
     * from the highest endaddr among regions outside ProgramSpace; for example, data regions
     * ending at 0x800 and 0x1000 give (0, 0x1000), and with no such regions the end is 0.
     */
    public
    Pair<Long, Long> getDataSpaceRange() {
        if (has(DataSpace_node, "endaddr"))
            return new Pair(0L, getAsLong(DataSpace_node, "endaddr"));
        else
            return new Pair(0L, highestDataEndAddr);
    }

    public
    boolean hasDataFlashSpace() {
        return DataFlashSpace_node != null;
    }

    /**
     * Returns null both when there is no DataFlashSpace element and when that element lacks
     * endaddr, so a caller cannot tell these two cases apart.
     */
    public
    Pair<Long, Long> getDataFlashSpaceRange() {
        if (DataFlashSpace_node != null) {
            if (has(DataFlashSpace_node, "endaddr"))
                return new Pair(0L, getAsLong(DataFlashSpace_node, "endaddr"));
            else
                return null;
        } else
            return null;
    }

    /**
     * Has three outcomes: null when there is no DataFlashSpace element, 0 when the element has no
     * magicoffset attribute, and otherwise the attribute value.
     */
    public
    Long getDataFlashSpaceMagicOffset() {
        if (DataFlashSpace_node != null) {
            if (has(DataFlashSpace_node, "magicoffset"))
                return getAsLong(DataFlashSpace_node, "magicoffset");
            else
                return 0L;
        }
        return null;
    }

    /**
     * Returns the live map, so caller changes alter this partition's index; it maps each regionid
     * to its node in first-seen order.
     */
    public
    Map<String, Node> getIDOntoRegion() {
        return idOntoRegion;
    }

    /**
     * Keys are the regions' bank attribute values and each list keeps document order; it stays
     * empty when the traits report a bank count of -1.
     */
    public
    Map<Long, List<Node>> getBankOntoRegions() {
        return bankOntoRegions;
    }

    public
    List<Node> getNMMRPlaces() {
        return nmmrPlaces;
    }

    /**
     * Each has* check reports whether at least one matching region was indexed; for X, Y and GPR
     * it also becomes true when indexXYMemory set a range from DataSpace attributes.
     */
    public
    boolean hasCode() {
        return codeMemory.has();
    }

    public
    boolean hasExternalCode() {
        return extCodeMemory.has();
    }

    public
    boolean hasAuxCode() {
        return auxCodeMemory.has();
    }

    public
    boolean hasSFR() {
        return sfrMemory.has();
    }

    public
    boolean hasGPR() {
        return gprMemory.has();
    }

    public
    boolean hasDPR() {
        return dprMemory.has();
    }

    public
    boolean hasEDSWindow() {
        return edsWindowMemory.has();
    }

    public
    boolean hasLinear() {
        return linearMemory.has();
    }

    public
    boolean hasDCR() {
        return dcrMemory.has();
    }

    public
    boolean hasEEData() {
        return eeDataMemory.has();
    }

    public
    boolean hasFlashData() {
        return flashDataMemory.has();
    }

    public
    boolean hasUserID() {
        return useridMemory.has();
    }

    public
    boolean hasUserOTP() {
        return userotpMemory.has();
    }

    public
    boolean hasDeviceID() {
        return devidMemory.has();
    }

    public
    boolean hasRevisionID() {
        return revidMemory.has();
    }

    public
    boolean hasUniqueID() {
        return uniqueidMemory.has();
    }

    public
    boolean hasBKBUGVector() {
        return bkbugMemory.has();
    }

    public
    boolean hasEmulationRegs() {
        return emuMemory.has();
    }

    public
    boolean hasWORM() {
        return configWORM.has();
    }

    public
    boolean hasBootRAM() {
        return bootRAM.has();
    }

    public
    boolean hasBootConfig() {
        return bootConfigMemory.has();
    }

    /**
     * Set only by NMMRPlace regions, which indexRegionExtras handles rather than
     * indexRegionBasics.
     */
    public
    boolean hasNMMR() {
        return hasNMMR;
    }

    public
    boolean hasTestMemory() {
        return testMemory.has();
    }

    public
    boolean hasCalibrationMemory() {
        return calDataMemory.has();
    }

    public
    boolean hasXMemory() {
        return xMemory.has();
    }

    public
    boolean hasYMemory() {
        return yMemory.has();
    }

    public
    boolean hasEBIMemory() {
        return ebiMemory.has();
    }

    public
    boolean hasSQIMemory() {
        return sqiMemory.has();
    }

    public
    boolean hasDDRMemory() {
        return ddrMemory.has();
    }

    public
    boolean hasSPIFlashMemory() {
        return spiFlashMemory.has();
    }

    /**
     * Comes from the DataSpace xbeginaddr/xendaddr attributes; when they are absent the bucket is
     * untouched and this is (0, 0).
     */
    public
    Pair<Long, Long> getXMemoryRange() {
        return xMemory.getRange();
    }

    public
    Pair<Long, Long> getYMemoryRange() {
        return yMemory.getRange();
    }

    /**
     * Gives the bounding span from the lowest beginaddr to the highest endaddr over all code
     * sectors, so holes between sectors fall inside the range; it is (0, 0) when there are none.
     */
    public
    Pair<Long, Long> getCodeRange() {
        return codeMemory.getRange();
    }

    public
    Pair<Long, Long> getExternalCodeRange() {
        return extCodeMemory.getRange();
    }

    public
    Pair<Long, Long> getAuxCodeRange() {
        return auxCodeMemory.getRange();
    }

    public
    Pair<Long, Long> getSFRRange() {
        return sfrMemory.getRange();
    }

    /**
     * Starts as the X range and is then widened by every GPRDataSector, so it can extend beyond X.
     */
    public
    Pair<Long, Long> getGPRRange() {
        return gprMemory.getRange();
    }

    public
    Pair<Long, Long> getDPRRange() {
        return dprMemory.getRange();
    }

    public
    Pair<Long, Long> getDCRRange() {
        return dcrMemory.getRange();
    }

    public
    Pair<Long, Long> getEEDataRange() {
        return eeDataMemory.getRange();
    }

    /**
     * The EE data range shifted down by the traits' magic offset; it stays (0, 0) when no
     * EEDataSector exists.
     */
    public
    Pair<Long, Long> getMagicEEDataRange() {
        return eeDataMemoryMagicRange;
    }

    public
    Pair<Long, Long> getFlashDataRange() {
        return flashDataMemory.getRange();
    }

    public
    Pair<Long, Long> getUserIDRange() {
        return useridMemory.getRange();
    }

    public
    Pair<Long, Long> getUserOTPRange() {
        return userotpMemory.getRange();
    }

    public
    Pair<Long, Long> getDeviceIDRange() {
        return devidMemory.getRange();
    }

    /**
     * Covers RevisionIDSector regions and also any DeviceIDSector that carries a mask attribute.
     */
    public
    Pair<Long, Long> getRevisionIDRange() {
        return revidMemory.getRange();
    }

    public
    Pair<Long, Long> getUniqueIDRange() {
        return uniqueidMemory.getRange();
    }

    public
    Pair<Long, Long> getBKBUGVectorRange() {
        return bkbugMemory.getRange();
    }

    public
    Pair<Long, Long> getEmulationRegsRange() {
        return emuMemory.getRange();
    }

    public
    Pair<Long, Long> getBootRAMRange() {
        return bootRAM.getRange();
    }

    public
    Pair<Long, Long> getWORMConfigRange() {
        return configWORM.getRange();
    }

    public
    Pair<Long, Long> getBootConfigRange() {
        return bootConfigMemory.getRange();
    }

    public
    Pair<Long, Long> getTestRange() {
        return testMemory.getRange();
    }

    public
    Pair<Long, Long> getCalibrationRange() {
        return calDataMemory.getRange();
    }

    public
    Pair<Long, Long> getEDSWindowRange() {
        return edsWindowMemory.getRange();
    }

    public
    Pair<Long, Long> getLinearRange() {
        return linearMemory.getRange();
    }

    public
    Pair<Long, Long> getEBIRange() {
        return ebiMemory.getRange();
    }

    public
    Pair<Long, Long> getSQIRange() {
        return sqiMemory.getRange();
    }

    public
    Pair<Long, Long> getDDRRange() {
        return ddrMemory.getRange();
    }

    public
    Pair<Long, Long> getSPIFlashRange() {
        return spiFlashMemory.getRange();
    }

    /**
     * Region getters return the bucket's live list in document order; ranges set only through
     * setRange add no nodes here.
     */
    public
    List<Node> getCodeRegions() {
        return codeMemory.getRegions();
    }

    public
    List<Node> getSFRRegions() {
        return sfrMemory.getRegions();
    }

    public
    List<Node> getGPRRegions() {
        return gprMemory.getRegions();
    }

    public
    List<Node> getDPRRegions() {
        return dprMemory.getRegions();
    }

    public
    List<Node> getBootConfigRegions() {
        return bootConfigMemory.getRegions();
    }

    public
    List<Node> getDCRRegions() {
        return dcrMemory.getRegions();
    }

    public
    List<Node> getEBIRegions() {
        return ebiMemory.getRegions();
    }

    public
    List<Node> getSQIRegions() {
        return sqiMemory.getRegions();
    }

    public
    List<Node> getDDRRegions() {
        return ddrMemory.getRegions();
    }

    public
    List<Node> getSPIFlashRegions() {
        return spiFlashMemory.getRegions();
    }

    public
    Map<Long, String> getRevisionIDOntoNames() {
        return revisionIDOntoNames;
    }

    /**
     * Holds the traits' code word value unless a DeviceIDSector supplies a mask.
     */
    public
    long getDeviceIDMask() {
        return deviceIDMask;
    }

    /**
     * Follows the device ID mask by default, but a useinchecksum attribute on the DeviceIDSector
     * takes precedence.
     */
    public
    long getDeviceIDChecksumMask() {
        return deviceIDChecksumMask;
    }

    /**
     * Taken from the DeviceIDSector value attribute, or 0 when that attribute or the sector is
     * absent.
     */
    public
    long getDeviceIDValue() {
        return deviceIDValue;
    }

    /**
     * GPR and DPR sectors that form the linear sector, sorted by beginaddr; empty when there is no
     * LinearSector.
     */
    public
    List<Node> getLinearizedRegions() {
        return linearizedSectors;
    }

    /**
     * Holds the data-space gaps found during construction plus, after initRegisterMap, the
     * register map's unused ranges.
     */
    public
    List<Pair<Long, Long>> getUnusedRanges() {
        return unusedRanges;
    }

    /**
     * Each entry is a 256-address bank with no region, as (start, start + 256).
     */
    public
    List<Pair<Long, Long>> getUnusedBanks() {
        return unusedBanks;
    }

    /**
     * Stays null until initRegisterMap has run.
     */
    public
    RegisterMap getRegisterMap() {
        return registerMap;
    }

    /**
     * Everything is indexed here, so all getters except getRegisterMap are ready once construction
     * returns.
     */
    public MemoryPartition(List<Node> space_nodes, MemTraits memoryTraits) {
        indexEverything(space_nodes, memoryTraits);
    }

    public MemoryPartition(Node subspace_node, MemTraits memoryTraits) {
        // this function seems redundant, but the parameter type is different
        List<Node> space_nodes = new ArrayList<Node>();
        space_nodes.add(subspace_node);
        // A ProgramSubspace node passed alone this way is the only case that fills id, mode and
        // the begin/end addresses.
        indexEverything(space_nodes, memoryTraits);
    }

    /**
     * Must follow construction because RegisterMap receives this fully indexed partition; each
     * call builds a fresh map and appends its unused ranges again to the same list.
     */
    public void initRegisterMap(MemTraits memoryTraits) {
        registerMap = new RegisterMap(this, memoryTraits);
        unusedRanges.addAll(registerMap.getUnusedRanges());
    }

    private String id = null;
    private String mode = null;
    /**
     * Stays null unless a single ProgramSubspace node was given; in that case a missing attribute
     * becomes 0.
     */
    private Long beginaddr = null;
    private Long endaddr = null;
    /**
     * Found by searching the whole owner document, so every partition built from the same document
     * shares the same DataSpace.
     */
    protected Node DataSpace_node = null;
    /**
     * Running maximum of endaddr over regions outside ProgramSpace; it is the fallback end for
     * getDataSpaceRange.
     */
    private long highestDataEndAddr = 0;
    private Node DataFlashSpace_node = null;
    private Map<String, Node> idOntoRegion = new LinkedHashMap<String, Node>();
    private Map<Long, List<Node>> bankOntoRegions = new LinkedHashMap<Long, List<Node>>();
    private List<Node> nmmrPlaces = new ArrayList<Node>();
    /**
     * Each MemoryType collects one kind of sector and tracks the bounding range of everything
     * added to it.
     */
    private MemoryType xMemory = new MemoryType();
    private MemoryType yMemory = new MemoryType();
    private MemoryType codeMemory = new MemoryType();
    private MemoryType extCodeMemory = new MemoryType();
    private MemoryType auxCodeMemory = new MemoryType();
    private MemoryType sfrMemory = new MemoryType();
    private MemoryType gprMemory = new MemoryType();
    private MemoryType dprMemory = new MemoryType();
    private MemoryType linearMemory = new MemoryType();
    private MemoryType edsWindowMemory = new MemoryType();
    protected MemoryType dcrMemory = new MemoryType();
    private MemoryType eeDataMemory = new MemoryType();
    private MemoryType flashDataMemory = new MemoryType();
    private MemoryType useridMemory = new MemoryType();
    private MemoryType userotpMemory = new MemoryType();
    private MemoryType devidMemory = new MemoryType();
    private MemoryType bkbugMemory = new MemoryType();
    private MemoryType emuMemory = new MemoryType();
    private MemoryType configWORM = new MemoryType();
    private MemoryType bootRAM = new MemoryType();
    private MemoryType bootConfigMemory = new MemoryType();
    private MemoryType testMemory = new MemoryType();
    private MemoryType calDataMemory = new MemoryType();
    private MemoryType ebiMemory = new MemoryType();
    private MemoryType sqiMemory = new MemoryType();
    private MemoryType ddrMemory = new MemoryType();
    private MemoryType spiFlashMemory = new MemoryType();
    private boolean hasNMMR = false;
    /**
     * Default for devices without EE data, recomputed every time an EEDataSector is met.
     */
    private Pair<Long, Long> eeDataMemoryMagicRange = new Pair<Long, Long>(0L, 0L);
    private MemoryType revidMemory = new MemoryType();
    private Map<Long, String> revisionIDOntoNames = new LinkedHashMap<Long, String>();
    /**
     * Overwritten with the traits' code word value at the start of indexEverything, before any
     * DeviceIDSector is read.
     */
    private long deviceIDMask = 0xffffffffL;
    private long deviceIDChecksumMask = 0xffffffffL;
    private long deviceIDValue = 0x0;
    private MemoryType uniqueidMemory = new MemoryType();
    /**
     * Holds the last LinearSector seen; indexLinearMemory reads its size.
     */
    private Node LinearSector_node = null;
    private List<Node> linearizedSectors = new ArrayList<Node>();
    /**
     * Region ids that other GPR/DPR sectors name through shadowidref; those targets are kept out
     * of the linearized list.
     */
    private List<String> shadowidrefs = new ArrayList<String>();
    private List<Pair<Long, Long>> unusedBanks = new ArrayList<Pair<Long, Long>>();
    /**
     * Filled by the data-space gap search and extended by initRegisterMap.
     */
    private List<Pair<Long, Long>> unusedRanges = new ArrayList<Pair<Long, Long>>();
    private RegisterMap registerMap = null;

    /* -------------------------------------------------------------------------------------- */
    /* ------------------- extracting information about this memory partition ------------- */
    /* -------------------------------------------------------------------------------------- */

    protected
    void indexEverything(List<Node> space_nodes, MemTraits memoryTraits) {
        // Set from the traits first so that a DeviceIDSector mask, read later, can override both
        // values.
        deviceIDMask = memoryTraits.getCodeWordImpl();
        deviceIDChecksumMask = memoryTraits.getCodeWordImpl();
        indexSubspaceProperties(space_nodes);
        // Must run before indexXYMemory and the gap search, which both read DataSpace_node.
        indexDataSpace(space_nodes);
        indexDataFlashSpace(space_nodes);
        // Must precede indexMemorySpaces: setRange marks GPR as present, so later GPRDataSector
        // updates widen the X-based range instead of replacing it.
        indexXYMemory(space_nodes);
        indexMemorySpaces(space_nodes, memoryTraits);
        // Needs bankOntoRegions, which indexMemorySpaces fills.
        indexUnusedBanks(memoryTraits);
        // Needs the GPR/DPR buckets, shadowidrefs and LinearSector_node gathered while the regions
        // were walked.
        indexLinearMemory();
        // Runs last because the gap search treats the unused banks as occupied ranges.
        indexUnusedRanges1();
    }

    private
    void indexSubspaceProperties(List<Node> space_nodes) {
        // With several space nodes, or with a single node of another kind, the subspace fields
        // stay null.
        if (space_nodes.size() == 1) {
            Node subspace_node = space_nodes.get(0);
            if (is(subspace_node, "ProgramSubspace")) {
                id = get(subspace_node, "id");
                mode = get(subspace_node, "partitionmode");
                beginaddr = getAsLongElse(subspace_node, "beginaddr", 0L);
                endaddr = getAsLongElse(subspace_node, "endaddr", 0L);
            }
        }
    }

    private
    void indexDataSpace(List<Node> space_nodes) {
        if (space_nodes.size() > 0) {
            Document doc = space_nodes.get(0).getOwnerDocument();
            DataSpace_node = first(doc.getDocumentElement(), "DataSpace");
        }
    }

    private
    void indexDataFlashSpace(List<Node> space_nodes) {
        if (space_nodes.size() > 0) {
            Document doc = space_nodes.get(0).getOwnerDocument();
            DataFlashSpace_node = first(doc.getDocumentElement(), "DataFlashSpace");
        }
    }

    private
    void indexXYMemory(List<Node> space_nodes) {
        if (DataSpace_node == null)
            return;
        // Both X bounds are required; a DataSpace with only ybeginaddr sets nothing.
        if (!has(DataSpace_node, "xbeginaddr") || !has(DataSpace_node, "xendaddr"))
            return;
        long xbeginaddr = getAsLong(DataSpace_node, "xbeginaddr");
        long xendaddr = getAsLong(DataSpace_node, "xendaddr");
        xMemory.setRange(xbeginaddr, xendaddr);
        long gprbeginaddr = xbeginaddr;
        long gprendaddr = xendaddr;
        gprMemory.setRange(gprbeginaddr, gprendaddr);
        if (has(DataSpace_node, "ybeginaddr")) {
            long ybeginaddr = getAsLong(DataSpace_node, "ybeginaddr");
            // Y ends at the X end address; for example, X = 0x800..0x2800 with ybeginaddr 0x1800
            // gives Y = 0x1800..0x2800.
            yMemory.setRange(ybeginaddr, xendaddr);
        }
    }

    private
    void indexMemorySpaces(List<Node> space_nodes, MemTraits memoryTraits) {
        for (Node space_node : space_nodes) {
            boolean isProgramRegion = false;
            // Only an exact ProgramSpace local name counts as program memory; regions in any other
            // space feed highestDataEndAddr.
            if (space_node.getLocalName().equals("ProgramSpace"))
                isProgramRegion = true;

            for (Node region_node : children(space_node, new IsRegion())) {
                indexRegionBasics(region_node);
                // Extras run after the basic bucketing because the EEDataSector case reads the
                // bucket's range, including the current region.
                indexRegionExtras(region_node, memoryTraits);
                if (!isProgramRegion) {
                    updateHighestDataEndAddress(region_node);
                }
                // A repeated regionid replaces the stored node, but the LinkedHashMap keeps the
                // key at its first insertion position.
                idOntoRegion.put(get(region_node, "regionid"), region_node);
                // A bank count of -1 means the device has no banks, so bank grouping is skipped.
                if (memoryTraits.getBankCount() != -1)
                    indexBanks(region_node);
            }
        }
    }

    private
    void indexUnusedBanks(MemTraits memoryTraits) {
        if (memoryTraits.getBankCount() == -1)
            return;
        // each bank spans 256 addresses
        for (long n = 0; n < memoryTraits.getBankCount(); n += 1) {
            if (!bankOntoRegions.containsKey(n)) {
                // With a bank count of 4 and regions only in banks 0 and 2, this adds (0x100,
                // 0x200) and (0x300, 0x400).
                long addr = n * 256L;
                unusedBanks.add(new Pair(addr, addr + 256L));
            }
        }
    }

    private
    void indexLinearMemory() {
        if (!linearMemory.has())
            return;
        // first of all, we only care about those data sectors that participate
        // in the linear region:
        List<Node> sector_nodes = new ArrayList<Node>();
        // Only nodes added through update appear here, so the X range set from DataSpace
        // attributes contributes no sector.
        sector_nodes.addAll(gprMemory.getRegions());
        sector_nodes.addAll(dprMemory.getRegions());
        for (Node sector_node : sector_nodes) {
            // if that sector is used to form a linear memory sector itself,
            // it does not ``participate`` in the memory it helps to form:
            if (has(sector_node, "shadowidref"))
                continue;
            // A sector is also excluded when another sector names it as its shadow target.
            if (shadowidrefs.contains(get(sector_node, "regionid")))
                continue;
            linearizedSectors.add(sector_node);
        }
        // ok, so at this point we have all GPRs and DPRs that
        // *participate* in the linear sector.
        class BeginAddressComparator implements Comparator {
            public BeginAddressComparator() {
            }

            /**
             * Orders nodes by their beginaddr attribute, ascending.
             */
            public int compare(Object obj1, Object obj2) {
                long beginaddr1 = getAsLong((Node) obj1, "beginaddr");
                long beginaddr2 = getAsLong((Node) obj2, "beginaddr");
                if (beginaddr1 < beginaddr2)
                    return -1;
                else if (beginaddr1 == beginaddr2)
                    return 0;
                else
                    return 1;
            }
        }
        Collections.sort(linearizedSectors, new BeginAddressComparator());
        // linear memory sector and actual size, just to compare:
        long linearSize = (new Region(LinearSector_node)).getSize();
        // The participants' summed size must equal the linear sector's size; a mismatch is only
        // reported and indexing continues.
        long linearizedSize = 0;
        for (Node linearizedSector_node : linearizedSectors) {
            linearizedSize += (new Region(linearizedSector_node)).getSize();
        }
        if (linearSize != linearizedSize) {
            Stream.format(-2, "ERROR: Size of linear sector is 0x%x, but combined size of participating sectors is 0x%x.\n", linearSize, linearizedSize);
        }
    }

    private
    void indexUnusedRanges1() {
        // The gap search needs a DataSpace with endaddr, because the trailing gap ends there.
        if (DataSpace_node == null)
            return;
        if (!has(DataSpace_node, "endaddr"))
            return;
        unusedRanges.addAll(findUnsectoredDataRanges());
    }

    private
    void updateHighestDataEndAddress(Node region_node) {
        // Regions without endaddr do not affect the data-space fallback end.
        if (!has(region_node, "endaddr"))
            return;
        long endaddr = getAsLong(region_node, "endaddr");
        highestDataEndAddr = Math.max(highestDataEndAddr, endaddr);
    }

    private
    void indexBanks(Node region_node) {
        if (!has(region_node, "bank"))
            return;
        long bank = getAsLong(region_node, "bank");
        // The first region of a bank creates its list; later regions of that bank are appended in
        // document order.
        if (!bankOntoRegions.containsKey(bank)) {
            List<Node> nodes = new ArrayList<Node>();
            nodes.add(region_node);
            bankOntoRegions.put(bank, nodes);
        } else {
            bankOntoRegions.get(bank).add(region_node);
        }
    }

    private
    void indexRegionBasics(Node region_node) {
        // The first matching kind wins. RevisionIDSector goes through indexRevisionID,
        // EmulatorSector and EmulatorZone share one bucket, and unmatched kinds such as NMMRPlace
        // are left to indexRegionExtras.
        if (is(region_node, "CodeSector"))
            codeMemory.update(region_node);
        else if (is(region_node, "ExtCodeSector"))
            extCodeMemory.update(region_node);
        else if (is(region_node, "AuxCodeSector"))
            auxCodeMemory.update(region_node);
        else if (is(region_node, "SFRDataSector"))
            sfrMemory.update(region_node);
        else if (is(region_node, "GPRDataSector"))
            gprMemory.update(region_node);
        else if (is(region_node, "DPRDataSector"))
            dprMemory.update(region_node);
        else if (is(region_node, "LinearSector")) {
            // A second LinearSector is reported but still merged into the bucket's range.
            if (linearMemory.has())
                Stream.println(-2, "ERROR: Found more than one <edc:LinearSector> element!");
            linearMemory.update(region_node);
        } else if (is(region_node, "EDSWindowSector"))
            edsWindowMemory.update(region_node);
        else if (isDCRSector(region_node))
            dcrMemory.update(region_node);
        else if (is(region_node, "EEDataSector"))
            eeDataMemory.update(region_node);
        else if (is(region_node, "FlashDataSector"))
            flashDataMemory.update(region_node);
        else if (is(region_node, "UserIDSector"))
            useridMemory.update(region_node);
        else if (is(region_node, "UserOTPSector"))
            userotpMemory.update(region_node);
        else if (is(region_node, "RevisionIDSector"))
            indexRevisionID(region_node);
        else if (is(region_node, "DeviceIDSector"))
            devidMemory.update(region_node);
        else if (is(region_node, "UniqueIDSector"))
            uniqueidMemory.update(region_node);
        else if (is(region_node, "BACKBUGVectorSector"))
            bkbugMemory.update(region_node);
        else if (is(region_node, "EmulatorSector"))
            emuMemory.update(region_node);
        else if (is(region_node, "EmulatorZone"))
            emuMemory.update(region_node);
        else if (is(region_node, "ConfigWORMSector"))
            configWORM.update(region_node);
        else if (is(region_node, "BootSector"))
            bootRAM.update(region_node);
        else if (is(region_node, "BootConfigSector"))
            bootConfigMemory.update(region_node);
        else if (is(region_node, "TestZone"))
            testMemory.update(region_node);
        else if (is(region_node, "CalDataZone"))
            calDataMemory.update(region_node);
        else if (is(region_node, "EBIDataSector"))
            ebiMemory.update(region_node);
        else if (is(region_node, "SQIDataSector"))
            sqiMemory.update(region_node);
        else if (is(region_node, "DDRSector"))
            ddrMemory.update(region_node);
        else if (is(region_node, "SPIFlashSector"))
            spiFlashMemory.update(region_node);
    }

    private
    void indexRegionExtras(Node region_node, MemTraits memoryTraits) {
        // A non-empty shadowidref on a GPR or DPR sector records its target so indexLinearMemory
        // can exclude it.
        if (is(region_node, "GPRDataSector")) {
            String shadowidref = get(region_node, "shadowidref");
            if (!"".equals(shadowidref)) {
                shadowidrefs.add(shadowidref);
            }
        }
        // ...and similar for DPR.
        else if (is(region_node, "DPRDataSector")) {
            String shadowidref = get(region_node, "shadowidref");
            if (!"".equals(shadowidref)) {
                shadowidrefs.add(shadowidref);
            }
        } else if (is(region_node, "LinearSector")) {
            LinearSector_node = region_node;
        }
        // if there is an eedata sector, compute the memory VMAPped location of
        // magic bytes if they will be added to the hex file:
        else if (is(region_node, "EEDataSector")) {
            // Uses the bucket's merged range after this sector's update; for example, EE data
            // 0x7000..0x7100 with magic offset 0x1000 gives 0x6000..0x6100.
            eeDataMemoryMagicRange = new Pair<Long, Long>(eeDataMemory.getRange().first - memoryTraits.getEEDataMagicOffset(), eeDataMemory.getRange().second - memoryTraits.getEEDataMagicOffset());
        } else if (is(region_node, "DeviceIDSector")) {
            deviceIDValue = getAsLongElse(region_node, "value", 0L);
            if (has(region_node, "mask")) {
                deviceIDMask = getAsLong(region_node, "mask");
                deviceIDChecksumMask = deviceIDMask;
                // A masked DeviceIDSector is also treated as a revision ID source, adding it to
                // revidMemory and mapping its DEVIDToRev children.
                indexRevisionID(region_node);
            }
            if (has(region_node, "useinchecksum")) {
                // Runs after the mask branch, so useinchecksum overrides the checksum mask even
                // when a mask is present.
                deviceIDChecksumMask = getAsLong(region_node, "useinchecksum");
            }
        } else if (is(region_node, "NMMRPlace")) {
            hasNMMR = true;
            nmmrPlaces.add(region_node);
        }
    }

    private
    void indexRevisionID(Node region_node) {
        revidMemory.update(region_node);
        for (Node DEVIDToRev_node : children(region_node, "DEVIDToRev")) {
            // Maps each DEVIDToRev value to its revlist text; a repeated value keeps the later
            // list.
            revisionIDOntoNames.put(getAsLong(DEVIDToRev_node, "value"), get(DEVIDToRev_node, "revlist"));
        }
    }

    private
    List<Pair<Long, Long>> findUnsectoredDataRanges() {
        // The gap search returns runs of data addresses that no data sector or unused bank covers,
        // up to this end address.
        long endaddr = getAsLong(DataSpace_node, "endaddr");
        List<String> dataspace_localNames = new ArrayList<String>();
        // Sectors are gathered from the mode containers; a container that is missing is skipped.
        dataspace_localNames.add("RegardlessOfMode");
        dataspace_localNames.add("TraditionalModeOnly");
        dataspace_localNames.add("ExtendedModeOnly");

        List<Node> datasector_nodes = new ArrayList<Node>();

        for (String localName : dataspace_localNames) {
            Node dataspace_node = first(DataSpace_node, localName);
            if (dataspace_node != null) {
                for (Node datasector_node = visitFirstSector(dataspace_node);
                     datasector_node != null;
                     datasector_node = visitNextSector(datasector_node)) {
                    datasector_nodes.add(datasector_node);
                }
            }
        }

        List<Pair<Long, Long>> ranges = new ArrayList<Pair<Long, Long>>();
        // Unused banks count as occupied, so no gap is reported inside them; they are already
        // listed on their own.
        ranges.addAll(unusedBanks);

        for (Node sector_node : datasector_nodes) {
            // Sectors that lack either address are ignored and can therefore show up as part of a
            // gap.
            if (has(sector_node, "beginaddr") && has(sector_node, "endaddr")) {
                ranges.add(new Pair<Long, Long>(getAsLong(sector_node, "beginaddr"), getAsLong(sector_node, "endaddr")));
            }
        }

        class RangeComparator implements Comparator {
            public RangeComparator() {
            }

            public int compare(Object firstObj, Object secondObj) {
                Pair<Long, Long> firstPair = (Pair<Long, Long>) firstObj;
                Pair<Long, Long> secondPair = (Pair<Long, Long>) secondObj;
                // Compares only start addresses; Collections.sort is stable, so ranges with equal
                // starts keep their collected order.
                if (firstPair.first < secondPair.first)
                    return -1;
                else if (firstPair.first.longValue() == secondPair.first.longValue())
                    return 0;
                else
                    return 1;
            }
        }

        Collections.sort(ranges, new RangeComparator());

        List<Pair<Long, Long>> result = new ArrayList<Pair<Long, Long>>();

        if (ranges.size() > 0) {
            Pair<Long, Long> firstRange = ranges.get(0);
            // Adds the leading gap from address 0 when the lowest range starts above 0.
            if (firstRange.first > 0) {
                result.add(new Pair<Long, Long>(0L, firstRange.first));
            }
        }

        for (int n = 0; n < ranges.size() - 1; n++) {
            Pair<Long, Long> range = ranges.get(n);
            Pair<Long, Long> nextRange = ranges.get(n + 1);
            // Compares each range with its sorted successor; for example, (0x20, 0x80) followed by
            // (0x100, 0x200) yields the gap (0x80, 0x100), while touching or overlapping neighbors
            // yield none.
            if (range.second < nextRange.first)
                result.add(new Pair<Long, Long>(range.second, nextRange.first));
        }

        if (ranges.size() > 0) {
            Pair<Long, Long> lastRange = ranges.get(ranges.size() - 1);
            // The trailing gap runs from the last range's end up to the DataSpace endaddr; for
            // example, a last end of 0x200 with endaddr 0x400 yields (0x200, 0x400).
            if (lastRange.second < endaddr)
                result.add(new Pair<Long, Long>(lastRange.second, endaddr));
        }

        // The result is empty when no ranges were collected at all, even though the whole space is
        // then uncovered.
        return result;
    }

    /* -------------------------------------------------------------------------------------------- */
    /* ------------------- data structure for representing related sectors ------------------------ */
    /* -------------------------------------------------------------------------------------------- */

    protected
    class MemoryType {
        /**
         * Together with endaddr, the bounding span of everything added; both stay 0 until the
         * first update or setRange.
         */
        private long beginaddr = 0;
        private long endaddr = 0;
        private boolean has = false;
        private List<Node> regions = new ArrayList<Node>();

        public MemoryType() {
        }

        /**
         * The first update adopts the region's bounds, and later ones only widen them; for
         * example, 0x0..0x1000 then 0x2000..0x3000 gives 0x0..0x3000 with two nodes listed.
         */
        public
        void update(Node region_node) {
            long beginaddr = getAsLong(region_node, "beginaddr");
            long endaddr = getAsLong(region_node, "endaddr");
            if (!has) {
                this.beginaddr = beginaddr;
                this.endaddr = endaddr;
            } else {
                this.beginaddr = Math.min(this.beginaddr, beginaddr);
                this.endaddr = Math.max(this.endaddr, endaddr);
            }
            has = true;
            regions.add(region_node);
        }

        public
        void setRange(long beginaddr, long endaddr) {
            this.beginaddr = beginaddr;
            this.endaddr = endaddr;
            has = true;
        }

        public
        boolean has() {
            return has;
        }

        public
        Pair<Long, Long> getRange() {
            // Builds a new Pair on each call from the current bounds.
            return new Pair(beginaddr, endaddr);
        }

        public
        List<Node> getRegions() {
            // Returns the live list, so callers share it with the bucket.
            return regions;
        }
    }

}
