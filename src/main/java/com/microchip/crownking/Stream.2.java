package com.microchip.crownking;

import java.io.PrintStream;

public class Stream {
    public static PrintStream err = System.err;
    /**
     * Non-final, so reassigning it redirects println and format.
     */
    public static PrintStream out = System.out;

    /**
     * If the current verbosity level is at least minVerbosity print s.
     *
     * @param minVerbosity the lowest verbosity level at which s is printed
     * @param s a string to print
     */
    public static void println(int minVerbosity, String s) {
        // At the default level 0, a minVerbosity of 1 or more prints nothing.
        if (getVerbosityLevel() < minVerbosity) return;
        out.println(s);
    }

    /**
     * If the current verbosity level is at least minVerbosity print the formatted string.
     *
     * @param minVerbosity the lowest verbosity level at which the text is printed
     * @param s a format string
     * @param args the format arguments
     */
    public static void format(int minVerbosity, String s, Object... args) {
        if (getVerbosityLevel() < minVerbosity) return;
        out.format(s, args);
    }

    /**
     * Get the verbosity level
     *
     * @return an integer indicating the desired verbosity level.
     */
    public static int getVerbosityLevel() {
        // Read on every call, so changing the property at runtime applies at once. Numbers win
        // over names: "2" gives 2, "verbose" gives 1, and unset or unknown text gives 0.
        String verbosity = System.getProperty("crownking.stream.verbosity");
        if (verbosity == null) return 0;
        try {
            return Integer.parseInt(verbosity);
        } catch (NumberFormatException x) {
            // not a number; try the named levels below
        }
        if (verbosity.equals("very-quiet")) return -2;
        if (verbosity.equals("quiet")) return -1;
        if (verbosity.equals("verbose")) return 1;
        if (verbosity.equals("very-verbose")) return 2;
        return 0;
    }

    @Deprecated
    public static void println1(String s) {
        String verbosity = System.getProperty("crownking.stream.verbosity");
        // Only the exact text "quiet" silences this; "very-quiet" or "-1" still prints.
        if (verbosity != null && verbosity.equals("quiet")) return;
        out.println(s);
    }

    @Deprecated
    public static void println2(String s) {
        String verbosity = System.getProperty("crownking.stream.verbosity");
        // Prints only for the exact text "verbose"; "very-verbose" or "1" stays silent.
        if (verbosity == null || !verbosity.equals("verbose")) return;
        out.println(s);
    }
}
