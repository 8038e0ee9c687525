/*
 * Builds lookup tables for one memory partition, keyed by address or by NMMR id, covering
 * registers and other entities, plus mirror ranges and unused byte ranges. The constructor first
 * reads the device's arch attribute to set the PIC32 flag. It then runs a first pass that walks
 * every sector entity by entity with an address cursor and files each entity into maps. The same
 * pass collects NMMR ids from places and queues mirror elements. A second pass resolves the queued
 * mirrors and sectors with a shadowidref into Mirror ranges. The getters return the field objects
 * themselves, so callers share this state.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A register map summarizes all the significant entities that occur in the
 * memory regions of a partition.
 *
 * <pre>
 * SFR Regions, GPR Regions and DPR Regions.
 * </pre>
 *
 * A register map contains the significant entities that occur in a memory
 * region. These include:
 *
 * <pre>
 * DCRs, user ID registers, Special Function Registers and joined registers.
 * </pre>
 *
 * An important group of tasks performed by register map building are the
 * resolution of address mirrors and the capture of address ranges for "unused"
 * bytes.
 *
 * Register map creation is a two pass affair. The first pass locates relevant
 * items using only local information. The second pass issues address mirrors to
 * indicate all the addresses mirrored according to a shadow region in a data
 * sector or a mirror inside the address range of a data sector.
 */
public class RegisterMap extends edcDendron {

	public Map<Long, Node> getAddrOntoDCR() {
        return addrOntoDCR;
    }

    public Map<Long, Node> getAddrOntoAltDCR() {
        return addrOntoAltDCR;
    }

    public Map<Long, Node> getAddrOntoUserIDReg() {
        return addrOntoUserIDReg;
    }

    public Map<Long, Node> getAddrOntoSFR() {
        return addrOntoSFR;
    }

    public Map<Long, Node> getAddrOntoJoinedSFR() {
        return addrOntoJoinedSFR;
    }

    public boolean hasShadowSFRs() {
        return !idOntoShadowSFR.isEmpty();
    }

    public Map<Long, Node> getAddrOntoShadowSFR() {
        return addrOntoShadowSFR;
    }

    public Map<Long, Node> getIDOntoShadowSFR() {
        return idOntoShadowSFR;
    }

    /**
     * Returns null when no shadow SFRs were recorded; otherwise scans every id for the minimum and
     * maximum, e.g. ids {5, 2, 9} give (2, 9).
     */
    public Pair<Long, Long> getShadowSFRIDBounds() {
        if (idOntoShadowSFR.keySet().isEmpty()) {
            return null;
        }
        long lowID = Long.MAX_VALUE;
        long highID = Long.MIN_VALUE;
        for (long id : idOntoShadowSFR.keySet()) {
            if (id < lowID) {
                lowID = id;
            }
            if (id > highID) {
                highID = id;
            }
        }
        return new Pair<Long, Long>(lowID, highID);
    }

    public boolean hasCoreNMMRs() {
        return !idOntoCoreNMMR.isEmpty();
    }

    public Map<Long, Node> getIDOntoCoreNMMR() {
        return idOntoCoreNMMR;
    }

    /**
     * Same scan as the shadow SFR bounds, but over ids collected from places; null when none were
     * found.
     */
    public Pair<Long, Long> getCoreNMMRIDBounds() {
        if (idOntoCoreNMMR.keySet().isEmpty()) {
            return null;
        }
        long lowID = Long.MAX_VALUE;
        long highID = Long.MIN_VALUE;
        for (long id : idOntoCoreNMMR.keySet()) {
            if (id < lowID) {
                lowID = id;
            }
            if (id > highID) {
                highID = id;
            }
        }
        return new Pair<Long, Long>(lowID, highID);
    }

    /**
     * Null only when both id maps are empty; otherwise it merges the two bounds into one span,
     * e.g. core (0, 3) and shadow (10, 12) give (0, 12), including the unused ids in between.
     */
    public Pair<Long, Long> getNMMRIDBounds() {
        if (!hasCoreNMMRs() && !hasShadowSFRs()) {
            return null;
        }
        long lowID = Long.MAX_VALUE;
        long highID = Long.MIN_VALUE;
        Pair<Long, Long> coreNMMRIDBounds = getCoreNMMRIDBounds();
        if (coreNMMRIDBounds != null) {
            lowID = Math.min(lowID, coreNMMRIDBounds.first);
            highID = Math.max(highID, coreNMMRIDBounds.second);
        }
        Pair<Long, Long> shadowSFRIDBounds = getShadowSFRIDBounds();
        if (shadowSFRIDBounds != null) {
            lowID = Math.min(lowID, shadowSFRIDBounds.first);
            highID = Math.max(highID, shadowSFRIDBounds.second);
        }
        return new Pair<Long, Long>(lowID, highID);
    }

