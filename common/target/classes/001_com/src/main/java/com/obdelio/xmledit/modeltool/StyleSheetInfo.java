package com.obdelio.xmledit.modeltool;

/**
 * A representation for processing instructions where
 * <code>target</code> is <code>xml-stylesheet</code> [see <a
 * href="http://www.w3.org/TR/xml-stylesheet/">xml-stylesheet</a>]
 */
public class StyleSheetInfo {
    /**
     * Target name, <code>xml-stylesheet</code>.
     */
    public final static String PROPERTY = "xml-stylesheet";

    /**
     * <code>href</code> value, the location, relative to the source
     * document (e.g. "mystyle.css" or "book.xsl").
     */
    public String href;

    /**
     * Like every field here, this is public, has no accessor and starts as null; alternate starts
     * as false. Nothing in this class keeps the fields consistent, e.g. url is not recomputed when
     * href changes.
     */
    public String content;

    /**
     * An URL, resolved according to the base URL of the document,
     * given in <code>href</code>.
     *
     * <p>For example, if href is "mystyle.css" and the base URL of
     * the document is
     * "http://host/dir/subdir/toto.xml", <code>url</code> is
     * "http://host/dir/subdir/mystyle.css".
     */
    public String url;

    /**
     * stylesheet type
     */
    public String type;

    /**
     * <code>title</code> value
     */
    public String title;

    /**
     * <code>media</code> value
     */
    public String media;

    /**
     * <code>charset</code> value
     */
    public String charset;

    /**
     * Indicates whether this stylesheet is an alternate stylesheet
     */
    public boolean alternate;
}
