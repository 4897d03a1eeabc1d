package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Informations about an <a
 * href="http://www.w3.org/TR/xml-stylesheet/">xml-stylesheet</a>
 * processing instruction. A processing instruction such as
 *
 * <pre>
 * &lt;?xml-stylesheet alternate=&quot;yes&quot;
 * title=&quot;compact&quot; href=&quot;compact.css&quot; type=
 * &quot;text/css&quot;?&gt;
 * </pre>
 *
 * is modeled by an object such as
 *
 * <pre>
 * new StyleSheetInfo(somePathURL, true, &quot;compact&quot;)
 * </pre>
 *
 * Default values for attributes <code>url</code>, <code>type</code>,
 * <code>title</code>, <code>media</code> and <code>charset</code> are
 * <code>null</code>. Attribute <code>alternate</code> defaults to
 * <code>false</code>.
 */
public class StyleSheetInfo {
    /**
     * URL of styesheet. Must not be <code>null</code>.
     */
    public URL url;

    /**
     * Advisory content type, as defined by <a
     * href="https://tools.ietf.org/html/rfc2045">RFC 2045</a>.
     * <code>type</code> is typically set to
     * <code>&quot;text/css&quot;</code>.
     *
     * <p>
     * Must <b>not</b> be <code>null</code> in order for this style sheet to
     * be actually applied.
     * </p>
     *
     * <p>
     * Default value: <code>null</code>.
     * </p>
     */
    public String type;

    /**
     * Alternate style sheet title. Use <code>null</code> to indicate
     * "persistent" style sheets.
     *
     * <p>
     * Default value: <code>null</code>.
     * </p>
     */
    public String title;

    /**
     * Presentation media. <code>media</code> is typically set to
     * "<code>screen</code>" or "<code>print</code>".
     *
     * <p>
     * Default value: <code>null</code>.
     * </p>
     */
    public String media;

    /**
     * Advisory character encoding, as defined in <a
     * href="https://tools.ietf.org/html/rfc2045">RFC 2045</a>.
     *
     * <p>
     * Default value: <code>null</code>.
     * </p>
     */
    public String charset;

    /**
     * <code>true</code> if this style sheet is intended for possible user
     * selection; <code>false</code> if this style sheet is persistent or
     * preferred.
     *
     * <p>
     * Default value: <code>false</code>.
     * </p>
     */
    public boolean alternate;

    /**
     * The CSS which actually defines this style sheet.
     */
    public String content;

    /**
     * Creates an empty, uninitialized StyleSheetInfo.
     */
    public StyleSheetInfo() {
        // Nothing.
    }

    /**
     * Creates a StyleSheetInfo for a text/css style sheet.
     *
     * @param url
     *            see field <code>url</code>
     * @param alternate
     *            <code>true</code> if this style sheet is intended for
     *            possible user selection; <code>false</code> if this style
     *            sheet is persistent or preferred
     * @param title
     *            see field <code>title</code>; use <code>null</code> in
     *            order to indicate that this style sheet is persistent
     */
    public StyleSheetInfo(URL url, boolean alternate, String title) {
        // Only this constructor presets type; the no-arg constructor leaves it null.
        this.url = url;
        type = "text/css";
        this.alternate = alternate;
        this.title = title;
    }

    /**
     * Returns a human-readable representation of this object. For debugging
     * purpose only.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getClass().getName());
        buf.append('[');

        if (url != null) {
            appendField(buf, "url", url);
        }

        if (type != null) {
            appendField(buf, "type", type);
        }

        if (title != null) {
            appendField(buf, "title", title);
        }

        if (media != null) {
            appendField(buf, "media", media);
        }

        if (charset != null) {
            appendField(buf, "charset", charset);
        }

        // alternate is always printed because it has no unset state.
        appendField(buf, "alternate", alternate ? Boolean.TRUE : Boolean.FALSE);

        if (content != null) {
            appendField(buf, "content", content);
        }

        buf.append(']');

        return buf.toString();
    }

    private static final void appendField(StringBuffer buf, String name,
        Object value) {
        if (buf.charAt(buf.length() - 1) != '[') {
            buf.append(',');
        }

        buf.append(name);
        buf.append('=');
        buf.append('\'');
        buf.append(value);
        buf.append('\'');
    }

    /**
     * Returns a human-readable label to be used for this object. May be
     * <code>null</code>.
     */
    public String getLabel() {
        // The title wins. Otherwise the URL base name, without extension and unescaped, is used;
        // for example ".../my%20style.css" gives "my style". Returns null when neither yields a
        // value.
        String label = title;

        if ((label == null) && (url != null)) {
            label = URLUtil.getRawBaseName(url);

            if (label != null) {
                label = URIUtil.unescape(URLPathUtil.trimExtension(label));
            }
        }

        return label;
    }

