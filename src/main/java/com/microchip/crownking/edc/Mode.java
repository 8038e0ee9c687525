/*
 * Maps the starting bit place of each non-gap, non-zero-width field of a mode node to that field
 * node.
 */
package com.microchip.crownking.edc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class Mode extends edcDendron {
	Map<Long, Node> placeOntoField;

	public Mode(Node node) {
		this.node = node;

		placeOntoField = new LinkedHashMap<Long, Node>();

		long place = 0;
		for (Node field_node : children(node, new IsThing())) {
			long width = getThingWidth(field_node);
			if (!isGap(field_node) && (width > 0)) {
				placeOntoField.put(place, field_node);
			}
			// Gaps and zero-width items still advance the place, so widths 3, 2 (gap) and 1 give
			// places 0 and 5.
			place += width;
		}
	}

	public Map<Long, Node> getPlaceOntoField() {
		return placeOntoField;
	}
}
