package com.obdelio.xmledit.xmlutil;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Lexical helpers for XML: names, white space, escapes, encodings.
 */
public final class XMLUtil {
    private XMLUtil() {}

    // -----------------------------------------------------------------------
    // Names
    // -----------------------------------------------------------------------

    public static boolean isNCNameStartChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' ||
            (c >= 0xC0 && c != 0xD7 && c != 0xF7 && c <= 0x2FF) ||
            (c >= 0x370 && c <= 0x1FFF && c != 0x37E) ||
            c == 0x200C || c == 0x200D || (c >= 0x2070 && c <= 0x218F) ||
            (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xDFFF) ||
            (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD);
    }

    /**
     * Tests a character allowed in an NCName but not as its first character.
     */
    public static boolean isNCNameOtherChar(char c) {
        return (c >= '0' && c <= '9') || c == '-' || c == '.' || c == 0xB7 ||
            (c >= 0x300 && c <= 0x36F) || c == 0x203F || c == 0x2040;
    }

    private static boolean isNCNameChar(char c) {
        return isNCNameStartChar(c) || isNCNameOtherChar(c);
    }

    public static boolean isNCName(String s) {
        int length = s.length();
        if (length == 0 || !isNCNameStartChar(s.charAt(0)))
            return false;
        for (int i = 1; i < length; ++i) {
            if (!isNCNameChar(s.charAt(i)))
                return false;
        }
        return true;
    }

    public static boolean isName(String s) {
        int length = s.length();
        if (length == 0)
            return false;
        char c = s.charAt(0);
        if (c != ':' && !isNCNameStartChar(c))
            return false;
        for (int i = 1; i < length; ++i) {
            c = s.charAt(i);
            if (c != ':' && !isNCNameChar(c))
                return false;
        }
        return true;
    }

    public static boolean isNmtoken(String s) {
        int length = s.length();
        if (length == 0)
            return false;
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if (c != ':' && !isNCNameChar(c))
                return false;
        }
        return true;
    }

    /**
     * Tests a Name other than "xml" in any case.
     */
    public static boolean isPITarget(String s) {
        return isName(s) && !s.equalsIgnoreCase("xml");
    }

    /**
     * Turns an element name into a label: "-", "_" and "." become spaces and the
     * first letter is capitalized.
     */
    public static String nameToLabel(String name) {
        String label = name.replace('-', ' ').replace('_', ' ').replace('.', ' ').trim();
        if (label.length() == 0)
            return name;
        return Character.toUpperCase(label.charAt(0)) + label.substring(1);
    }

    private static long idCount;

    /**
     * Returns an NCName that is unique for this session and very unlikely to be used
     * elsewhere.
     */
    public static synchronized String getUniqueId() {
        if (idCount == 0)
            idCount = System.currentTimeMillis();
        return "_" + Long.toString(idCount++, 36);
    }

    // -----------------------------------------------------------------------
    // White space
    // -----------------------------------------------------------------------

    public static boolean isXMLSpace(char c) {
        return c == ' ' || c == '\n' || c == '\t' || c == '\r';
    }

    /**
     * Tests a string made of XML white space only (the empty string included).
     */
    public static boolean isXMLSpace(String s) {
        for (int i = s.length()-1; i >= 0; --i) {
            if (!isXMLSpace(s.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Replaces each white space character by a space.
     */
    public static String replaceWhiteSpace(String s) {
        return s.replace('\n', ' ').replace('\t', ' ').replace('\r', ' ');
    }

    /**
     * Replaces each run of white space by a single space.
     */
    public static String compressWhiteSpace(String s) {
        StringBuffer buffer = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (isXMLSpace(c)) {
                if (!space)
                    buffer.append(' ');
                space = true;
            } else {
                buffer.append(c);
                space = false;
            }
        }
        return buffer.toString();
    }

    /**
     * Like {@link #compressWhiteSpace}, and drops leading and trailing white space.
     */
    public static String collapseWhiteSpace(String s) {
        return compressWhiteSpace(s).trim();
    }

    public static String normalizeAttributeValue(String s) {
        return collapseWhiteSpace(s);
    }

    public static String normalizeAttributeStringValue(String s) {
        return replaceWhiteSpace(s);
    }

    /**
     * Splits a white-space separated list; gives no empty item.
     */
    public static String[] splitList(String s) {
        ArrayList list = new ArrayList();
        int length = s.length();
        int i = 0;
        while (i < length) {
            while (i < length && isXMLSpace(s.charAt(i)))
                ++i;
            int start = i;
            while (i < length && !isXMLSpace(s.charAt(i)))
                ++i;
            if (i > start)
                list.add(s.substring(start, i));
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    // -----------------------------------------------------------------------
    // Characters and escapes
    // -----------------------------------------------------------------------

    private static boolean isXMLChar(char c) {
        return c >= 0x20 ? (c <= 0xFFFD) : (c == '\n' || c == '\t' || c == '\r');
    }

    /**
     * Tests a text made of characters allowed in XML.
     */
    public static boolean checkText(String text) {
        for (int i = text.length()-1; i >= 0; --i) {
            if (!isXMLChar(text.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Turns "\r\n" and "\r" into "\n" and drops the characters not allowed in XML.
     */
    public static String filterText(String text) {
        StringBuffer buffer = new StringBuffer(text.length());
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            char c = text.charAt(i);
            if (c == '\r') {
                if (i+1 < length && text.charAt(i+1) == '\n')
                    continue;
                c = '\n';
            }
            if (isXMLChar(c))
                buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Escapes "&amp;", "&lt;", "&gt;" and '"'.
     */
    public static String escapeXML(String s) {
        StringBuffer buffer = new StringBuffer(s.length() + 10);
        escapeXML(s, buffer);
        return buffer.toString();
    }

    public static void escapeXML(String s, StringBuffer buffer) {
        escapeXML(s.toCharArray(), 0, s.length(), buffer);
    }

    public static void escapeXML(char[] chars, int offset, int length,
                                 StringBuffer buffer) {
        int end = offset + length;
        for (int i = offset; i < end; ++i) {
            char c = chars[i];
            switch (c) {
            case '&': buffer.append("&amp;"); break;
            case '<': buffer.append("&lt;"); break;
            case '>': buffer.append("&gt;"); break;
            case '"': buffer.append("&quot;"); break;
            default: buffer.append(c);
            }
        }
    }

    /**
     * Returns the escaped string between double quotes.
     */
    public static String quoteXML(String s) {
        StringBuffer buffer = new StringBuffer(s.length() + 10);
        buffer.append('"');
        escapeXML(s, buffer);
        return buffer.append('"').toString();
    }

    public static String qxml(String s) {
        return quoteXML(s);
    }

    /**
     * Replaces the predefined entity references and the character references by
     * their characters. Other references are kept.
     */
    public static String unescapeXML(String s) {
        if (s.indexOf('&') < 0)
            return s;
        StringBuffer buffer = new StringBuffer(s.length());
        int length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            int semi;
            if (c != '&' || (semi = s.indexOf(';', i)) < 0) {
                buffer.append(c);
                continue;
            }
            String ref = s.substring(i+1, semi);
            String replacement = null;
            if (ref.equals("lt"))
                replacement = "<";
            else if (ref.equals("gt"))
                replacement = ">";
            else if (ref.equals("amp"))
                replacement = "&";
            else if (ref.equals("quot"))
                replacement = "\"";
            else if (ref.equals("apos"))
                replacement = "'";
            else if (ref.startsWith("#")) {
                try {
                    int code = ref.startsWith("#x") ?
                        Integer.parseInt(ref.substring(2), 16) :
                        Integer.parseInt(ref.substring(1));
                    replacement = new String(Character.toChars(code));
                } catch (IllegalArgumentException ignored) {}
            }
            if (replacement == null) {
                buffer.append(c);
            } else {
                buffer.append(replacement);
                i = semi;
            }
        }
        return buffer.toString();
    }

    // -----------------------------------------------------------------------
    // Encodings
    // -----------------------------------------------------------------------

    /**
     * Returns a Java name of the encoding named <tt>ianaName</tt>, null if unknown.
     */
    public static String ianaToJavaEncoding(String ianaName) {
        return javaToIANAEncoding(ianaName);
    }

    /**
     * Returns the IANA name of the Java encoding <tt>javaName</tt>
     * (e.g. "ISO-8859-1" for "ISO8859_1"), null if unknown.
     */
    public static String javaToIANAEncoding(String javaName) {
        try {
            return Charset.forName(javaName).name();
        } catch (Exception e) {
            return null;
        }
    }
}
