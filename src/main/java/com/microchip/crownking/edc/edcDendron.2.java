package com.microchip.crownking.edc;

import com.microchip.crownking.Dendron;
import com.microchip.crownking.Pair;
import com.microchip.crownking.ThreeTuple;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * Dendron bound to the edc namespace. It classifies elements by local name, walks sectors and
 * entities, sizes them in locations, and converts between mask/value pairs and bit strings.
 */
public class edcDendron extends Dendron {

    static final String strNSURI = "http://crownking/edc";
    public edcDendron()
    {
        super(strNSURI, "edc");
    }

    // Rounds a bit count up to whole bytes
    public static long bits2bytes(long nBitCount) {
        // Example: 13 bits give 1 + 1 = 2 bytes, while exact multiples of 8 add nothing.
        return (nBitCount / 8 ) + ((nBitCount % 8) == 0 ? 0 : 1 );
    }

    // Rounds a byte count up to whole locations, scaled by the address increment
    public static long bytes2locs(long nByteCount, long nLocSize, long nAddrInc) {
        // Example: 3 bytes with nLocSize 2 and nAddrInc 2 round up to 2 locations, giving 4.
        // nLocSize must be nonzero or the division throws ArithmeticException.
        return ((nByteCount / nLocSize) + ((nByteCount % nLocSize) == 0 ? 0 : 1)) * nAddrInc;
    }
    // convenience method.
    public static long bits2locs(long nBitCount, long nLocSize, long nAddrInc) {
        // Rounding happens twice: 17 bits become 3 bytes, then 2 locations at nLocSize 2.
        return bytes2locs(bits2bytes(nBitCount), nLocSize, nAddrInc);
    }

