package com.obdelio.xmledit.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL helpers. "Raw" results keep the %HH escapes of the URL.
 */
public final class URLUtil {
    private URLUtil() {}

    public static InputStream openStream(URL url) throws IOException {
        return openStream(url, true);
    }

    public static InputStream openStream(URL url, boolean useCaches)
        throws IOException {
        return openConnection(url, useCaches).getInputStream();
    }

    public static URLConnection openConnection(URL url, boolean useCaches)
        throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(useCaches);
        return connection;
    }

    /**
     * Returns the last modification date of the resource, 0 if unknown.
     */
    public static long lastModified(URL url) {
        File file = FileUtil.urlToFile(url);
        if (file != null)
            return file.lastModified();
        try {
            URLConnection connection = openConnection(url, false);
            long date = connection.getLastModified();
            InputStream in = connection.getInputStream();
            in.close();
            return date;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Returns the last segment of the path ("" for a directory), or null if the
     * URL has no path.
     */
    public static String getRawBaseName(URL url) {
        String path = url.getPath();
        return (path.length() == 0) ? null : URLPathUtil.baseName(path);
    }

    /**
     * Returns the extension of the last segment of the path, or null if it has
     * none.
     */
    public static String getRawExtension(URL url) {
        String name = getRawBaseName(url);
        String extension = (name == null) ? "" : URLPathUtil.extension(name);
        return (extension.length() == 0) ? null : extension;
    }

    public static URL trimFragment(URL url) {
        if (url.getRef() == null)
            return url;
        String s = url.toExternalForm();
        try {
            return new URL(s.substring(0, s.indexOf('#')));
        } catch (MalformedURLException e) {
            return url;
        }
    }

    /**
     * Returns the URL of the directory containing the resource, or null.
     *
     * @param isDirectory a URL whose path ends with "/" is its own directory
     */
    public static URL getDirectory(URL url, boolean isDirectory) {
        String path = url.getPath();
        int slash = (path.endsWith("/") && !isDirectory) ?
            path.lastIndexOf('/', path.length() - 2) : path.lastIndexOf('/');
        if (slash < 0)
            return null;
        try {
            return new URL(url, path.substring(0, slash + 1));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static URL getDirectory(URL url) {
        return getDirectory(url, true);
    }

    /**
     * Returns the URL of the root directory: protocol, authority and "/".
     *
     * @param withDrive for a "file:" URL whose path starts with a drive letter
     * ("/C:/"), include it
     */
    public static URL getRoot(URL url, boolean withDrive) {
        String path = url.getPath();
        String root = "/";
        if (withDrive && "file".equals(url.getProtocol()) && path.length() >= 4 &&
            path.charAt(2) == ':' && path.charAt(3) == '/')
            root = path.substring(0, 4);
        try {
            return new URL(url, root);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static String getRelativeRawPath(URL url, URL base) {
        return getRelativeRawPath(url, base, true);
    }

    /**
     * Returns the raw path of <code>url</code> relative to the directory of
     * <code>base</code> (e.g. "../c/d.xml"), or null if they do not share a root.
     *
     * @param keepQueryAndFragment append the query and fragment of
     * <code>url</code>
     */
    public static String getRelativeRawPath(URL url, URL base,
                                            boolean keepQueryAndFragment) {
        if (!url.getProtocol().equals(base.getProtocol()) ||
            !MiscUtil.eq(url.getAuthority(), base.getAuthority()))
            return null;
        String path = url.getPath();
        String basePath = base.getPath();
        if (!path.startsWith("/") || !basePath.startsWith("/"))
            return null;

        String[] segments = StringUtil.split(path, '/');
        String[] baseSegments = StringUtil.split(basePath, '/');
        int common = 0;
        while (common < segments.length - 1 && common < baseSegments.length - 1 &&
               segments[common].equals(baseSegments[common]))
            ++common;
        if (common <= 1 && "file".equals(url.getProtocol()) &&
            segments.length > 1 && segments[1].endsWith(":") &&
            !segments[1].equalsIgnoreCase(baseSegments.length > 1 ? baseSegments[1] : ""))
            return null;

        StringBuffer buffer = new StringBuffer();
        for (int i = common; i < baseSegments.length - 1; ++i)
            buffer.append("../");
        for (int i = common; i < segments.length; ++i) {
            if (i > common)
                buffer.append('/');
            buffer.append(segments[i]);
        }
        if (keepQueryAndFragment) {
            if (url.getQuery() != null)
                buffer.append('?').append(url.getQuery());
            if (url.getRef() != null)
                buffer.append('#').append(url.getRef());
        }
        return buffer.toString();
    }

    /**
     * Returns <code>url</code> relative to <code>base</code> if possible, its
     * absolute form otherwise.
     */
    public static String toRelativeForm(URL url, URL base) {
        String relative = (base == null) ? null : getRelativeRawPath(url, base);
        return (relative == null) ? url.toExternalForm() : relative;
    }

    /**
     * Resolves <code>href</code> against <code>path</code> (a URI relative to
     * <code>base</code>) and returns the result relative to <code>base</code> if
     * possible.
     */
    public static String toRelativeForm(String path, String href, URL base) {
        try {
            return toRelativeForm(new URL(new URL(base, path), href), base);
        } catch (MalformedURLException e) {
            return href;
        }
    }

    /**
     * Returns a form of the URL for users: the file name of a "file:" URL, the
     * unescaped URL otherwise.
     */
    public static String toDisplayForm(URL url) {
        File file = FileUtil.urlToFile(url);
        return (file != null) ? file.getPath() : URIUtil.unescape(url.toExternalForm());
    }

    public static String toLabel(URL url) {
        return toDisplayForm(url);
    }
}
