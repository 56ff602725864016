// Stand-in for the host IDE's version value: "major.minor.micro[.qualifier]" parsing and display.
package com.ti.common.project.core;

public class Version {

    public final int major;
    public final int minor;
    public final int micro;
    private final String qualifier;

    /**
     * Parses "major.minor.micro[.qualifier]". Missing or non-numeric numeric parts become 0;
     * everything after the third dot is the qualifier. Never throws.
     */
    public Version(String text) {
        String[] parts = text != null ? text.trim().split("\\.", 4) : new String[0];
        this.major = parseNumber(parts, 0);
        this.minor = parseNumber(parts, 1);
        this.micro = parseNumber(parts, 2);
        this.qualifier = parts.length > 3 && !parts[3].isEmpty() ? parts[3] : null;
    }

    private static int parseNumber(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    /** Returns "major.minor.micro[.qualifier]". */
    public String toDisplayString() {
        return toDisplayString(true);
    }

    /** Returns "major.minor.micro", followed by ".qualifier" when requested and present. */
    public String toDisplayString(boolean includeQualifier) {
        String s = major + "." + minor + "." + micro;
        if (includeQualifier && qualifier != null) {
            s += "." + qualifier;
        }
        return s;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Version)) {
            return false;
        }
        Version other = (Version) obj;
        return major == other.major && minor == other.minor && micro == other.micro
            && java.util.Objects.equals(qualifier, other.qualifier);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(major, minor, micro, qualifier);
    }

    @Override
    public String toString() {
        return toDisplayString(true);
    }
}
