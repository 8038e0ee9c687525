/*
 * Parses dotted numeric version strings into lists of integers, compares them, and reasons about
 * half-open version ranges [from, to) where a null bound means open-ended. The static helpers
 * format and validate single ranges and range lists. The instance methods test membership and find
 * the range or gap that holds this version, relying on compareTo for every ordering decision.
 * Range lists are expected to be ascending and disjoint, which isGoodRangeList checks and
 * getInterval assumes.
 */
package com.microchip.crownking.opt;

import com.microchip.crownking.Pair;
import com.microchip.crownking.opt.util.StringJoiner;

import java.util.ArrayList;
import java.util.List;

public class Version
    {
    public interface Factory
        {
        public Version create(String version_str);
        public static class Default implements Factory
            {
            public Version create(String version_str)
                { return new Version(version_str); }
            }
        }

    /**
     * Numeric components in order, so "1.10.3" holds [1, 10, 3]; a version built by the
     * no-argument constructor stays empty and sorts before any non-empty version.
     */
    private List<Integer> elements = new ArrayList<Integer>();

    /**
     * Any run of non-digits acts as a separator, so "1.10.3-beta" gives [1, 10, 3] because split
     * drops trailing empty tokens; text that begins with a non-digit, or is empty, yields an empty
     * first token, and parseInt then throws NumberFormatException.
     */
    public Version(String version_str)
        {
        String [] tokens = version_str.split("\\D+");
        for (int n = 0  ;  n < tokens.length  ;  n++)
            elements.add(Integer.parseInt(tokens[n]));
        }

    public Version() {}

    /**
     * Compares component by component numerically, so 1.10 > 1.9; when one version is a prefix of
     * the other the shorter one is smaller, so 1.2 < 1.2.0.
     */
    public int compareTo(Version another)
        {
        for (int n = 0  ;  n < elements.size()  &&  n < another.elements.size()  ;  n++)
            {
            if (elements.get(n) < another.elements.get(n)) return -1;
            if (elements.get(n) > another.elements.get(n)) return 1;
            }

        if (elements.size() < another.elements.size()) return -1;
        if (elements.size() > another.elements.size()) return 1;
        return 0;
        }

    /**
     * Rebuilds the text from the parsed integers only, so "1.02-rc" prints as "1.2".
     */
    public String toString()
        {
        List<String> tokens = new ArrayList<String>();
        for (Integer n : elements)
            tokens.add(n.toString());
        return StringJoiner.join(tokens,".");
        }

    /**
     * Open bounds print as "...", so (2.0, null) becomes "[2.0, ...)".
     */
    static public String formatVersionRange(Pair<Version,Version> range)
        {
        String from = "...", to = "...";
        if (range.first != null) from = range.first.toString();
        if (range.second != null) to = range.second.toString();
        return String.format("[%s, %s)", from, to);
        }

    static public String formatVersionRangeList(List<Pair<Version,Version>> rangeList)
        {
        StringBuilder sb = new StringBuilder();
        for (Pair<Version,Version> range : rangeList)
            {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(formatVersionRange(range));
            }
        return sb.toString();
        }

    /**
     * Open-ended ranges always pass; otherwise the start must be strictly below the end, so the
     * empty range [1.0, 1.0) fails.
     */
    static public boolean isGoodRange(Pair<Version,Version> range)
        {
        if (range.first == null  ||  range.second == null)
            return true;
        return (range.first.compareTo(range.second)  <  0);
        }

    /**
     * An empty list passes; apart from the last range, each range needs a closed upper bound, and
     * apart from the first, each needs a closed lower bound.
     */
    static public boolean isGoodRangeList(List<Pair<Version,Version>> rangeList)
        {
        for (int n = 0  ;  n < rangeList.size()  ;  n++)
            {
            Pair<Version,Version> thisRange = rangeList.get(n);

            if (!isGoodRange(thisRange)) return false;

            if (n+1 < rangeList.size())
                {
                if (thisRange.second == null)
                    return false;

                Pair<Version,Version> nextRange = rangeList.get(n+1);

                if (nextRange.first == null)
                    return false;

                // Strict ordering: touching ranges such as [1, 2) followed by [2, 3) are rejected
                // as well as overlapping ones.
                if (thisRange.second.compareTo(nextRange.first)  >=  0)
                    return false;
                }

            }

        return true;
        }

    /**
     * Lower bound inclusive, upper exclusive: 2.0 is in [2.0, 3.0) but 3.0 is not.
     */
    public boolean isInRange(Pair<Version,Version> range)
        {
        if (range.first == null  &&  range.second == null)
            {
            return true;
            }
        else if (range.first == null)
            {
            if (this.compareTo(range.second)  <  0)
                return true;
            }
        else if (range.second == null)
            {
            if (this.compareTo(range.first)  >=  0)
                return true;
            }
        else
            {
            if (this.compareTo(range.first)  >=  0  &&  this.compareTo(range.second)  <  0)
                return true;
            }

        return false;
        }

    public boolean isInRangeList(List<Pair<Version,Version>> rangeList)
        {
        // An empty list places no restriction, so every version matches.
        if (rangeList.isEmpty())
            return true;

        for (Pair<Version,Version> range : rangeList)
            if (isInRange(range))
                return true;

        return false;
        }

    /**
     * Returns the range holding this version, or the gap around it; with [1, 2) and [3, 4),
     * version 0.5 gives (null, 1), 1.5 gives [1, 2), 2.5 gives [2, 3) and 5 gives (4, null).
     */
    public Pair<Version,Version> getInterval(List<Pair<Version,Version>> rangeList)
        {
        if (rangeList.isEmpty())
            return new Pair<Version,Version>(null, null);

        Pair<Version,Version> firstRange = rangeList.get(0);

        if (firstRange.first != null  &&  this.compareTo(firstRange.first)  <  0)
            /* Return from before-the-beginning to the start of the first range. */
            return new Pair<Version,Version>(null, firstRange.first);

        if (isInRange(firstRange))
            return new Pair<Version,Version>(firstRange);

        // Checks the gap before the range itself so that each candidate is tried in ascending
        // order.
        for (int i = 1  ;  i < rangeList.size()  ;  ++i)
            {
            Pair<Version,Version> range = rangeList.get(i);

            /* Gap between previous range and the current range. */
            Pair<Version,Version> previousGap =
                new Pair<Version,Version>(rangeList.get(i-1).second, range.first);

            if (isInRange(previousGap))
                {
                return previousGap;
                }

            if (isInRange(range))
                return new Pair<Version,Version>(range);
            }

        Pair<Version,Version> lastRange = rangeList.get(rangeList.size() - 1);

        // Reached only when no range or gap matched, which an ascending, disjoint list from
        // isGoodRangeList does not produce below its last upper bound.
        if (lastRange.second != null  &&  this.compareTo(lastRange.second)  <  0)
            {
            /* This version lies before the end of the last range yet in no range or gap. */
            return null;
            }
        else
            {
            /* Return from the end of the last range to after-the-end. */
            return new Pair<Version,Version>(lastRange.second, null);
            }
        }

    }
