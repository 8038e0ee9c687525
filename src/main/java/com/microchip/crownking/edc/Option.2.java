/*
 * Wraps an option node that is either a single masked value parsed from its when attribute or a
 * value range with min and max, depending on whether the node's local name contains ValueRange.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Pair;

import org.w3c.dom.Node;

public class Option extends edcDendron {
	protected boolean isRange = false;

	public Option(Node node) {
		this.node = node;

		if (this.node.getLocalName().contains("ValueRange")) {
			isRange = true;
		}
	}

	public String getName() {
		return get(node, "cname");
	}

	public String getDesc() {
		return get(node, "desc");
	}

	public boolean isHidden() {
		return getAsBooleanElse(node, "ishidden", false);
	}

	public boolean isIDEHidden() {
		return getAsBooleanElse(node, "isidehidden", false);
	}

	/**
	 * Each accessor re-parses when on every call; mask, value and pattern return null for ranges,
	 * while min and max return null otherwise.
	 */
	public Long getMask() {
		if (isRange) {
			return null;
		}
		Pair<Long, Long> pair = parseWhen(get(node, "when"));
		return pair.first;
	}

	public Long getValue() {
		if (isRange) {
			return null;
		}
		Pair<Long, Long> pair = parseWhen(get(node, "when"));
		return pair.second;
	}

	public String getPattern() {
		if (isRange) {
			return null;
		}
		Pair<Long, Long> pair = parseWhen(get(node, "when"));
		return mv2str(pair.first, pair.second);
	}

	public boolean isRange() {
		return isRange;
	}

	public Long getMinValue() {
		if (!isRange) {
			return null;
		}
		return getAsLong("min");
	}

	public Long getMaxValue() {
		if (!isRange) {
			return null;
		}
		return getAsLong("max");
	}
}
