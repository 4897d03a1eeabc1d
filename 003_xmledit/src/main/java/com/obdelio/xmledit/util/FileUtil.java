package com.obdelio.xmledit.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * File and URL helpers.
 */
public final class FileUtil {
    private FileUtil() {}

    /**
     * Returns the absolute "file:" URL of a file (a directory ends with "/"), or
     * null if the conversion fails.
     */
    public static URL fileToURL(File file) {
        try {
            return file.getAbsoluteFile().toURI().toURL();
        } catch (Exception e) {
            return null;
        }
    }

    public static URL fileToURL(String fileName) {
        return fileToURL(new File(fileName));
    }

    /**
     * Returns the file of a "file:" URL, or null for any other URL.
     */
    public static File urlToFile(URL url) {
        if (!"file".equals(url.getProtocol()))
            return null;
        try {
            return new File(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8"));
        } catch (Exception e) {
            return new File(url.getPath());
        }
    }

    public static URL urlOrFile(String s) {
        return urlOrFile(s, false, false);
    }

    /**
     * Returns <tt>s</tt> as an absolute URL, else as the URL of a file name.
     *
     * @param trim trim <tt>s</tt> first
     * @param mustExist return null if the file does not exist
     * @return the URL or null
     */
    public static URL urlOrFile(String s, boolean trim, boolean mustExist) {
        if (trim)
            s = s.trim();
        if (s.length() == 0)
            return null;
        int colon = s.indexOf(':');
        if (colon > 1) {
            try {
                return new URL(s);
            } catch (MalformedURLException ignored) {}
        }
        File file = new File(s);
        if (mustExist && !file.exists())
            return null;
        return fileToURL(file);
    }

    public static String defaultEncoding() {
        return Charset.defaultCharset().name();
    }

    public static byte[] loadBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    public static String loadString(String fileName) throws IOException {
        return loadString(new File(fileName), defaultEncoding());
    }

    public static String loadString(File file, String encoding) throws IOException {
        return new String(loadBytes(file), encoding);
    }

    public static String loadString(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            return new String(loadBytes(in), defaultEncoding());
        } finally {
            in.close();
        }
    }

    private static byte[] loadBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return loadBytes(in);
        } finally {
            in.close();
        }
    }

    public static void saveBytes(byte[] bytes, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    public static void saveString(String s, File file) throws IOException {
        saveBytes(s.getBytes(defaultEncoding()), file);
    }

    /**
     * Copies <tt>in</tt> to <tt>out</tt> and closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    public static void copyFile(URL source, File target) throws IOException {
        InputStream in = source.openStream();
        OutputStream out;
        try {
            out = new FileOutputStream(target);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        copy(in, out);
    }

    public static boolean isGzipped(byte[] bytes) {
        return bytes.length >= 2 && (bytes[0] & 0xFF) == 0x1F && (bytes[1] & 0xFF) == 0x8B;
    }

    /**
     * Returns the extension of a file name, without the dot; "" if there is none.
     */
    public static String fileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < fileName.lastIndexOf(File.separatorChar) || dot < fileName.lastIndexOf('/'))
            return "";
        return fileName.substring(dot+1);
    }

    /**
     * Returns the directory part of a file name ("." if there is none).
     */
    public static String fileDirName(String fileName) {
        String parent = new File(fileName).getParent();
        return (parent == null) ? "." : parent;
    }

    /**
     * Returns the media type of a Content-Type header ("text/xml" for
     * "text/xml; charset=UTF-8"), lower case.
     */
    public static String contentTypeToMediaType(String contentType) {
        int semi = contentType.indexOf(';');
        String type = (semi < 0) ? contentType : contentType.substring(0, semi);
        type = type.trim().toLowerCase();
        return (type.length() == 0) ? null : type;
    }

    /**
     * Returns the Java charset name given by the charset parameter of a
     * Content-Type header, or null.
     */
    public static String contentTypeToCharsetName(String contentType) {
        String[] params = contentType.split(";");
        for (int i = 1; i < params.length; ++i) {
            String p = params[i].trim();
            if (p.regionMatches(true, 0, "charset=", 0, 8)) {
                String name = p.substring(8).trim();
                if (name.length() > 1 && name.charAt(0) == '"')
                    name = name.substring(1, name.length()-1);
                try {
                    return Charset.forName(name).name();
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
}
