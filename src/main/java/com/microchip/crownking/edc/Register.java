package com.microchip.crownking.edc;

import com.microchip.crownking.Dendron;
import com.microchip.crownking.FDOM;
import com.microchip.crownking.ThreeTuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Class Register.
 */
public class Register extends edcDendron {

	/**
	 * Instantiates a new register.
	 *
	 * @param node the node
	 */
	public Register(Node node) {
		// Must be set before initBitfields(), which resolves local names from this node.
		this.node = node;
		initBitfields();
	}

	/**
	 * Gets the local name of the ModeList element.
	 * 
	 * @return the ModeList local name - or null in case of an invalid instance
	 */
	public String getModeListLocalName() {
		// For nodes other than SFRDef, JoinedSFRDef or DCRDef the names stay null, so this check
		// runs again on every call.
		if (null == strModeListLocalName) // needed because getter can be
											// called before ctor completes
			initLocalNames();
		return strModeListLocalName;
	}

	/**
	 * Gets the local name of the Mode element.
	 * 
	 * @return the Mode local name - or null in case of an invalid instance
	 */
	public String getModeLocalName() {
		if (null == strModeLocalName) // needed because getter can be called
										// before ctor completes
			initLocalNames();
		return strModeLocalName;
	}

	/**
	 * Gets the local name of the field element (character).
	 * 
	 * @return the field local name - or null in case of an invalid instance
	 */
	public String getFieldLocalName() {
		if (null == strFieldLocalName) // needed because getter can be called
										// before ctor completes
			initLocalNames();
		return strFieldLocalName;
	}

	// unfortunately, different local names of node elements can result in
	// identical function calls
	// (e.g. a SFRFieldDef or an AdjustPoint element). Therefore we need to
	// store
	// element local names explicitly.
	String strModeListLocalName;
	String strModeLocalName;
	String strFieldLocalName;

	private void initLocalNames() {
		if (node.getLocalName().equals("JoinedSFRDef") || node.getLocalName().equals("SFRDef")) {
			strModeListLocalName = "SFRModeList";
			strModeLocalName = "SFRMode";
			strFieldLocalName = "SFRFieldDef";
		} else if (node.getLocalName().equals("DCRDef")) {
			strModeListLocalName = "DCRModeList";
			strModeLocalName = "DCRMode";
			strFieldLocalName = "DCRFieldDef";
		}
	}

	/**
	 * Matches the first element in the edc namespace whose id starts with "DS".
	 */
	class IsPrimaryMode implements Dendron.NodePredicate {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.microchip.crownking.Dendron.NodePredicate#test(org.w3c.dom.Node)
		 */
		@Override
		public boolean test(Node node) {
			if (Node.ELEMENT_NODE != node.getNodeType())
				return false; // only elements
			if (!node.getNamespaceURI().contentEquals("http://crownking/edc"))
				return false;
			if (!Register.this.get(node, "id").startsWith("DS"))
				return false;
			return true;
		}
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return get(node, "cname");
	}

	/**
	 * Gets the impl.
	 *
	 * @return the impl
	 */
	public long getImpl() {
		// note - getAsLong will barf if impl isn't a number
		return getAsLong(node, "impl");
	}