    private static final StyleSheetInfo[] NO_INFO = new StyleSheetInfo[0];

    /**
     * Returns informations about the <a
     * href="http://www.w3.org/TR/xml-stylesheet/">xml-stylesheet</a>
     * processing instructions actually found at the beginning of a XML
     * document.
     */
    public static StyleSheetInfo[] loadStyleSheetPI(Document document) {
        ArrayList list = new ArrayList();

        // Parse a minimal subset of document's prolog.
        ProcessingInstruction pi;
        URL baseURL = document.getLocation();

        // Scanning stops at the document element, so xml-stylesheet instructions after it are
        // ignored.
        for (Node node = document.getFirstChild(); node != null;
                node = node.getNextSibling()) {
            switch (node.getNodeType()) {
            case Node.PROCESSING_INSTRUCTION:
                pi = (ProcessingInstruction)node;

                if ("xml-stylesheet".equals(pi.getTarget())) {
                    StyleSheetInfo info = new StyleSheetInfo();

                    // Only instructions that parse fully are returned; others are dropped without
                    // error.
                    if (parseStyleSheetPI(pi, baseURL, info)) {
                        list.add(info);
                    }
                }

                break;

            case Node.ELEMENT:

                // Document element reached: the prolog is over.
                return (StyleSheetInfo[])list.toArray(NO_INFO);
            }
        }

        return (StyleSheetInfo[])list.toArray(NO_INFO);
    }

    private static boolean parseStyleSheetPI(ProcessingInstruction pi,
        URL baseURL, StyleSheetInfo styleSheet) {
        // Every field is reset so that a reused object carries nothing over from a previous parse.
        styleSheet.url = null;
        styleSheet.content = null;
        styleSheet.type = null;
        styleSheet.title = null;
        styleSheet.media = null;
        styleSheet.charset = null;
        styleSheet.alternate = false;

        // Parse PI's "pseudo" attributes.
        String[] attrs = pi.getPseudoAttributes();

        for (int i = 0; i < attrs.length; i += 2) {
            String name = attrs[i];
            // Values are trimmed before any comparison, so " yes " counts as "yes".
            String value = attrs[i + 1].trim();

            if ("href".equals(name)) {
                // The href is unescaped and then resolved through XML catalogs against the
                // document location. A malformed URL leaves url null, and the instruction is
                // rejected at the end.
                String unescaped = XMLUtil.unescapeXML(value);

                try {
                    styleSheet.url = XMLCatalogs.resolveURI(unescaped, baseURL);
                } catch (MalformedURLException e) {
                    ; // Ignored: url stays null.
                }
            } else if ("type".equals(name)) {
                styleSheet.type = XMLUtil.unescapeXML(value);
            } else if ("title".equals(name)) {
                styleSheet.title = XMLUtil.unescapeXML(value);
            } else if ("media".equals(name)) {
                styleSheet.media = XMLUtil.unescapeXML(value);
            } else if ("charset".equals(name)) {
                styleSheet.charset = XMLUtil.unescapeXML(value);
            } else if ("alternate".equals(name)) {
                // alternate accepts only the exact values "yes" and "no". Any other value rejects
                // the whole instruction, even when href and type are valid.
                if ("yes".equals(value)) {
                    styleSheet.alternate = true;
                } else if ("no".equals(value)) {
                    styleSheet.alternate = false;
                } else {
                    return false;
                }
            }
        }

        // Both href and type are required; title, media and charset are optional. When an
        // attribute repeats, the last value wins.
        return (styleSheet.url != null) && (styleSheet.type != null);
    }
}