    ///////////////////////////////////////////////////////////////////////
    // Utility
    // EDC: Region -- a Place with a name, given to hold objects such as Mirror or SFRDef
    protected static List<String> vstrRegion = new ArrayList<String>();
    // EDC: Sectors are Region elements occupying addresses, simple or complex, or even aggregating
    protected static List<String> vstrSector;
    // EDC: Entities are Sectors capable of being objects of reference (target of Mirror)
    protected static List<String> vstrEntity;
    // EDC: things are things that take up space, but unlike entities, they are not accessible alone.
    protected static List<String> vstrThing;
    /**
     * The lists are filled once at class load, and the is* tests match against them by local name,
     * so a new element kind must be added here to be recognised. The region list also holds zones
     * and NMMRPlace. AdjustPoint is in both the entity and the thing list.
     */
    static
    {
        vstrRegion.add("CodeSector");
        vstrRegion.add("AuxCodeSector");
        vstrRegion.add("ExtCodeSector");
        vstrRegion.add("WORMHoleSector");
        vstrRegion.add("ConfigFuseSector");
        vstrRegion.add("AltConfigFuseSector");
        vstrRegion.add("ConfigWORMSector");
        vstrRegion.add("RevisionIDSector");
        vstrRegion.add("DeviceIDSector");
        vstrRegion.add("UniqueIDSector");
        vstrRegion.add("UserIDSector");
        vstrRegion.add("UserOTPSector");
        vstrRegion.add("EEDataSector");
        vstrRegion.add("FlashDataSector");
        vstrRegion.add("VectorSector");
        vstrRegion.add("AuxVectorSector");
        vstrRegion.add("AltVectorSector");
        vstrRegion.add("ExtVectorSector");
        vstrRegion.add("ResetSector");
        vstrRegion.add("AuxResetSector");
        vstrRegion.add("BACKBUGVectorSector");
        vstrRegion.add("BootSector");
        vstrRegion.add("BootConfigSector");
        vstrRegion.add("SFRDataSector");
        vstrRegion.add("GPRDataSector");
        vstrRegion.add("EBIDataSector");
        vstrRegion.add("SQIDataSector");
        vstrRegion.add("DDRSector");
        vstrRegion.add("SPIFlashSector");
        vstrRegion.add("DPRDataSector");
        vstrRegion.add("LinearSector");
        vstrRegion.add("EmulatorSector");
        vstrRegion.add("EmulatorZone");
        vstrRegion.add("EDSWindowSector");
        vstrRegion.add("NMMRPlace");
        vstrRegion.add("CalDataZone");
        vstrRegion.add("TestZone");
        vstrRegion.add("HaltVectorSector");
        vstrSector = new ArrayList<String>();
        vstrSector.add("CodeSector");
        vstrSector.add("AuxCodeSector");
        vstrSector.add("ExtCodeSector");
        vstrSector.add("WORMHoleSector");
        vstrSector.add("ConfigFuseSector");
        vstrSector.add("AltConfigFuseSector");
        vstrSector.add("ConfigWORMSector");
        vstrSector.add("RevisionIDSector");
        vstrSector.add("DeviceIDSector");
        vstrSector.add("UniqueIDSector");
        vstrSector.add("UserIDSector");
        vstrSector.add("UserOTPSector");
        vstrSector.add("EEDataSector");
        vstrSector.add("FlashDataSector");
        vstrSector.add("VectorSector");
        vstrSector.add("AuxVectorSector");
        vstrSector.add("AltVectorSector");
        vstrSector.add("ExtVectorSector");
        vstrSector.add("ResetSector");
        vstrSector.add("AuxResetSector");
        vstrSector.add("BACKBUGVectorSector");
        vstrSector.add("BootSector");
        vstrSector.add("BootConfigSector");
        vstrSector.add("SFRDataSector");
        vstrSector.add("GPRDataSector");
        vstrSector.add("DPRDataSector");
        vstrSector.add("LinearSector");
        vstrSector.add("EmulatorSector");
        vstrSector.add("EDSWindowSector");
        vstrSector.add("HaltVectorSector");
        vstrEntity = new ArrayList<String>();
        vstrEntity.add("Module_ref");
        vstrEntity.add("Mirror");
        vstrEntity.add("Portal");
        vstrEntity.add("AdjustPoint");
        vstrEntity.add("SFRDef");
        vstrEntity.add("DCRDef");
        vstrEntity.add("MuxedSFRDef");
        vstrEntity.add("JoinedSFRDef");
        vstrEntity.add("SelectSFR");
        vstrThing = new ArrayList<String>();
        vstrThing.add("SFRFieldDef");
        vstrThing.add("DCRFieldDef");
        vstrThing.add("AdjustPoint");
    }
    /**
     * These tests compare the DOM local name, so nodes must come from a namespace-aware parse. The
     * contentEquals tests call a method on that name.
     */
    public static boolean isRegion(Node node) {
        return vstrRegion.contains(node.getLocalName());
    }
    public static boolean isSector(Node node) {
        return vstrSector.contains(node.getLocalName());
    }
    public static boolean isDCRSector(Node node) {
        return  node.getLocalName().contentEquals("ConfigFuseSector") ||
                node.getLocalName().contentEquals("AltConfigFuseSector") ||
                node.getLocalName().contentEquals("WORMHoleSector");
    }
    public static boolean isPlace(Node node) {
        return node.getLocalName().contentEquals("NMMRPlace");
    }    
    public static boolean isEntity(Node node) {
        return vstrEntity.contains(node.getLocalName());
    }
    public static boolean isGap(Node node) {
        return node.getLocalName().contentEquals("AdjustPoint");
    }
    public static boolean isComplexReg(Node node) {
        return node.getLocalName().contentEquals("JoinedSFRDef")
                || node.getLocalName().contentEquals("MuxedSFRDef");
    }
    public static boolean isJoinedReg(Node node) {
        return node.getLocalName().contentEquals("JoinedSFRDef");
    }
    public static boolean isMuxedReg(Node node) {
        return node.getLocalName().contentEquals("MuxedSFRDef");
    }
    public static boolean isRegSelector(Node node) {
        return node.getLocalName().contentEquals("SelectSFR");
    }
    public static boolean isDCR(Node node) {
        return node.getLocalName().contentEquals("DCRDef");
    }
    public static boolean isSFR(Node node) {
        return node.getLocalName().contentEquals("SFRDef");
    }
    public static boolean isSimpleReg(Node node) {
        return node.getLocalName().contentEquals("DCRDef")
                || node.getLocalName().contentEquals("SFRDef");
    }
    public static boolean isModuleRef(Node node) {
        return node.getLocalName().contentEquals("Module_ref");
    }
    public static boolean isMirror(Node node) {
        return node.getLocalName().contentEquals("Mirror");
    }
    public static boolean isPortal(Node node) { return node.getLocalName().equals("Portal"); }
    public static boolean isThing(Node node) {
        return vstrThing.contains(node.getLocalName());
    }
    public static boolean isField(Node node) {
        return node.getLocalName().contentEquals("DCRFieldDef")
                || node.getLocalName().contentEquals("SFRFieldDef");
    }
    public static boolean isAlias(Node node) {
        return node.getLocalName().contentEquals("LegacyAlias")
                || node.getLocalName().contentEquals("MigrationAlias");
    }