	/**
	 * Gets the width.
	 *
	 * @return the width
	 */
	public long getWidth() {
		// note - getAsLong will barf if nzwidth isn't a number
		return getAsLong(node, "nzwidth");
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public long getSize() {
		// note - getAsLong will barf if nzwidth isn't a number
		return bits2bytes(getAsLong(node, "nzwidth"));
	}

	/**
	 * Checks if is hidden.
	 *
	 * @return true, if is hidden
	 */
	public boolean isHidden() {
		return getAsBooleanElse(node, "ishidden", false);
	}

	/**
	 * Checks if is hidden from ide.
	 *
	 * @return true, if is hidden from ide
	 */
	public boolean isHiddenFromIDE() {
		return isHidden() || getAsBooleanElse(node, "isidehidden", false);
	}

	/**
	 * Checks if is visible.
	 *
	 * @param memoryValue the memory value
	 * @return true, if is visible
	 */
	public boolean isVisible(Long memoryValue) {

		ThreeTuple<Long, Long, Long> tuple = getVisibilityTuple();
		if (null == tuple)
			return false;

		// Visible when the masked memory value equals the expected value. Example: mask 0x0F and
		// value 0x03 make 0x13 visible, because 0x13 & 0x0F = 0x03. memoryValue must not be null.
		return (memoryValue.longValue() & tuple.second.longValue()) == tuple.third.longValue();
	}

	/**
	 * Gets the visibility tuple.
	 *
	 * @return the visibility tuple
	 */
	public ThreeTuple<Long, Long, Long> getVisibilityTuple() {

		Node parentNode = node.getParentNode();
		if (null == parentNode)
			return null;
		// A visibility condition exists only for a register directly inside a SelectSFR.
		if (!is(parentNode, "SelectSFR"))
			return null;

		if (has(parentNode, "when"))
			return parseShadowWhen(get(parentNode, "when"));

		// no "when" attribute on SelectSFR - find sibling with "when" attribute
		// (prefer previous sibling, otherwise next sibling)
		String when = "";
		// The previous sibling is tried first. The next sibling is tried only if the previous one
		// is missing or yields an empty condition.
		Node siblingNode = FDOM.previous(parentNode, "SelectSFR");
		if (siblingNode != null)
			when = get(siblingNode, "when");
		if (when.equals("")) {
			siblingNode = FDOM.next(parentNode, "SelectSFR");
			if (siblingNode != null)
				when = get(siblingNode, "when");
		}
		if (when.equals(""))
			return null; // no luck from either sibling

		// the sibling's condition is inverted within its mask
		ThreeTuple<Long, Long, Long> inverseResult = parseShadowWhen(when);
		// Example: sibling mask 0x0F and value 0x03 give 0x0C for this register. The address and
		// mask are kept.
		inverseResult.third = ~inverseResult.third & inverseResult.second;
		return inverseResult;
	}

	/**
	 * Gets the visibility addr.
	 *
	 * @return the visibility addr
	 */
	public Long getVisibilityAddr() {
		ThreeTuple<Long, Long, Long> tuple = getVisibilityTuple();
		if (null == tuple)
			return null;
		return tuple.first;
	}

	/**
	 * Gets the visibility mask.
	 *
	 * @return the visibility mask
	 */
	public Long getVisibilityMask() {
		ThreeTuple<Long, Long, Long> tuple = getVisibilityTuple();
		if (null == tuple)
			return null;
		return tuple.second;
	}

	/**
	 * Gets the visibility value.
	 *
	 * @return the visibility value
	 */
	public Long getVisibilityValue() {
		ThreeTuple<Long, Long, Long> tuple = getVisibilityTuple();
		if (null == tuple)
			return null;
		return tuple.third;
	}

	/**
	 * Gets a list of the AliasDef nodes that are children of this Register
	 * instance.
	 *
	 * @return the aliases
	 */
	public List<Node> getAliases() {
		Node AliasList_node = first(node, "AliasList");
		if (AliasList_node == null)
			return new ArrayList<Node>();

		return children(AliasList_node, new IsAlias());
	}

	/**
	 * Gets the mode with id.
	 *
	 * @param modeID the mode id
	 * @return the mode with id
	 */
	public Mode getModeWithID(String modeID) {
		// Returns null when there is no mode list or no mode with this id. modeID must not be
		// null.
		Node modelist_node = FDOM.first(node, getModeListLocalName());
		if (modelist_node == null)
			return null;

		for (Node mode_node : FDOM.children(modelist_node, getModeLocalName())) {
			if (modeID.equals(FDOM.get2(mode_node, "id", "")))
				return new Mode(mode_node);
		}

		return null;
	}

	/**
	 * Gets the primary SFR/DCR mode.
	 *
	 * @return the primary mode
	 */
	public Node getMode() {
		// get <SFRModeList> child of node:
		String modeListLocalName = getModeListLocalName();
		if (null == modeListLocalName)
			return null;
		Node node_ModeList = first(node, modeListLocalName);
		if (null == node_ModeList)
			return null;
		// find primary <SFRMode>:
		return first(node_ModeList, new IsPrimaryMode());
	}

	/**
	 * Gets the SFR/DCR modes list.
	 *
	 * @return the modes
	 */
	public List<Node> getModes() {
		String modeListLocalName = getModeListLocalName();
		if (null == modeListLocalName)
			return new ArrayList<Node>();
		Node node_ModeList = first(node, modeListLocalName);
		if (null == node_ModeList)
			return new ArrayList<Node>();

		return children(node_ModeList, getModeLocalName());
	}

	/**
	 * Filled once by the constructor. primaryBitfields holds only the entries from the first mode
	 * and is a subset of allBitfields.
	 */
	protected List<Bitfield> primaryBitfields = new ArrayList<Bitfield>();
	protected List<Bitfield> allBitfields = new ArrayList<Bitfield>();

	/**
	 * Gets a list of all bitfields that belong to register in a specific peripheral.
	 *
	 * @param peripheralID the peripheral ID
	 * @return a list of bitfields
	 */
	public List<Bitfield> getBitfieldsWithPeripheralID(String peripheralID) {
		// The peripheral ID is a whitespace-separated list, and only whole tokens match. Example:
		// "ADC1 ADC2" matches "ADC2" but not "ADC".
		return allBitfields.stream().filter(bitfield -> Arrays.asList(bitfield.getPeripheralID().split("\\s+")).contains(peripheralID))
												.collect(Collectors.toList());
	}

	/**
	 * Gets a list of all bitfields that belong to register in a specific mode.
	 *
	 * @param modeID the mode ID
	 * @return a list of bitfields
	 */
	public List<Bitfield> getBitfieldsWithModeID(String modeID) {
		return allBitfields.stream().filter(bitfield -> bitfield.getModeID().equals(modeID))
				.collect(Collectors.toList());
	}

	/**
	 * Gets a list of Bitfields, discarding any bit width information.
	 *
	 * @return the bitfields
	 */
	public List<Bitfield> getBitfields() {
		// Returns the register's own list, so changes made by a caller are seen by later calls.
		return primaryBitfields;
	}

	/**
	 * Gets the place onto field map.
	 *
	 * @return the place onto field
	 */
	@Deprecated
	public Map<Long, Node> getPlaceOntoField() {
		if (null == mPlaceOntoField)
			initFieldMap();
		return mPlaceOntoField;
	}

	/**
	 * The first mode in document order counts as the primary one.
	 */
	private void initBitfields() {
		// get <SFRModeList> child of SFRDef node:
		Node modelist_node = FDOM.first(node, getModeListLocalName());
		if (modelist_node == null)
			return;

		// for each mode:
		int modeIndex = 0;
		for (Node mode_node : FDOM.children(modelist_node, getModeLocalName())) {
			initBitfieldsInMode(mode_node, (modeIndex == 0));
			modeIndex++;
		}
	}

	private void initBitfieldsInMode(Node mode_node, final boolean isPrimaryMode) {
		final String mode_id = FDOM.get2(mode_node, "id", "");
		// getAttributeNS returns an empty string when the attribute is absent.
		final String mode_memberofperipheral = ((Element) mode_node).getAttributeNS(ltxNamespaceURI,
				"memberofperipheral");
		createAndAddBitfields(isPrimaryMode, mode_node, mode_id, mode_memberofperipheral);
	}

	private void createAndAddBitfields(final boolean isPrimaryMode, Node mode_node, final String mode_id,
			final String mode_memberofperipheral) {
		// Place is the bit offset from the LSb. Example: widths 3 (field), 2 (non-field) and 4
		// (field) give places 0 and 5.
		long bitfield_place = 0;
		for (Node bitfield_node : FDOM.children(mode_node, new IsBitfieldishElement())) {
			long bitfield_width = getThingWidth(bitfield_node);
			if (0 < bitfield_width && isField(bitfield_node)) {
				Bitfield bitfield = createBitfieldFromNode(bitfield_node, bitfield_place, mode_id,
						mode_memberofperipheral);
				addBitfieldToLists(bitfield, isPrimaryMode);
			}
			// Advances for every element, including zero-width and non-field ones, so later fields
			// keep their bit position.
			bitfield_place += getThingWidth(bitfield_node);
		}
	}

	private static class IsBitfieldishElement implements FDOM.ElementPredicate {
		final String namespaceURI = "http://crownking/edc";
		final List<String> localNames = Arrays.asList("SFRFieldDef", "DCRFieldDef", "AdjustPoint");

		public boolean isSatisfiedBy(Node node) {
			return (Node.ELEMENT_NODE == node.getNodeType() && namespaceURI.equals(node.getNamespaceURI())
					&& localNames.contains(node.getLocalName()));
		}
	}

	private Bitfield createBitfieldFromNode(Node bitfield_node, long bitfield_place, final String mode_id,
			final String mode_memberofperipheral) {
		Bitfield bitfield = new Bitfield(bitfield_node);
		bitfield.setPlace(bitfield_place);
		bitfield.setModeID(mode_id);
		bitfield.setPeripheralID(mode_memberofperipheral);
		return bitfield;
	}

	private void addBitfieldToLists(Bitfield bitfield, boolean isPrimaryMode) {
		allBitfields.add(bitfield);
		if (isPrimaryMode)
			primaryBitfields.add(bitfield);
	}

	protected Map<Long, Node> mPlaceOntoField; // declare here - does not need
												// guaranteed initialisation
												// order

	private void initFieldMap() {
		// Built lazily from the mode returned by getMode(), not from the first mode used by
		// initBitfields().
		mPlaceOntoField = new LinkedHashMap<Long, Node>();

		// get reg node:
		Node node_mode = getMode();
		if (null == node_mode)
			return;

		// read SFR bits (from LSb to MSb):
		long nPlace = 0;
		for (Node node_thing = first(node_mode, new IsThing()); node_thing != null; node_thing = next(node_thing,
				new IsThing())) {
			long nWidth = getThingWidth(node_thing);
			if (0 < nWidth) {
				// only non-empty things
				if (isField(node_thing)) {
					// only real fields:
					mPlaceOntoField.put(nPlace, node_thing);
				}
			}
			nPlace += nWidth;
		}
	}

	protected boolean hasPortals = false;
	protected List<String> portalNames;
	private static final String ltxNamespaceURI = "http://crownking/ltx";
	private static final String ltxNamespacePrefix = "ltx";

	/**
	 * Parsed once. Empty and "-" tokens are still kept in portalNames but do not set hasPortals.
	 * Example: "- A" gives ["-", "A"] and true, while "-" gives ["-"] and false.
	 */
	private void initPortals() {
		if (null != portalNames)
			return;
		portalNames = new ArrayList<String>(); // only once
		String portals = get(node, "portals");
		for (String token : portals.trim().split(" +")) {
			if (!"".equals(token) && !"-".equals(token))
				hasPortals = true; // there are at least some portals, if
									// portalNames gets filled
			portalNames.add(token);
		}

	}

	/**
	 * Checks for portals.
	 *
	 * @return true, if successful
	 */
	public boolean hasPortals() {
		initPortals();
		return hasPortals;
	}

	/**
	 * Gets the portal names.
	 *
	 * @return the portal names
	 */
	public List<String> getPortalNames() {
		initPortals();
		return portalNames;
	}

	/**
	 * Gets the registers below this register: the SFRDef nodes of a muxed register, or the SFR children of a
	 * joined register, where muxed children are expanded one level.
	 *
	 * @return the descendant registers
	 */
	public List<Node> getDescendantRegisters() {

		List<Node> results = new ArrayList<Node>();
		// One SFRDef is taken per SelectSFR, and a SelectSFR without one is skipped.
		if (isMuxedReg(node)) {
			// muxed register:
			List<Node> SelectSFR_nodes = children("SelectSFR");
			for (Node SelectSFR_node : SelectSFR_nodes) {
				Node SFRDef_node = first(SelectSFR_node, "SFRDef");
				if (null != SFRDef_node)
					results.add(SFRDef_node);
			}
		} else if (isJoinedReg(node)) {
			// joined register:
			for (Node childNode : children(new IsJoinedSFRChild())) {
				if (isSFR(childNode))
					results.add(childNode);
				else if (isMuxedReg(childNode))
					results.addAll(new Register(childNode).getDescendantRegisters()); // recurse
																						// a
																						// level
			}
		}

		return results;
	}

	private List<String> peripheralIDs;

	/**
	 * Gets a list of one or more IDs of peripherals to which the register is associated
	 *
	 * @return a list of peripheral IDs
	 */
	public List<String> getPeripheralIDs() {
		// registers are associated to peripherals in either of two ways:
		// (1) no modes in a register -> memberofperipheral is in register node.
		// (2) one or more modes in a register -> memberofperipheral is in each mode node - but NOT in register node.

		if (peripheralIDs == null) {
			// Computed once and cached. Register-level tokens come first, then tokens from each
			// mode in order. Empty and repeated tokens are dropped.
			peripheralIDs = new ArrayList<>();
			List<String> texts = new ArrayList<>();
			// get memberofperipheral from register node.
			// this is how we tie back the register to peripheral in case there are no modes.
			// note that we can retrieve from more than one node, so we accumulate in "texts"
			texts.add(((Element) node).getAttributeNS(ltxNamespaceURI, "memberofperipheral"));
			// If there are some modes, we need to iterate over them to extract the memberofperipheral
			// note that in this case we also get the peripheralIDs from the dive into the register node - this
			// might duplicate some peripheral ID we already have, but that works out just fine (we will see)
			Node modelist_node = FDOM.first(node, getModeListLocalName());
			if (modelist_node != null) {
				for (Node mode_node : FDOM.children(modelist_node, getModeLocalName()))
					texts.add(((Element)mode_node).getAttributeNS(ltxNamespaceURI, "memberofperipheral"));
			}

			// parse the attribute values into ID tokens while weeding out possible duplicates
			for (String text : texts)
				for (String token : text.split("\\s+"))
					if (0 != token.length() && !peripheralIDs.contains(token))
						peripheralIDs.add(token);
		}

		return peripheralIDs;
	}
}
