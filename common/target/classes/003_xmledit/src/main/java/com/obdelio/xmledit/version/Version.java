package com.obdelio.xmledit.version;

import com.obdelio.xmledit.util.VersionNumber;

/**
 * Version number of ObdeLio XML Editor.
 */
public final class Version {
    public static final int MAJOR = 3;
    public static final int MINOR = 7;
    public static final int MICRO = 1;
    public static final int LEVEL_TYPE = 2;
    public static final int LEVEL = 0;

    private static VersionNumber versionNumber;
    private static String versionString;

    /**
     * Built lazily and cached; the constants above are its only input.
     */
    public static VersionNumber getVersionNumber() {
        if (versionNumber == null) {
            versionNumber = new VersionNumber(MAJOR, MINOR, MICRO,
                                              LEVEL_TYPE, LEVEL);
        }
        return versionNumber;
    }

    /**
     * AddServiceProviders also builds its compatibility tag from this string. Changing the format
     * changes which tagged providers are accepted.
     */
    public static String getVersionString() {
        if (versionString == null) {
            versionString = getVersionNumber().toString();
        }
        return versionString;
    }
}
