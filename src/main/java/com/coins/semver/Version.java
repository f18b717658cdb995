/*
 * Parses, compares and prints semantic versions. parse cuts the build part at the first '+', then
 * the pre-release at the first '-', splits what is left on dots and fills up to three non-negative
 * numbers, leaving absent ones 0. The constructor turns a null pre-release or build into an empty
 * string, and every later method relies on that. compareTo orders by major, minor and patch, then
 * by pre-release through comparePreRelease. toString always writes all three numbers, so "2.3"
 * prints as "2.3.0".
 */
package com.coins.semver;

/**
 * A semantic version: major.minor.patch with an optional pre-release ("-rc.1") and build ("+42")
 * part. {@link #parse(String)} also takes the short forms "2" and "2.3" (missing parts are 0).
 */
public final class Version implements Comparable<Version> {
    private final int major;
    private final int minor;
    private final int patch;
    private final String preRelease;
    private final String build;

    public Version(int major, int minor, int patch, String preRelease, String build) {
        // Negative parts are refused here too, so a Version built directly holds the same ranges
        // as a parsed one.
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("Negative version number");
        }
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        // The empty string stands for an absent part, so comparePreRelease and toString test
        // isEmpty and need no null checks.
        this.preRelease = preRelease == null ? "" : preRelease;
        this.build = build == null ? "" : build;
    }

    /** @throws IllegalArgumentException when text is null or not a version */
    public static Version parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Version is null");
        }
        String rest = text.trim();
        String build = "";
        // The build is cut off first, so a '-' inside it, as in "1.0+build-7", stays in the build
        // and does not start a pre-release.
        int plus = rest.indexOf('+');
        if (plus >= 0) {
            build = rest.substring(plus + 1);
            rest = rest.substring(0, plus);
        }
        String pre = "";
        // The first '-' starts the pre-release, so "1.0.0-rc-1" keeps "rc-1" as its pre-release.
        int dash = rest.indexOf('-');
        if (dash >= 0) {
            pre = rest.substring(dash + 1);
            rest = rest.substring(0, dash);
        }
        // Limit -1 keeps trailing empty strings, so "1.2." gives ["1","2",""] and parseNumber
        // rejects the empty part instead of split dropping it.
        String[] parts = rest.split("\\.", -1);
        if (parts.length > 3) {
            throw new IllegalArgumentException("Invalid version: " + text);
        }
        // Slots with no matching part stay 0, so "2.3" gives 2.3.0.
        int[] numbers = new int[3];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = parseNumber(parts[i], text);
        }
        return new Version(numbers[0], numbers[1], numbers[2], pre, build);
    }

    private static int parseNumber(String part, String text) {
        // Only ASCII digits get past the loop, although Integer.parseInt would also take other
        // Unicode digits; leading zeros such as "01" still pass.
        if (part.isEmpty()) {
            throw new IllegalArgumentException("Invalid version: " + text);
        }
        for (int i = 0; i < part.length(); i++) {
            if (part.charAt(i) < '0' || part.charAt(i) > '9') {
                throw new IllegalArgumentException("Invalid version: " + text);
            }
        }
        // Text made only of digits can still exceed Integer.MAX_VALUE, for example "2147483648";
        // that NumberFormatException becomes an IllegalArgumentException with it as the cause.
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid version: " + text, ex);
        }
    }

    /** One int that orders as the versions do (pre-release and build left out): 2.3.1 gives 2003001. */
    public int toInt() {
        return major * 1000000 + minor * 1000 + patch;
    }

    /** Semantic version precedence; the build part does not count. */
    @Override
    public int compareTo(Version other) {
        // A field is compared only when all earlier ones are equal, and the build never enters, so
        // 1.0.0+a and 1.0.0+b compare as 0.
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        if (result == 0) {
            result = Integer.compare(patch, other.patch);
        }
        if (result == 0) {
            result = comparePreRelease(preRelease, other.preRelease);
        }
        return result;
    }

    /** A version without a pre-release ranks above one with it; identifiers compare dot by dot. */
    private static int comparePreRelease(String a, String b) {
        // If both are empty this gives 0; Boolean.compare(true, false) is 1, so the release ""
        // ranks above "rc.1".
        if (a.isEmpty() || b.isEmpty()) {
            return Boolean.compare(a.isEmpty(), b.isEmpty());
        }
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        // Identifiers are compared in pairs up to the shorter list; numeric ones go through
        // BigInteger, so digit runs of any length compare by value and "10" ranks above "9".
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            boolean leftNumeric = left[i].matches("[0-9]+");
            boolean rightNumeric = right[i].matches("[0-9]+");
            int result;
            if (leftNumeric && rightNumeric) {
                result = new java.math.BigInteger(left[i]).compareTo(new java.math.BigInteger(right[i]));
            } else if (leftNumeric != rightNumeric) {
                // A numeric identifier ranks below an alphanumeric one: "1" < "alpha".
                result = leftNumeric ? -1 : 1;
            } else {
                // Non-numeric identifiers compare by UTF-16 code units, so "RC" < "rc".
                result = left[i].compareTo(right[i]);
            }
            if (result != 0) {
                return result;
            }
        }
        // When all shared identifiers are equal, the longer list ranks higher: "alpha" <
        // "alpha.1".
        return Integer.compare(left.length, right.length);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(major).append('.').append(minor).append('.').append(patch);
        if (!preRelease.isEmpty()) {
            sb.append('-').append(preRelease);
        }
        if (!build.isEmpty()) {
            sb.append('+').append(build);
        }
        return sb.toString();
    }
}
