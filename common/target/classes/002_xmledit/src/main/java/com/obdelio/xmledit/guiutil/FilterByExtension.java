package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter based on file extension.
 * A typical use of this class would be:
 * <pre>
 *     FilterByExtension filter = new FilterByExtension("html");
 *     JFileChooser chooser = ...;
 *     chooser.addChoosableFileFilter(filter);
 *     // Set the filter as the currently selected filter.
 *     chooser.setFileFilter(filter);
 *     ....
 * </pre>
 * or,
 * <pre>
 *     JFileChooser chooser = ...;
 *     FilterByExtension filter = new FilterByExtension(new String[]{"html", "htm"});
 *     chooser.addChoosableFileFilter(filter);
 *     // Set the filter as the currently selected filter.
 *     chooser.setFileFilter(filter);
 *     ....
 * </pre>
 *
 * @see javax.swing.JFileChooser
 */
public final class FilterByExtension extends FileFilter {
    /**
     * Each entry is lower case with a leading dot, and the array is sorted. For example, {"html",
     * "HTM"} becomes {".htm", ".html"}, so filters built from the same extensions in any order are
     * equal.
     */
    private String[] suffixes;

    /**
     * Returns null when the URL has no extension or an empty one. The raw extension is unescaped
     * first.
     */
    public static FilterByExtension create(URL url) {
        String extension = URLUtil.getRawExtension(url);
        if (extension != null) {
            extension = URIUtil.unescape(extension);
        }

        if (extension == null || extension.length() == 0) {
            return null;
        }

        return new FilterByExtension(extension);
    }

    public static FilterByExtension create(File file) {
        String extension = FileUtil.fileExtension(file.getPath());
        if (extension.length() == 0) {
            return null;
        }

        return new FilterByExtension(extension);
    }

    /**
     * Creates a new file chooser filter that filters out all files 
     * except those with the given extension.
     *
     * @param ext the extension to filter by.
     */
    public FilterByExtension(String ext) {
        this(new String[] {ext});
    }

    /**
     * Creates a new file chooser filter that filters out all files 
     * except those with one of the given extensions.
     *
     * @param exts list extensions to filter by.
     */
    public FilterByExtension(String[] exts) {
        // A dot is always prepended, so passing ".xml" gives "..xml". A null entry throws.
        suffixes = new String[exts.length];

        for (int i = 0; i < exts.length; ++i)
            suffixes[i] = new StringBuffer().append(".").
                append(exts[i].toLowerCase()).toString();

        // Because of the sort, getFileNameSuffix returns the alphabetically first suffix, not the
        // first one given. For example, {"html", "htm"} gives ".htm".
        Arrays.sort(suffixes);
    }

    /**
     * Returns the (first!) extension accepted by this filter.
     */
    public String getFileNameSuffix() {
        // Throws when the filter was built from an empty array.
        return suffixes[0];
    }

    /**
     * Returns the internal array itself.
     */
    public String[] getFileNameSuffixes() {
        return suffixes;
    }

    /**
     * Accepts ext with or without its dot, in any case: "XML" and ".xml" both match ".xml".
     */
    public boolean acceptsExtension(String ext) {
        String e;

        if (ext.startsWith(".")) {
            e = ext;
        } else {
            e = new StringBuffer().append(".").append(ext).toString();
        }

        e = e.toLowerCase();

        for (int i = 0; i < suffixes.length; ++i) {
            if (suffixes[i].equals(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Directories are always accepted. Names are matched by lower-case suffix, so "a.tar.GZ" is
     * accepted by ".gz".
     */
    public boolean accept(File f) {
        if (f.isDirectory())
            return true;

        String name = f.getName().toLowerCase();

        for (int i = 0; i < suffixes.length; ++i)
            if (name.endsWith(suffixes[i]))
                return true;

        return false;
    }

    /**
     * Suffixes are shown upper case and without dots, for example {".htm", ".html"} gives
     * "HTM,HTML".
     */
    public String getDescription() {
        String[] extensions = new String[suffixes.length];

        for (int i = 0; i < suffixes.length; ++i)
            extensions[i] = suffixes[i].substring(1).toUpperCase();

        return Msg.msg("FBE.fileWithExtension", 
                       StringUtil.join(extensions, ","));
    }

    public String toString() {
        return getDescription();
    }

    /**
     * XOR does not depend on order and, as in equals, follows the sorted suffixes, so equal
     * filters get equal hash codes.
     */
    public int hashCode() {
        int value = suffixes[0].hashCode();

        for (int i = 1; i < suffixes.length; ++i) {
            value = value ^ suffixes[i].hashCode();
        }

        return value;
    }
    
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof FilterByExtension)) {
            return false;
        }
        
        FilterByExtension other = (FilterByExtension) obj;
        if (suffixes.length != other.suffixes.length) {
            return false;
        }

        for (int i = 0; i < suffixes.length; ++i) {
            if (!suffixes[i].equals(other.suffixes[i])) {
                return false;
            }
        }

        return true;
    }
}
