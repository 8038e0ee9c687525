/*
 * Collects the ModuleExclude masks of a Module_ref node by register offset and narrows matching
 * register definitions to them. apply walks joined registers into their SFRDef parts. At an offset
 * that has a mask, excludeBits ANDs the register's impl and rewrites its access, por and mclr
 * strings. It also narrows partially kept fields and replaces fully excluded ones with AdjustPoint
 * nodes.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Pair;
import com.microchip.crownking.Stream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/*
 * Applies the <ModuleExclude> reductions embedded within <Module_ref>
 * to register definitions.
 */
public class ModuleRefReducer extends edcDendron {

	Map<Long, Long> reductions;

	public ModuleRefReducer(Node Module_ref_node) {
		node = Module_ref_node;

		reductions = new LinkedHashMap<Long, Long>();

		for (Node ModuleExclude_node : children(Module_ref_node, "ModuleExclude")) {
			long offset = getAsLong(ModuleExclude_node, "offset");
			long impl = getAsLong(ModuleExclude_node, "impl");

			if (!reductions.containsKey(offset)) {
				reductions.put(offset, impl);
			} else {
				// Several excludes at one offset combine by AND, so impl 0xF0 and 0x3C leave 0x30.
				reductions.put(offset, reductions.get(offset) & impl);
			}
		}
	}

	public void apply(Node reg_node, long offset, PIC pic) {

		if (isJoinedReg(reg_node)) {
			// Each sub-register is checked at the running offset, which then advances by the pic
			// argument's data entity offset for that sub-register.
			long suboffset = offset;
			for (Node subreg_node : children(reg_node, "SFRDef")) {
				apply(subreg_node, suboffset, pic);
				suboffset += pic.getDataEntityOffset(subreg_node);
			}
			return;
		}

		if (!reductions.containsKey(offset)) {
			return;
		}

		excludeBits(reg_node, reductions.get(offset));
	}

	private void excludeBits(Node SFRDef_node, long newImpl) {
		// apply reduced impl mask to reg properties
		long impl = getAsLong(SFRDef_node, "impl") & newImpl;
		put(SFRDef_node, "impl", "0x" + Long.toHexString(impl));

		String access = get(SFRDef_node, "access");
		put(SFRDef_node, "access", excludify(access, newImpl));

		String por = get(SFRDef_node, "por");
		put(SFRDef_node, "por", excludify(por, newImpl));

		String mclr = get(SFRDef_node, "mclr");
		put(SFRDef_node, "mclr", excludify(mclr, newImpl));

		List<Pair<Long, Node>> doomedNodes = new ArrayList<Pair<Long, Node>>();

		Register register = new Register(SFRDef_node);
		for (Node mode_node : register.getModes()) {
			// Modes whose id starts with SIM are left untouched.
			if (get(mode_node, "id").startsWith("SIM"))
				continue;
			Long thingPlace = 0L;
			for (Node thingNode = first(mode_node, new IsThing()); thingNode != null; thingNode = next(thingNode, new IsThing())) {
				Long thingWidth = getThingWidth(thingNode);
				if (!isGap(thingNode)) {
					Long mask = Bitmask.make(thingPlace, thingWidth);
					if ((mask & newImpl) == 0) {
						doomedNodes.add(new Pair<Long, Node>(thingWidth, thingNode));
					} else if ((mask & newImpl) != mask) {
						Stream.println(0,
								String.format("Warning: Module field \'%s.%s\' was excluded partially, but will be retained.", register.getName(), get(thingNode, "cname")));

						// narrow the field's mask (defaulting to all its width's bits) to the
						// impl bits shifted down by the field's place
						Long newMask = getAsLongElse(thingNode, "mask", Bitmask.make(0, thingWidth)) & (newImpl >> (int) ((long) thingPlace));
						put(thingNode, "mask", "0x" + Long.toHexString(newMask));
					}
				}
				thingPlace += thingWidth;
			}
		}

		// fully excluded fields are replaced by an AdjustPoint of the same width
		for (Pair<Long, Node> pair : doomedNodes) {
			Long doomedWidth = pair.first;
			Node doomedNode = pair.second;
			Node AdjustPoint_node = make("AdjustPoint");
			put(AdjustPoint_node, "offset", "0x" + Long.toHexString(doomedWidth));
			doomedNode.getParentNode().replaceChild(AdjustPoint_node, doomedNode);
		}
	}
}