    public Map<Long, List<Node>> getAddrOntoEntities() {
        return addrOntoEntities;
    }

    public List<Mirror> getMirrors() {
        return mirrors;
    }

    public List<Pair<Long, Long>> getUnusedRanges() {
        return unusedRanges;
    }
    
    /**
     * Contains only peripheral ids named on at least one SFR's ltx peripheral attributes.
     */
    public Set<String> getPeripheralIDs() {
    	return perOntoAddrOntoSFR.keySet();
    }
    
    /**
     * Yields null for an id that no SFR named.
     */
    public Map<Long, Node> getAddrOntoSFRForPeripheralID(String id) {
    	return perOntoAddrOntoSFR.get(id);
    }

    /**
     * Climbs two parents from the MemTraits node to reach the node carrying arch; if any link is
     * missing, isPIC32 stays false. The flag must be set before the first pass, which consults it
     * for gaps and unused ranges, and the first pass must precede the second, which consumes
     * mirrorNodes.
     */
    public RegisterMap(MemoryPartition partition, MemTraits memoryTraits) {
    	Node MemTraits_node = memoryTraits.getNode();
		if( MemTraits_node != null) {
			Node ArchDef_node = MemTraits_node.getParentNode();
			if( ArchDef_node != null) {
				Node PIC_node = ArchDef_node.getParentNode();
				if( PIC_node != null) {        		
	        		String arch = get(PIC_node, "arch");
	        		isPIC32 = arch.equalsIgnoreCase("32xxxx");
				}
			}
		}
        firstPassInit(partition, memoryTraits);
        secondPassInit(partition, memoryTraits);
    }

    /**
     * A list per address because several entities can land on one address, for example a local
     * entity and one copied in by a mirror.
     */
    private Map<Long, List<Node>> addrOntoEntities  = new LinkedHashMap<Long, List<Node>>();
    private Map<Long, Node>       addrOntoDCR       = new LinkedHashMap<Long, Node>();
    private Map<Long, Node>       addrOntoAltDCR    = new LinkedHashMap<Long, Node>();
    private Map<Long, Node>       addrOntoUserIDReg = new LinkedHashMap<Long, Node>();

    private Map<Long, Node> addrOntoSFR         = new LinkedHashMap<Long, Node>();
    private Map<Long, Node> addrOntoJoinedSFR   = new LinkedHashMap<Long, Node>();
    /**
     * Filled in the second pass, keyed by the address at which a target sector's SFR appears
     * inside the mirroring sector.
     */
    private Map<Long, Node> addrOntoMirroredSFR = new LinkedHashMap<Long, Node>();
    private Map<Long, Node> addrOntoShadowSFR   = new LinkedHashMap<Long, Node>();
    /**
     * Shares its id space with idOntoCoreNMMR; each add checks both maps for a duplicate.
     */
    private Map<Long, Node> idOntoShadowSFR     = new LinkedHashMap<Long, Node>();

    private Map<Long, Node> idOntoCoreNMMR = new LinkedHashMap<Long, Node>();

    /**
     * Each pair holds the Mirror element's offset from its sector's beginaddr; the second pass
     * turns these into Mirror ranges.
     */
    private List<Pair<Long, Node>> mirrorNodes   = new ArrayList<Pair<Long, Node>>();
    private List<Mirror>           mirrors       = new ArrayList<Mirror>();
    /**
     * Pairs of begin and end address: a gap gives (addr, addr + offset), and a sector's trailing
     * space gives (cursor, endaddr).
     */
    private List<Pair<Long, Long>> unusedRanges  = new ArrayList<Pair<Long, Long>>();

    /**
     * Peripheral id to (address to SFR node), filled while SFRs are filed in the first pass.
     */
    private Map<String, Map<Long, Node>> perOntoAddrOntoSFR = new LinkedHashMap<>();
    
    private boolean isPIC32 = false;

    /**
     * Visits regions in the partition map's order; regions that are neither sectors nor places are
     * ignored.
     */
    private void firstPassInit(MemoryPartition partition, MemTraits memoryTraits) {
        for (Map.Entry<String, Node> entry : partition.getIDOntoRegion().entrySet()) {
            Node region_node = entry.getValue();
            if (isSector(region_node)) {
                handleSector(region_node, memoryTraits);
            } else if (isPlace(region_node)) {
                handlePlace(region_node);
            }
        }
    }

