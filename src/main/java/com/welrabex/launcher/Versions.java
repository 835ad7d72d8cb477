package com.welrabex.launcher;

import java.util.Arrays;

/** Compares dotted-number versions such as 1.10.0. */
public final class Versions {
    private Versions() {}

    /** Is {@code a} later than {@code b}? A malformed version, as a manifest may carry, is never newer. */
    public static boolean isNewer(String a, String b) {
        try {
            return Arrays.compare(parse(a), parse(b)) > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int[] parse(String version) {
        if (!version.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("Bad version " + version);
        }
        return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
}
