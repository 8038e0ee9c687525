/*
 * Classifies elements of one XML namespace by local name and walks them as a tree of regions,
 * sectors, registers and fields. It also sizes them in address locations and converts between
 * mask/value pairs and bit-pattern strings. The static name lists feed the is* tests, which the
 * NodePredicate classes wrap for the base class's first/next/children helpers. visitNextEntity
 * with getEntityOffset or getEntitySize steps through registers one at a time and finds how far
 * each one advances the address. The parse and string helpers are static and stand alone.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Dendron;
import com.microchip.crownking.Pair;
import com.microchip.crownking.ThreeTuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class edcDendron extends Dendron {
	private static final Logger logger = PackageLoggingImpl.getInstance().getLogger();
	
	/**
	 * Namespace URI that every predicate class below requires before it tests the local name; it
	 * is also passed to the base constructor with the "edc" prefix.
	 */
	final static String strNSURI = "http://crownking/edc";
	public edcDendron() {
		super(strNSURI, "edc");
	}

	/**
	 * Rounds up to whole bytes, e.g. 13 bits gives 13/8 = 1 plus 1 for the remainder, so 2 bytes.
	 */
	public static long bits2bytes(long nBitCount) {
		return nBitCount/8 + (nBitCount%8 != 0 ? 1 : 0);
	}
	/**
	 * Rounds the byte count up to whole locations of nLocSize bytes, then scales by the address
	 * step per location, e.g. 5 bytes, size 2, increment 2 gives (2+1)*2 = 6.
	 */
	public static long bytes2locs(long nByteCount, long nLocSize, long nAddrInc) {
		return (nByteCount/nLocSize + (nByteCount%nLocSize != 0 ? 1 : 0))*nAddrInc;
	}
	/**
	 * Chains both roundings, e.g. 13 bits, size 2, increment 2 gives 2 bytes, then 1 location,
	 * then address span 2.
	 */
	public static long bits2locs(long nBitCount, long nLocSize, long nAddrInc) {
		return bytes2locs(bits2bytes(nBitCount), nLocSize, nAddrInc);
	}

	private static List<String> areaLocalNames = new ArrayList<String>(
			Arrays.asList("VectorArea", "AltVectorArea") );
	private static List<String> placeLocalNames = new ArrayList<String>(
			Arrays.asList("NMMRPlace") );
	private static List<String> zoneLocalNames = new ArrayList<String>(
			Arrays.asList("EmulatorZone", "CalDataZone", 
					"TestZone", "UserZone") );
	private static List<String> sectorLocalNames = new ArrayList<String>(
			Arrays.asList("CodeSector", "AuxCodeSector", "ExtCodeSector", 
					"WORMHoleSector", "ConfigFuseSector", "AltConfigFuseSector",
					"ConfigWORMSector", "RevisionIDSector",
					"DeviceIDSector", "UniqueIDSector", "EBIDataSector", "SQIDataSector",
					"DDRSector", "SPIFlashSector", "DIASector", "DCISector",
					"UserIDSector", "UserOTPSector", 
					"CalDataSector", "EEDataSector", "FlashDataSector",
					"VectorSector", "AuxVectorSector", "AltVectorSector", 
					"ExtVectorSector", "ResetSector", "AuxResetSector", 
					"BACKBUGVectorSector", "BootSector", "BootConfigSector",
					"SFRDataSector", "GPRDataSector", "SystemGPRDataSector", "DPRDataSector",
					"LinearSector", "EmulatorSector", "EDSWindowSector", "HaltVectorSector",
					"ICSPWriteInhibitSector",
					"ExternalSector") );
	/**
	 * Union of the area, place, zone and sector names; static initializers run in source order, so
	 * those four lists already exist when the block below fills this one.
	 */
	private static List<String> regionLocalNames = new ArrayList<String>();
	static {
		regionLocalNames.addAll(areaLocalNames);
		regionLocalNames.addAll(placeLocalNames);
		regionLocalNames.addAll(zoneLocalNames);
		regionLocalNames.addAll(sectorLocalNames);
	}
	/**
	 * AdjustPoint is also in thingLocalNames, so an AdjustPoint node passes both isEntity and
	 * isThing.
	 */
	private static List<String> entityLocalNames = new ArrayList<String>(
			Arrays.asList("Module_ref",
					"Mirror", "Portal",
					"AdjustPoint",
					"SFRDef", "DCRDef", "MuxedSFRDef", 
					"JoinedSFRDef", "SelectSFR", 
					"Register", "RegisterArray") );
	protected static List<String> thingLocalNames = new ArrayList<String>( 
			Arrays.asList("SFRFieldDef", "DCRFieldDef",
					"AdjustPoint") );
	
	
	public static boolean isRegion(Node node) {
		return regionLocalNames.contains(node.getLocalName());
	}
	public static boolean isSector(Node node) {
		return sectorLocalNames.contains(node.getLocalName());
	}
	/**
	 * A subset of the sector names, chosen by exact local-name match.
	 */
	public static boolean isDCRSector(Node node) {
		return node.getLocalName().contentEquals("ConfigFuseSector") 
				|| node.getLocalName().contentEquals("AltConfigFuseSector")
				|| node.getLocalName().contentEquals("WORMHoleSector");
	}
	public static boolean isPlace(Node node) {
		return node.getLocalName().contentEquals("NMMRPlace");
	}

	public static boolean isEntity(Node node) {
		return entityLocalNames.contains(node.getLocalName());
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
		return node.getLocalName().contentEquals("DCRDef") || 
			node.getLocalName().contentEquals("SFRDef");
	}
	public static boolean isNamedLocation(Node node) {
		return node.getLocalName().contentEquals("Register");
	}
	public static boolean isNamedLocationArray(Node node) {
		return node.getLocalName().contentEquals("RegisterArray");
	}

	public static boolean isModuleRef(Node node) {
		return node.getLocalName().contentEquals("Module_ref");
	}
	
	public static boolean isMirror(Node node) {
		return node.getLocalName().contentEquals("Mirror");
	}
	public static boolean isPortal(Node node) {
		return node.getLocalName().equals("Portal");
	}

	public static boolean isThing(Node node) {
		return thingLocalNames.contains(node.getLocalName());
	}
	public static boolean isField(Node node) {
		return node.getLocalName().contentEquals("DCRFieldDef") 
				|| node.getLocalName().contentEquals("SFRFieldDef");
	}
	/**
	 * These two names are in none of the lists, so an alias is never a region, entity or thing.
	 */
	public static boolean isAlias(Node node) {
		return node.getLocalName().contentEquals("LegacyAlias") ||
				node.getLocalName().contentEquals("MigrationAlias");
	}

	/**
	 * Only this predicate is a static nested class; the others are inner classes and need an
	 * edcDendron instance to be created, as the visit methods do.
	 */
	public static class IsRegion implements NodePredicate {
		@Override
		public boolean test(Node node) {
			// Non-element nodes are rejected before any local name or namespace is read.
			if ( node.getNodeType() != Node.ELEMENT_NODE ) return false;
			if ( !node.getNamespaceURI().contentEquals(strNSURI) ) return false;
			return isRegion(node);
		}
	}
	public class IsSector implements NodePredicate {
		@Override
		public boolean test(Node node) {
			if ( node.getNodeType() != Node.ELEMENT_NODE ) return false;
			if ( !node.getNamespaceURI().equals(strNSURI) ) return false;
			return isSector(node);
		}
	}
	public class IsEntity implements NodePredicate {
		@Override
		public boolean test(Node node) {
			if ( node.getNodeType() != Node.ELEMENT_NODE ) return false;
			if ( !node.getNamespaceURI().contentEquals(strNSURI) ) return false;
			return isEntity(node);
		}
	}
	/**
	 * Selects the parts of a joined register that getEntitySize adds up: plain SFRs and muxed
	 * SFRs.
	 */
	public class IsJoinedSFRChild implements NodePredicate {
		@Override
		public boolean test(Node node) {
			if ( node.getNodeType() != Node.ELEMENT_NODE ) return false;
			if ( !node.getNamespaceURI().contentEquals(strNSURI) ) return false;
			return (node.getLocalName().contentEquals("SFRDef") 
					|| node.getLocalName().contentEquals("MuxedSFRDef") );
		}
	}
	public class IsThing implements NodePredicate {
		@Override
		public boolean test(Node node) {
			if ( node.getNodeType() != Node.ELEMENT_NODE ) return false;
			if ( !node.getNamespaceURI().contentEquals(strNSURI) ) return false;
			return isThing(node);
		}		
	}
	public class IsField implements NodePredicate {
		@Override
		public boolean test(Node node) {
			if ( node.getNodeType() != Node.ELEMENT_NODE ) return false;
			if ( !node.getNamespaceURI().equals(strNSURI) ) return false;
			return isField(node);
		}
	}
	public class IsAlias implements NodePredicate {
		@Override
		public boolean test(Node node) {
			if ( node.getNodeType() != Node.ELEMENT_NODE ) return false;
			if ( !node.getNamespaceURI().equals(strNSURI) ) return false;
			return isAlias(node);
		}
	}



	
	public Node visitFirstSector(Node space_node) {
		return first(space_node, new IsSector());
	}
	public Node visitNextSector(Node ref_node) {
		return next(ref_node, new IsSector());
	}
	
	
	
	/**
	 * Returns how far the address moves after this entity. Checks run in a fixed order: joined and
	 * muxed registers first, then selectors, then the attributes nzwidth, offset, nzsize and
	 * begin/end. The first one present wins.
	 */
	public long getEntityOffset(Node node, long nLocSize, long nAddrInc) {
		// Joined and muxed containers add nothing themselves, so they contribute no offset here.
		if ( isComplexReg(node) ) return 0; 
		else if ( isRegSelector(node)) {
			// a selector followed by further entities takes no space of its own
			Node node_next = next(node, new IsEntity());
			if ( node_next != null ) return 0;
			// Otherwise the selector is last, so step past the whole
			// enclosing register
			return getEntitySize(node.getParentNode(), nLocSize, nAddrInc);
		}
		else if ( has(node, "nzwidth") ) {
			// E.g. nzwidth 16, location size 2, increment 1 gives 1 location; with portals "P1 P2"
			// the split gives 2 names, so 1 + 1*2 = 3.
			long locs = bits2locs( 
					getAsLongElse(node, "nzwidth", 0L), 
					nLocSize, nAddrInc );
			// each portal repeats the register's locations
			if ( has(node, "portals") )
				locs += locs * get(node, "portals").split(" +").length;
			return locs;
		}
		else if ( has(node, "offset") ) 
			return getAsLongElse(node, "offset", 0L);
		else if ( has(node, "nzsize") )
			return getAsLongElse(node, "nzsize", 0L);
		else if ( has(node, "begin") && has(node, "end") ) {
			long nBegin = getAsLong(node, "begin");
			long nEnd = getAsLong(node, "end");
			// Span from begin up to end with end not counted, e.g. begin 0x100 and end 0x200 give
			// 0x100.
			return nEnd-nBegin;
		}	
		else return 0;
	}
	/**
	 * Same attribute order as getEntityOffset, but it gives the full size of a joined register
	 * instead of 0 and does not special-case selectors or muxed registers.
	 */
	public long getEntitySize(Node node, long nLocSize, long nAddrInc) {
		long nSize = 0;
		
		if ( isJoinedReg(node) ) {
			// Recurses into each SFRDef or MuxedSFRDef child and sums their sizes, so nested joins
			// add up.
			List<Node> vnodeChild = children(node, new IsJoinedSFRChild());
			for (Node nodeChild : vnodeChild) {
				nSize += getEntitySize(nodeChild, nLocSize, nAddrInc);
			}
			return nSize;	
		}
		else if ( has(node, "nzwidth") ) {
			long locs = bits2locs( 
					getAsLongElse(node, "nzwidth", 0L), 
					nLocSize, nAddrInc );
			// each portal repeats the register's locations
			if ( has(node, "portals") )
				locs += locs * get(node, "portals").split(" +").length;
			return locs;
		}
		else if ( has(node, "offset") ) 
			return getAsLongElse(node, "offset", 0L);
		else if ( has(node, "nzsize") )
			return getAsLongElse(node, "nzsize", 0L);
		else if ( has(node, "begin") && has(node, "end") ) {
			long nBegin = getAsLong(node, "begin");
			long nEnd = getAsLong(node, "end");
			return nEnd-nBegin;
		}	
		else return 0;
	}
	public Node visitFirstEntity(Node node_parent) {
		return first(node_parent, new IsEntity());
	}
	/**
	 * These overloads start from the inherited node field instead of an explicit node.
	 */
	public Node visitFirstEntity() {
		return visitFirstEntity(node);
	}
	/**
	 * Depth-first step to the next entity: optionally into the current node's children, otherwise
	 * to the next sibling, otherwise up to the nearest enclosing entity that has a following
	 * sibling.
	 */
	public Node visitNextEntity(Node node_ref,
			boolean bEnterJoined, boolean bEnterMuxed, boolean bEnterArray) {
		Node node_next = null;

		// descend into joined, muxed or array registers first when requested
		if ( bEnterJoined && isJoinedReg(node_ref) ) {
			node_next = first(node_ref, new IsEntity());
		} else if ( bEnterMuxed && isMuxedReg(node_ref) ) {
			// A muxed register is entered at its first SelectSFR child, and an array at its first
			// Register child, rather than at any entity child.
			node_next = first(node_ref, "SelectSFR" );
		} else if ( bEnterArray 
				&& node_ref.getLocalName().equals("RegisterArray")) {
			node_next = first(node_ref, "Register" );
		}
		if ( node_next != null ) return node_next;
		// if node_ref has siblings, step there first 
		node_next = next(node_ref, new IsEntity());
		if ( node_next != null ) return node_next;
		// if node_ref is a child, step up through the enclosing entities until
		// one of them has a following sibling, and step to it.
		node_ref = node_ref.getParentNode();
		// Climbing stops at the first ancestor that is not an entity, such as a sector; node_next
		// is still null then, so the walk ends with null at the end of the enclosing non-entity
		// parent.
		while ( node_ref != null && isEntity(node_ref) ) {
			node_next = next(node_ref, new IsEntity());
			if ( node_next != null ) return node_next;
			node_ref = node_ref.getParentNode();
		}
		
		return node_next;
	}
	public Node visitNextEntity(
			boolean bEnterJoined, boolean bEnterMuxed, boolean bEnterArray) {
		return visitNextEntity(node, bEnterJoined, bEnterMuxed, bEnterArray);
	}
	public Node visitNextEntity(Node node_ref, boolean bEnterJoined, boolean bEnterMuxed) {
		return visitNextEntity(node_ref, bEnterJoined, bEnterMuxed, false);
	}
	public Node visitNextEntity(boolean bEnterJoined, boolean bEnterMuxed) {
		return visitNextEntity(node, bEnterJoined, bEnterMuxed);
	}
	
	
	/**
	 * Width in bits for a thing: fields use nzwidth and gaps use offset, both 0 when absent; other
	 * nodes give 0.
	 */
	public long getThingWidth(Node node) {
		if ( isField(node) ) 
			return getAsLongElse(node, "nzwidth", 0L);
		else if ( isGap(node) )
			return getAsLongElse(node, "offset", 0L);
		else return 0;
	}
	
	
	
	
	@Deprecated
	public static Pair<Long, Long> parseWhen(String when) {
		final String regex = "^\\(\\w+ *\\& *(\\w+)\\) *== *(\\w+)$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(when);
		
		if ( m.matches() && m.groupCount() == 2 ) {
			return new Pair<Long, Long>(
					str2long(m.group(1)), str2long(m.group(2)) );
		} else {
			logger.severe(String.format(
					"ERROR: Failed to parse edc:when expression: '%s'", when));
			return null;
		}
	}
	
	/**
	 * Same pattern as parseWhen, but a mismatch throws instead of logging and returning null.
	 */
	public static Pair<Long, Long> parseWhen2(String when) {
		final String regex = "^\\(\\w+ *\\& *(\\w+)\\) *== *(\\w+)$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(when);
		
		if ( m.matches() && m.groupCount() == 2 ) {
			return new Pair<Long, Long>(
					str2long(m.group(1)), str2long(m.group(2)) );
		} else {
			throw new RuntimeException(String.format(
					"Failed to parse edc:when expression: '%s'", when));
		}
	}
	
	/**
	 * Accepts "($shadow & mask) == value"; the three groups give the shadow operand after the
	 * dollar sign, the mask and the value, in that order.
	 */
	public static ThreeTuple<Long,Long,Long> parseShadowWhen(String when) {
		final String regex = "^\\(\\$(\\w+) *\\& *(\\w+)\\) *== *(\\w+)$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(when);
		
		if ( m.matches() && m.groupCount() == 3 ) {
			return new ThreeTuple<Long,Long,Long>(
					str2long(m.group(1)), 
					str2long(m.group(2)), 
					str2long(m.group(3)) );
		} else {
			logger.severe(String.format(
					"ERROR: Failed to parse edc:when expression: '%s'", when));
			return null;
		}
	}

	
	/**
	 * Builds the pattern from the low bit upward, putting each new character in front: a set mask
	 * bit shows the value bit and a clear one shows X. E.g. mask 0b101, value 0b100 gives "0",
	 * then "X0", then "1X0".
	 */
	public static String mv2str(long mask, long value) {
		String str = "";
		// Value bits above the highest mask bit still add X characters; the unsigned shifts make
		// negative inputs end after 64 steps.
		while ( mask != 0 || value != 0 ) {
			if ( (mask & 0x0000_0001) != 0 ) str = (value & 0x0000_0001) + str;
			else str = 'X' + str;
			mask = mask >>> 1;
			value = value >>> 1;
		}
		// Both inputs zero leave the string empty, so "0" is returned instead.
		if ( str.length() == 0 ) return "0";
		else return str;
	}
	/**
	 * Reverses mv2str: "1X0" gives mask 0b101 and value 0b100. Upper or lower case X leaves both
	 * bits clear, any other character returns null, and past 64 characters the leading bits are
	 * shifted out.
	 */
	public static Pair<Long, Long> str2mv(String str) {
		long mask  = 0L;
		long value = 0L;
		for (int n = 0; n < str.length(); n++) {
			char c = str.charAt(n);
			mask  <<= 1;
			value <<= 1;
			if ( c == '0' ) {
				mask |= 1L;
			} else if ( c == '1' ) {
				mask  |= 1L;
				value |= 1L;
			} else if ( c != 'X' && c != 'x') {
				return null;
			}
		}
		return new Pair<Long, Long>(Long.valueOf(mask), Long.valueOf(value));
	}
	
	/**
	 * Inverting the mask replaces each character whose mask bit is clear, e.g. "1010" with mask
	 * 0b0011 gives "--10".
	 */
	public static String excludify(String s, long mask) {
		return convertify(s, ~mask, '-');
	}
	public static String convertify(String s, long mask, char c) {
		StringBuilder chars = new StringBuilder(s);
		// Reversing lets index n line up with mask bit n, so bit 0 maps to the rightmost
		// character; e.g. "abcd" with mask 0b0101 becomes "a-c-" when c is '-'.
		chars.reverse();
				
		int n = 0;
		// The length bound ends the loop for a negative mask, whose arithmetic shift never reaches
		// zero.
		while (mask != 0 && n < chars.length() ) {
			if ( (mask & 0x0000_0001) != 0 ) {
				chars.setCharAt(n, c);
			}
			mask >>= 1;
			n++;
		}
		
		chars.reverse();
		return chars.toString();
	}
}