    /**
     * Each entity is handled at the current cursor, and only then does the cursor advance by that
     * entity's program or data size. For example, beginaddr 0x100 with sizes 2 and 4 places the
     * entities at 0x100 and 0x102 and ends the cursor at 0x106.
     */
    private void handleSector(Node sector_node, MemTraits memoryTraits) {
        boolean isProgramRegion = isProgramRegion(sector_node);
        long endaddr = getAsLong(sector_node, "endaddr");
        long beginaddr = getAsLong(sector_node, "beginaddr");
        long addr = beginaddr;
        for (Node entity_node = visitFirstEntity(sector_node); entity_node != null;
        		entity_node = visitNextEntity(entity_node, true, true)) {
            handleEntity(addr, entity_node, sector_node);
            if (isProgramRegion)
                addr += memoryTraits.getProgEntityOffset(entity_node);
            else
                addr += memoryTraits.getDataEntityOffset(entity_node);
        }
        // Space after the last entity counts as unused only for a non-PIC32 SFRDataSector without
        // shadowidref. With endaddr 0x110 and the cursor at 0x106, (0x106, 0x110) is added; a
        // shadowed sector is instead covered by a mirror in the second pass.
        if (!isPIC32 && addr < endaddr && !has(sector_node, "shadowidref") && is(sector_node, "SFRDataSector"))
            unusedRanges.add(new Pair<Long, Long>(addr, endaddr));
    }

    /**
     * Only a parent whose local name is ProgramSpace counts; a missing parent means data.
     */
    private boolean isProgramRegion(Node region_node) {
        Node space_node = region_node.getParentNode();
        if ((space_node != null) && space_node.getLocalName().equals("ProgramSpace"))
            return true;
        return false;
    }

    /**
     * The first matching kind wins, in this order: gap, selector, mirror, DCR, SFR, joined
     * register. On PIC32 a gap is not handled here and falls through to the later tests.
     */
    private void handleEntity(long addr, Node entity_node, Node sector_node) {
    	if (isGap(entity_node) && !isPIC32) {
            handleGap(addr, entity_node, isProgramRegion(sector_node));
        } else if (isRegSelector(entity_node)) {
            handleRegSelector(addr, entity_node);
        } else if (isMirror(entity_node)) {
            // The mirror is stored relative to the sector start, so the second pass can apply the
            // offset to both sectors.
            long beginaddr = getAsLong(sector_node, "beginaddr");
            handleMirror(addr, entity_node, beginaddr);
        } else if (isDCR(entity_node)) {
            handleDCR(addr, entity_node, sector_node);
        } else if (isSFR(entity_node)) {
        	addrOntoSFR.put(addr, entity_node);
        	// An SFR may name several peripherals, and each one gets this address mapped to the
        	// SFR.
        	List<String> ids = extractPeripheralIDs(entity_node);
        	if(ids.size() > 0) {
                for(String id: ids) {
                	if(!perOntoAddrOntoSFR.containsKey(id))
                		perOntoAddrOntoSFR.put(id, new LinkedHashMap<>());
                	perOntoAddrOntoSFR.get(id).put(addr, entity_node);
                }
        	}
        } else if (isJoinedReg(entity_node)) {
            addrOntoJoinedSFR.put(addr, entity_node);
        }

        // Independent of the kind chosen above; register selectors are excluded here because
        // handleRegSelector adds them itself.
        if (isInterestingEntity(entity_node))
            addEntity(addr, entity_node);
    }
    
    /**
     * Reads baseofperipheral, then memberofperipheral, in the ltx namespace and splits each value
     * on whitespace, so "A B" yields [A, B]. The node is cast to Element.
     */
    private List<String> extractPeripheralIDs(Node register_node) {
    	List<String> ids = new ArrayList<>();
    	
        String ltxNSURI = "http://crownking/ltx";
        
        for(String attrLocalName: new String[]{"baseofperipheral", "memberofperipheral"}) {
        	if(((Element)register_node).hasAttributeNS(ltxNSURI, attrLocalName)) {
        		String value = ((Element)register_node).getAttributeNS(ltxNSURI, attrLocalName);
        		for(String token: value.split("\\s+"))
        			ids.add(token);
            }
        }
    	
    	return ids;
    }

    /**
     * Records nothing for PIC32 or program regions, or for a non-positive offset; addr 0x20 with
     * offset 4 gives (0x20, 0x24).
     */
    private void handleGap(long addr, Node node, boolean isProgRegion) {
        if (isPIC32 || isProgRegion) {
            return;
        }
        long offset = getAsLong(node, "offset");
        if (offset > 0) {
            Pair<Long, Long> range = new Pair<Long, Long>(addr, addr + offset);
            unusedRanges.add(range);
        }
    }

