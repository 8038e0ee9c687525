/*
 * Holds an ordered list of address ranges: the first pair is the target range and the second is
 * the mirror range given to the constructor, and addRange appends more.
 */
package com.microchip.crownking.edc;

import com.microchip.crownking.Pair;

import java.util.ArrayList;
import java.util.List;

public class Mirror {

	private List<Pair<Long, Long>> ranges;

	public Mirror(long target_beginaddr, long target_endaddr, long mirror_beginaddr, long mirror_endaddr) {
		ranges = new ArrayList<Pair<Long, Long>>();
		ranges.add(new Pair<Long, Long>(target_beginaddr, target_endaddr));
		ranges.add(new Pair<Long, Long>(mirror_beginaddr, mirror_endaddr));
	}

	public Pair<Long, Long> getFirstRange() {
		if (ranges.size() < 1)
			return null;
		return new Pair<Long, Long>(ranges.get(0));
	}

	public void addRange(long beginaddr, long endaddr) {
		ranges.add(new Pair<Long, Long>(beginaddr, endaddr));
	}

	public List<Pair<Long, Long>> getRanges() {
		// Returns the live list, so a caller's changes alter later results of getFirstRange and
		// toString.
		return ranges;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (Pair<Long, Long> range : ranges) {
			if (!isFirst) {
				sb.append(", ");
			}
			// Each range is printed as [0x<begin>, 0x<end>); for example, a target from 0x0 to
			// 0x100 prints as [0x0, 0x100).
			sb.append(String.format("[0x%x, 0x%x)", range.first, range.second));
			isFirst = false;
		}
		return sb.toString();
	}
}
