/*
 * Reads memory layout values from a device node's attributes and its optional trait child elements
 * into long fields, which the getters then expose. The constructor takes top-level values first
 * and copies the program location size and address increment into the data pair. ProgramMemTraits
 * (or ConfigFuseMemTraits when that is absent) and DataMemTraits children then override their own
 * pair. Code and test word values come from readMemTraits, and EEData values from their own child.
 * The entity offset and size helpers pair each lookup with the matching program or data location
 * size and address increment.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.ThreeTuple;

import org.w3c.dom.Node;

/*
 * class wrapper around ProgramMemTraits, DataMemTraits, CodeMemTraits, TestMemTraits and EEDataMemTraits
 */
public class MemTraits extends edcDendron {

	protected long nBankCount;

	protected long unimplConfigValue = 1;

	protected long nProgLocSize;

	protected long nProgAddrInc;

	protected long nDataLocSize;

	protected long nDataAddrInc;

	protected long nCodeWordImpl;

	protected long nCodeWordInit;

	protected long nCodeWordSafe;

	protected long nTestWordImpl;

	protected long nTestWordInit;

	protected long nTestWordSafe;

	protected long nHWStackDepth;

	protected long nEEDataMagicOffset = 0;

	protected long nEEDataWordSize = 1;

	public MemTraits(Node node) {
		this.node = node;
		// A missing bankcount yields -1 and a missing hwstackdepth yields 0, which makes
		// hasHWStack false.
		nBankCount = getAsLongElse(node, "bankcount", -1L);
		nHWStackDepth = getAsLongElse(node, "hwstackdepth", 0L);
		nProgLocSize = getAsLongElse(node, "locsize", 1L);
		// Data values start as copies of the top-level program values, so a node without
		// DataMemTraits uses them; for example, top-level locsize 2 and no DataMemTraits give both
		// sizes 2.
		nDataLocSize = nProgLocSize;
		nProgAddrInc = getAsLongElse(node, "addrinc", 1L);
		nDataAddrInc = nProgAddrInc;

		Node node_ProgramMemTraits = first(node, "ProgramMemTraits");
		if (node_ProgramMemTraits == null) {
			// fall back to ConfigFuseMemTraits
			node_ProgramMemTraits = first(node, "ConfigFuseMemTraits");
		}
		if (node_ProgramMemTraits != null) {
			// Inside a found child, each missing attribute falls back to 1, not to the top-level
			// value: a ProgramMemTraits with no locsize sets the program size to 1 even when the
			// top level said 2.
			nProgLocSize = getAsLongElse(node_ProgramMemTraits, "locsize", 1L);
			nProgAddrInc = getAsLongElse(node_ProgramMemTraits, "addrinc", 1L);
			unimplConfigValue = getAsLongElse(node_ProgramMemTraits, "unimplval", 1L);
		}

		Node node_DataMemTraits = first(node, "DataMemTraits");
		if (node_DataMemTraits != null) {
			nDataLocSize = getAsLongElse(node_DataMemTraits, "locsize", 1L);
			nDataAddrInc = getAsLongElse(node_DataMemTraits, "addrinc", 1L);
		}

		// readMemTraits reads the node field, so the assignment at the start of the constructor
		// must come first.
		ThreeTuple<Long, Long, Long> tuple = readMemTraits("CodeMemTraits");

		nCodeWordImpl = tuple.first;
		nCodeWordInit = tuple.second;
		nCodeWordSafe = tuple.third;

		tuple = readMemTraits("TestMemTraits");
		nTestWordImpl = tuple.first;
		nTestWordInit = tuple.second;
		nTestWordSafe = tuple.third;

		Node node_EEDataMemTraits = first(node, "EEDataMemTraits");
		if (node_EEDataMemTraits != null) {
			nEEDataMagicOffset = getAsLongElse(node_EEDataMemTraits, "magicoffset", 0L);
			nEEDataWordSize = getAsLongElse(node_EEDataMemTraits, "wordsize", 1L);
		}
	}

	/**
	 * Returns (wordimpl, wordinit, wordsafe) from the first child with the given local name; when
	 * that child or one of its attributes is absent, the value is 0xff.
	 */
	private ThreeTuple<Long, Long, Long> readMemTraits(String localName) {
		long wordImpl = 0xff;
		long wordInit = 0xff;
		long wordSafe = 0xff;

		Node node_xMemTraits = first(node, localName);
		if (node_xMemTraits != null) {
			wordImpl = getAsLongElse(node_xMemTraits, "wordimpl", 0xffL);
			wordInit = getAsLongElse(node_xMemTraits, "wordinit", 0xffL);
			wordSafe = getAsLongElse(node_xMemTraits, "wordsafe", 0xffL);
		}
		return new ThreeTuple<Long, Long, Long>(wordImpl, wordInit, wordSafe);
	}

	public Node getNode() {
		return node;
	}

	public long getBankCount() {
		return nBankCount;
	}

	public long getUnimplConfigValue() {
		return unimplConfigValue;
	}

	public long getProgLocSize() {
		return nProgLocSize;
	}

	public long getProgAddrInc() {
		return nProgAddrInc;
	}

	public long getDataLocSize() {
		return nDataLocSize;
	}

	public long getDataAddrInc() {
		return nDataAddrInc;
	}

	public long getCodeWordImpl() {
		return nCodeWordImpl;
	}

	public long getCodeWordInit() {
		return nCodeWordInit;
	}

	public long getTestWordInit() {
		return nTestWordInit;
	}

	public boolean hasHWStack() {
		return nHWStackDepth != 0;
	}

	public long getHWStackDepth() {
		return nHWStackDepth;
	}

	public boolean hasEEDataMagic() {
		// A magic offset of 0, the default when EEDataMemTraits or its magicoffset is absent,
		// counts as no magic.
		return nEEDataMagicOffset != 0;
	}

	public long getEEDataMagicOffset() {
		return nEEDataMagicOffset;
	}

	public long getEEDataWordSize() {
		return nEEDataWordSize;
	}

	public long getProgEntityOffset(Node node) {
		return getEntityOffset(node, nProgLocSize, nProgAddrInc);
	}

	public long getProgEntitySize(Node node) {
		return getEntitySize(node, nProgLocSize, nProgAddrInc);
	}

	public long getDataEntityOffset(Node node) {
		return getEntityOffset(node, nDataLocSize, nDataAddrInc);
	}

	public long getDataEntitySize(Node node) {
		return getEntitySize(node, nDataLocSize, nDataAddrInc);
	}
}