    /**
     * Only the first SFRDef child is used, and without one nothing at all is recorded. The
     * selector node goes into addrOntoEntities, while its SFRDef goes into the shadow maps when it
     * has an nmmrid, or into addrOntoSFR otherwise.
     */
    private void handleRegSelector(long addr, Node node) {
        Node SFRDef_node = first(node, "SFRDef");
        if (SFRDef_node == null)
            return;
        addEntity(addr, node);
        if (has(SFRDef_node, "nmmrid")) {
            addrOntoShadowSFR.put(addr, SFRDef_node);
            // The address entry above is stored even if addShadowSFR rejects the id as a
            // duplicate.
            addShadowSFR(getAsLong(SFRDef_node, "nmmrid"), SFRDef_node);
        } else
            addrOntoSFR.put(addr, SFRDef_node);
    }

    private void handleMirror(long addr, Node mirror_node, long beginaddr) {
        mirrorNodes.add(new Pair<Long, Node>(addr - beginaddr, mirror_node));
    }

    /**
     * The enclosing sector's type decides which map holds the DCR; any sector other than the user
     * ID and alternate fuse types counts as primary configuration.
     */
    private void handleDCR(long addr, Node dcr_node, Node sector_node) {
        if (is(sector_node, "UserIDSector")) {
            addrOntoUserIDReg.put(addr, dcr_node);
        } else if (is(sector_node, "AltConfigFuseSector")) {
            addrOntoAltDCR.put(addr, dcr_node);
        } else {
            addrOntoDCR.put(addr, dcr_node);
        }
    }

    /**
     * Filters out structural elements so that addrOntoEntities holds only entities occupying
     * addresses themselves.
     */
    private boolean isInterestingEntity(Node node) {
        return
                !isModuleRef(node) &&
                        !isMirror(node) &&
                        !isPortal(node) &&
                        !isGap(node) &&
                        !isRegSelector(node);
    }

    /**
     * Appends to any list already at addr, keeping insertion order.
     */
    private void addEntity(long addr, Node node) {
        if (!addrOntoEntities.containsKey(addr)) {
            List<Node> nodes = new ArrayList<Node>();
            nodes.add(node);
            addrOntoEntities.put(addr, nodes);
        } else {
            addrOntoEntities.get(addr).add(node);
        }
    }

    /**
     * Place entities get no address; only SFR children with an nmmrid are kept, indexed by that
     * id.
     */
    private void handlePlace(Node place_node) {
        for (Node entity_node : children(place_node, new IsEntity()))
            if (isSFR(entity_node) && has(entity_node, "nmmrid"))
                addCoreNMMR(getAsLong(entity_node, "nmmrid"), entity_node);
    }

    /**
     * A duplicate id in either map keeps the first node, prints a conflict message at level -2 and
     * drops the new node.
     */
    private void addCoreNMMR(Long nmmr_id, Node nmmr_node) {
        Node conflictingNode = idOntoCoreNMMR.get(nmmr_id);
        if (conflictingNode == null) {
            conflictingNode = idOntoShadowSFR.get(nmmr_id);
        }
        if (conflictingNode != null) {
            Stream.format(-2, "NMMRID CONFLICT: SFR `%s' has id `%d' and so does `%s'.", new Register(conflictingNode).getName(), nmmr_id, new Register(nmmr_node).getName());
        } else {
            idOntoCoreNMMR.put(nmmr_id, nmmr_node);
        }
    }

    /**
     * Mirror of addCoreNMMR's rule: the first holder of an id wins, and a duplicate is only
     * reported.
     */
    private void addShadowSFR(long id, Node node) {
        Node conflictingNode = idOntoShadowSFR.get(id);
        if (conflictingNode == null)
            conflictingNode = idOntoCoreNMMR.get(id);
        if (conflictingNode != null) {
            Stream.format(-2, "NMMRID CONFLICT: SFR `%s' has id `%d' and so does `%s'.", new Register(conflictingNode).getName(), id, new Register(node).getName());
        } else {
            idOntoShadowSFR.put(id, node);
        }
    }

