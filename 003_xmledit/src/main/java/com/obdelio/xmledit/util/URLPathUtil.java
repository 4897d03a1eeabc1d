package com.obdelio.xmledit.util;

/**
 * Helpers for the '/'-separated paths of URLs.
 */
public final class URLPathUtil {
    private URLPathUtil() {}

    /**
     * Returns the last segment of a path ("c.xml" for "/a/b/c.xml", "" for "/a/").
     */
    public static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns the extension of the last segment, without the dot; "" if none.
     */
    public static String extension(String path) {
        String name = baseName(path);
        int dot = name.lastIndexOf('.');
        return (dot <= 0) ? "" : name.substring(dot + 1);
    }

    /**
     * Removes the extension (with its dot) of the last segment, if any.
     */
    public static String trimExtension(String path) {
        int length = extension(path).length();
        return (length == 0 && !path.endsWith(".")) ? path :
            path.substring(0, path.length() - length - 1);
    }
}