    ///////////////////////////////////////////////////////////////////////
    // visitors
    public class IsRegion implements NodePredicate {
        /**
         * The node type is checked first, so text and comment nodes are rejected before the
         * namespace URI is read. Only edc elements reach the name tests.
         */
        public boolean test(Node node) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNamespaceURI().contentEquals(strNSURI) )
                return isRegion(node);
            return false;
        }
    }
    public class IsSector implements NodePredicate {
        public boolean test(Node node) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNamespaceURI().equals(strNSURI))
                return isSector(node);
            return false;
        }
    }
    public class IsEntity implements NodePredicate {
        public boolean test(Node node) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNamespaceURI().contentEquals(strNSURI))
                return edcDendron.isEntity(node);
            return false;
        }
    }
    /**
     * Accepts exactly the children that getEntitySize totals for a JoinedSFRDef.
     */
    public class IsJoinedSFRChild implements NodePredicate {
        public boolean test(Node node) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNamespaceURI().contentEquals(strNSURI))
                return node.getLocalName().contentEquals("SFRDef")
                        || node.getLocalName().contentEquals("MuxedSFRDef");
            return false;
        }
    }
    public class IsThing implements NodePredicate {
        public boolean test(Node node) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNamespaceURI().contentEquals(strNSURI))
                return edcDendron.isThing(node);
            return false;
        }
    }
    public class IsField implements NodePredicate {
        public boolean test(Node node) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNamespaceURI().equals(strNSURI))
                return edcDendron.isField(node);
            return false;
        }
    }
    public class IsAlias implements NodePredicate {
        public boolean test(Node node) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && node.getNamespaceURI().equals(strNSURI))
                return edcDendron.isAlias(node);
            return false;
        }
    }
    public Node visitFirstSector(Node space_node) {
        return first(space_node, new IsSector());
    }
    public Node visitNextSector(Node ref_node) {
        return next(ref_node, new IsSector());
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Offset of EDC Entities
    public long getEntityOffset(Node node, long nLocSize, long nAddrInc)
    {
        // TODO: relocations and base offsets
        if (isComplexReg(node))
            return 0; // TODO: follow the Mirror
        // A JoinedSFRDef or MuxedSFRDef adds no offset of its own. A SelectSFR followed by another
        // entity adds none either. A SelectSFR that is the last entity advances by the size of its
        // enclosing register. For other nodes the first attribute present decides, in the order
        // nzwidth, offset, nzsize, begin/end. A node with none of them adds 0.
        if (isRegSelector(node)) {
            Node node_next = next(node, new IsEntity());
            // Selectors are not usually the only selected entity at that offset.
            // TODO: Only do the next case for the first "first" entity.
            // for multiple entities following, use parent+parent_size
            if (null != node_next)
                return 0; // use offset next
            else
                return getEntitySize(node.getParentNode(), nLocSize, nAddrInc);
        }
        else if (has(node, "nzwidth")) {
            long locs;
            locs = bits2locs(getAsLongElse(node, "nzwidth", 0L), nLocSize, nAddrInc);
            // now, take care of portals:
            if (has(node, "portals")) {
                // Each space-separated portal name adds one more copy. For example, 16 bits at
                // nLocSize 1 and nAddrInc 1 give 2 locations, and portals "A B" make that 2 + 2*2
                // = 6.
                locs += locs * get(node, "portals").split(" +").length;
            }
            return locs;
        }
        else if (has(node, "offset")) // relative offset
            return getAsLongElse(node, "offset", 0L);
        else if (has(node, "nzsize"))
            return getAsLongElse(node, "nzsize", 0L);
        else if (has(node, "begin") && has(node, "end")) {
            long nBegin = getAsLong(node, "begin");
            long nEnd = getAsLong(node, "end");
            // This is end minus begin with no +1, so begin 16 and end 24 give 8.
            return nEnd - nBegin;
        }
        else
            return 0;
    }
    // TODO: reorder arguments:
    public long getEntitySize(Node node, long nLocSize, long nAddrInc)
    {
        // Unlike getEntityOffset, a JoinedSFRDef is sized as the recursive total of its SFRDef and
        // MuxedSFRDef children, and is 0 when it has none.
        if (isJoinedReg(node)) {
            // In general we have to total the childrens' sizes
            long nSize = 0;
            List<Node> vnodeChild = children(node, new IsJoinedSFRChild());
            for (Node nodeChild : vnodeChild) {
                nSize += getEntitySize(nodeChild, nLocSize, nAddrInc);
            }
            return nSize;
            // TODO: follow Portals, just to be sure about their end?  They don't seem
            // to get going beyond the reg name's start, but a 2byte widow is weird
        } else if (has(node, "nzwidth")) {
            long locs;
            locs = bits2locs(getAsLongElse(node, "nzwidth", 0L), nLocSize, nAddrInc);
            // now, take care of portals:
            if (has(node, "portals")) {
                locs += locs * get(node, "portals").split(" +").length;
            }
            return locs;
        } else if (has(node, "offset")) // relative offset
            return getAsLongElse(node, "offset", 0L);
        else if (has(node, "nzsize"))
            return getAsLongElse(node, "nzsize", 0L);
        else if (has(node, "begin") && has(node, "end")) {
            long nBegin = getAsLong(node, "begin");
            long nEnd = getAsLong(node, "end");
            return nEnd - nBegin;
        }
        else
            return 0;
    }

    // TODO: allow for other entity kinding methods like bean names or attributes
    public Node visitFirstEntity(Node node_parent) {
        return first(node_parent, new IsEntity());
    }
    public Node visitFirstEntity() {
        return visitFirstEntity(node);
    }
    public Node visitNextEntity(Node node_ref, boolean bEnterJoined, boolean bEnterMuxed) {
        // Depth-first step. A joined register is entered at its first entity and a muxed one only
        // at its SelectSFR children, each only when its flag is set. Otherwise the walk moves to
        // the next sibling entity, then climbs through enclosing entities until one has a
        // following sibling. The climb stops at the first non-entity ancestor, such as a sector,
        // so the walk never leaves it. A null result means the walk is finished.
        Node node_next = null;

        // If the node is a compound reg, try to enter it.  This might mean it would get relisted
        // So if the user does not actually enter, make sure not to repeat this (empty) children.
        if (bEnterJoined && isJoinedReg(node_ref))
            node_next = first(node_ref, new IsEntity());
        else if (bEnterMuxed && isMuxedReg(node_ref))
            node_next = first(node_ref, "SelectSFR");

        // now, if we have not yet managed to find a place to go return to this level:
        if (null != node_next)
            return node_next;

        // This will allow us to correctly find entities under root.
        node_next = next(node_ref, new IsEntity());
        if (null != node_next)
            return node_next;
        // At this point we must first decend to the parent level
        // and then look for any mirror and/or portals (if the parent is entity)
        // siblings of the parent will be children/descendant of their aunt's enity's mirrors and/or portals siblings.
        node_ref = node_ref.getParentNode();
        while (null != node_ref && isEntity(node_ref)) {
            node_next = next(node_ref, new IsEntity());
            if (null != node_next)
                return node_next;
            node_ref = node_ref.getParentNode(); // to look for aunts
        }
        return node_next; // still may be NULL
    }
    public Node visitNextEntity(boolean bEnterJoined, boolean bEnterMuxed) {
        return visitNextEntity(node, bEnterJoined, bEnterMuxed);
    }

    //////////////////////////////////////////////////////////////////
    // Thing width:
    public long getThingWidth(Node node) {
        // Fields report nzwidth and AdjustPoint gaps report offset. Any other node, or a missing
        // attribute, counts as 0.
        if (isField(node))
            return getAsLongElse(node,"nzwidth", 0L);
        else if (isGap(node))
            return getAsLongElse(node, "offset", 0L);
        else
            return 0;
    }

    ///////////////////////////////////////////////////////////////////
    // Odds and ends of utility:
    public static Pair<Long, Long> parseWhen(String strWhen)
    {
        // "(APWR & 0x8000) == 0" => portMask = pair<(0x8000), 0>
        // BAWRCONbits.WR == 1  or other better ones are not covered
        Pattern p = Pattern.compile("^\\(\\w+ *\\& *(\\w+)\\) *== *(\\w+)$");
        // The register name is matched but dropped, so only the mask and the compared value are
        // returned. Spaces are allowed only around '&' and '=='; any other shape gives null.
        Matcher m = p.matcher(strWhen);
        if (m.matches() && m.groupCount() == 2)
            return new Pair<Long, Long>(str2long(m.group(1)), str2long(m.group(2)));
        return null;
    }
    // "($reg & mask) == value" => (reg, mask, value)
    public static ThreeTuple<Long, Long, Long> parseShadowWhen(String when)
    {
        // A '$' must precede the register name. Group 1 goes through str2long like the mask and
        // the value.
        Pattern p = Pattern.compile("^\\(\\$(\\w+) *\\& *(\\w+)\\) *== *(\\w+)$");
        Matcher m = p.matcher(when);
        if (m.matches() && m.groupCount() == 3)
        return new ThreeTuple<Long, Long, Long>(
                str2long(m.group(1)), str2long(m.group(2)), str2long(m.group(3))
        );
        return null;
    }
    // utility
    public static String mv2str(long mask, long value) {
        // Bits set in mask print as the matching value bit and clear bits print as 'X', most
        // significant first. For example, mask 0b1100 with value 0b0100 gives "01XX". Value bits
        // above the mask still extend the string as 'X', so mask 0 with value 4 gives "XXX". Two
        // zeros give "0".
        String str = "";
        while (0 != mask || 0!= value) {
            if ((mask & 1) != 0)
                str = (value & 1) + str;
            else
                str = 'X' + str;
            // The unsigned shift lets a negative mask or value run out after 64 steps.
            mask >>>= 1;
            value >>>= 1;
        }
        if (0 == str.length()) str = "0";
        return str;
    }

    // utility
    public static Pair<Long, Long> str2mv(String str) {
        // Inverse of mv2str. Each character shifts in one bit: '0' and '1' set the mask bit, and
        // 'X' or 'x' leaves it clear. So "01XX" gives mask 0b1100 and value 0b0100. Any other
        // character gives null, an empty string gives (0, 0), and only the last 64 characters
        // survive the shifts.
        long mask = 0;
        long value = 0;
        for (int n = 0; n < str.length(); ++n) {
            char c = str.charAt(n);
            mask <<= 1;
            value <<= 1;
            if (c == '0') {
                mask |= 1;
            } else if (c == '1') {
                mask |= 1;
                value |= 1;
            } else if (c != 'X' && c != 'x') {
                return null;
            }
        }
        return new Pair<Long, Long>(mask, value);
    }
    // Replaces with '-' every character, counted from the right, whose bit is clear in mask
    public static String excludify(String s, long mask) {
        // Example: excludify("1010", 0b0011) keeps the two rightmost characters and gives "--10".
        return convertify(s,~mask,'-');
    }
    public static String convertify(String s, long mask, char c) {
        StringBuilder chars = new StringBuilder(s);
        // Reversing makes index n the n-th character from the right, so it matches mask bit n. The
        // second reverse restores the order.
        chars.reverse();
        int n = 0;
        // The length check is what ends this loop. Because >> keeps a negative mask nonzero
        // forever, it stops only at the string length. excludify makes such a mask from any mask
        // whose top bit is clear.
        while (mask!=0 && n < chars.length()) {
            if ((mask & 1) != 0)
                chars.setCharAt(n, c);
            mask >>= 1;
            n += 1;
        }
        chars.reverse();
        return chars.toString();
    }
}
