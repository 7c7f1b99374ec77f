/*
 * Parses a dotted string into an array of integers. Versions are ordered by comparing those
 * numbers position by position, with the shorter array padded with zeros.
 */
package com.landatra.umassbustrack.tools;

/**
 * A dotted version number such as "1.0.10". Parts compare as numbers, left to right, and a missing
 * part counts as 0, so "1.0.10" is newer than "1.0.9" and "1.0" equals "1.0.0".
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String version) {
        // Each part must be a whole number, optionally surrounded by spaces; anything else makes
        // parseInt throw NumberFormatException. split drops trailing empty parts, so "1.0." reads
        // as 1, 0.
        String[] strings = version.split("\\.");
        parts = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            parts[i] = Integer.parseInt(strings[i].trim());
        }
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            // The first differing part decides: for 1.0.10 against 1.0.9 the loop stops at 10
            // versus 9.
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }
}
