package com.microchip.crownking.edc;

public class Bitmask {

    // Make a bitmask knowing the place and the width.
    // A negative width yields an empty mask.
    public static long make(long place, long width) {

        // early exit conditions
        if (width < 0) {
            return 0x00L;
        }

        // Widths of 64 or more give all ones, because a Java long shift uses only the low six bits
        // of its count. For example, place 4 and width 3 give 0x70.
        long mask = (64 <= width) ? -1L : (1L << (int) width) - 1L;
        mask <<= (int) place;

        return mask;
    }
}