    /**
     * A mirror in source sector S at offset o maps nzsize bytes of target sector T, starting at o
     * + shadowoffset, onto S at o. For example, S at 0x1000, o = 0x40, shadowoffset 0x10, nzsize
     * 0x20 and T at 0x800 give target 0x850..0x870 mirrored at 0x1040..0x1060.
     */
    private void secondPassInit(MemoryPartition partition, MemTraits memoryTraits) {
        for (Pair<Long, Node> pair : mirrorNodes) {
            Node mirror_node = pair.second;
            String target_regionid = get(mirror_node, "regionidref");
            Node target_region_node = partition.getIDOntoRegion().get(target_regionid);
            if (target_region_node == null) {
                Stream.println(-2, "<edc:Mirror> element refers to nonexistent region `" + target_regionid + "'.");
                continue;
            }
            if (!isSector(target_region_node)) {
                Stream.println(-2, "<edc:Mirror> element refers to a region" +
                        "that is not a sector.");
                continue;
            }
            if (target_region_node.getParentNode().getLocalName().equals("ProgramSpace")) {
                Stream.println(-2, "<edc:Mirror> element refers to a region in program space.");
                continue;
            }
            long mirror_size = getAsLong(mirror_node, "nzsize");
            long source_offset = pair.first;
            long target_offset = source_offset + getAsLongElse(mirror_node, "shadowoffset", (long) 0);
            // The source base is read from the mirror element's parent node.
            long source_beginaddr = getAsLong(mirror_node.getParentNode(), "beginaddr");
            long target_beginaddr = getAsLong(target_region_node, "beginaddr");
            addMirror(
                    target_beginaddr + target_offset, target_beginaddr + target_offset + mirror_size,
                    source_beginaddr + source_offset, source_beginaddr + source_offset + mirror_size
            );
            long addr = target_beginaddr;
            for (Node entity_node = visitFirstEntity(target_region_node); entity_node != null;
            		entity_node = visitNextEntity(entity_node, true, true)) {
                long offset = addr - target_beginaddr;
                // Continuing the example, a T entity at offset 0x58 lies in [0x50, 0x70) and lands
                // at 0x1000 + 0x40 + 0x58 - 0x50 = 0x1048.
                if (offset >= target_offset && offset < target_offset + mirror_size) {
                    long mirror_addr = source_beginaddr + source_offset + offset - target_offset;
                    if (isSFR(entity_node)) {
                        addrOntoMirroredSFR.put(mirror_addr, entity_node);
                    }
                    if (isInterestingEntity(entity_node)) {
                        addEntity(mirror_addr, entity_node);
                    }
                }
                // Data sizes are used because program-space targets were rejected above.
                addr += memoryTraits.getDataEntityOffset(entity_node);
            }
        }

        // find noncore sectors with shadows
        List<Node> sectorNodes = new ArrayList<Node>();
        sectorNodes.addAll(partition.getSFRRegions());
        sectorNodes.addAll(partition.getGPRRegions());
        sectorNodes.addAll(partition.getDPRRegions());
        // The whole sector [beginaddr, endaddr) mirrors an equally long range of the referenced
        // sector starting at its beginaddr + shadowoffset. For example, sector 0x2000..0x2100
        // shadowing one at 0x0 with offset 0x80 gives target 0x80..0x180.
        for (Node sectorNode : sectorNodes) {
            if (has(sectorNode, "shadowidref")) {
                String shadowidref = get(sectorNode, "shadowidref");
                Node otherSectorNode = partition.getIDOntoRegion().get(shadowidref);
                if (otherSectorNode == null) {
                    Stream.println(-2, "edc:shadowidref attribute refers to nonexistent region `" + shadowidref + "'.");
                    continue;
                }
                long shadowoffset = getAsLongElse(sectorNode, "shadowoffset", (long) 0);
                long otherbeginaddr = getAsLong(otherSectorNode, "beginaddr");
                long beginaddr = getAsLong(sectorNode, "beginaddr");
                long endaddr = getAsLong(sectorNode, "endaddr");
                addMirror(otherbeginaddr + shadowoffset,
                        otherbeginaddr + shadowoffset + (endaddr - beginaddr),
                        beginaddr, endaddr);
            }
        }
    }

    /**
     * Mirrors are merged on an exact match of the first range of target begin and end; the first
     * such Mirror gains another mirrored range, and otherwise a new Mirror is appended.
     */
    private void addMirror(long target_beginaddr, long target_endaddr, long mirror_beginaddr, long mirror_endaddr) {
        Mirror updateMe = null;
        for (Mirror mirror : mirrors) {
            Pair<Long, Long> firstRange = mirror.getFirstRange();
            if (firstRange.first == target_beginaddr && firstRange.second == target_endaddr) {
                updateMe = mirror;
                break;
            }
        }
        // create the mirror
        if (updateMe == null) {
            mirrors.add(new Mirror(target_beginaddr, target_endaddr, mirror_beginaddr, mirror_endaddr));
        }
        // update the mirror
        else {
            updateMe.addRange(mirror_beginaddr, mirror_endaddr);
        }
    }
}
