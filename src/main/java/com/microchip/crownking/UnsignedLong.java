/*
 * Delegates to Long.parseUnsignedLong, so values above Long.MAX_VALUE come back as negative longs
 * with the same bits.
 */
package com.microchip.crownking;

public class UnsignedLong {
	public static long parseUnsignedLong(String s, int radix) {
		return Long.parseUnsignedLong(s, radix);
	}
}
