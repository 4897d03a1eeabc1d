package com.obdelio.xmledit.cssparser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Static helpers of the CSS {@link Scanner} and {@link Parser}: loading, character classes and
 * the conversion of token lexemes to values.
 */
public class ParseUtil {
    /**
     * Returns the whole text found at url, read as UTF-8 (a leading byte order mark is dropped).
     */
    public static String loadSource(URL url) throws IOException {
        return loadSource(url.openStream(), null);
    }

    /**
     * Returns the whole text of in, read in encoding (UTF-8 when null), and closes in.
     */
    public static String loadSource(InputStream in, String encoding) throws IOException {
        String source;
        try {
            source = new String(in.readAllBytes(),
                                (encoding == null) ? "UTF-8" : encoding);
        } finally {
            in.close();
        }
        return source.startsWith("\uFEFF") ? source.substring(1) : source;
    }

    public static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * CSS white space: space, tab, line feed, carriage return and form feed.
     */
    public static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * Replaces the CSS escapes of s: a backslash followed by 1 to 6 hex digits (and one optional
     * white space, "\r\n" counting as one) gives that character; a backslash followed by a
     * newline is dropped (a continued string); a backslash followed by any other character gives
     * that character.
     */
    public static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }

        StringBuffer buffer = new StringBuffer(s.length());
        int length = s.length();
        int i = 0;
        while (i < length) {
            char c = s.charAt(i++);
            if (c != '\\' || i == length) {
                buffer.append(c);
                continue;
            }

            c = s.charAt(i);
            if (isHexDigit(c)) {
                int begin = i;
                while (i < length && i - begin < 6 && isHexDigit(s.charAt(i))) {
                    ++i;
                }
                int code = Integer.parseInt(s.substring(begin, i), 16);
                buffer.appendCodePoint((code > 0x10FFFF) ? 0xFFFD : code);
                if (i < length && isSpace(s.charAt(i))) {
                    if (s.startsWith("\r\n", i)) {
                        ++i;
                    }
                    ++i;
                }
            } else {
                ++i;
                if (c == '\r' && i < length && s.charAt(i) == '\n') {
                    ++i;
                } else if (c != '\n' && c != '\r' && c != '\f') {
                    buffer.append(c);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Identifiers that CSS compares without regard to case are lowercased.
     */
    public static String lexemeToIdent(String lexeme) {
        return unescape(lexeme).toLowerCase();
    }

    public static String lexemeToCaseSensitiveIdent(String lexeme) {
        return unescape(lexeme);
    }

    /**
     * "'it\'s'" gives "it's".
     */
    public static String lexemeToString(String lexeme) {
        return unescape(lexeme.substring(1, lexeme.length() - 1));
    }

    /**
     * "url( 'a b.png' )" gives "a b.png", "url(a.png)" gives "a.png".
     */
    public static String lexemeToURI(String lexeme) {
        int begin = lexeme.indexOf('(') + 1;
        int end = lexeme.lastIndexOf(')');
        while (begin < end && isSpace(lexeme.charAt(begin))) {
            ++begin;
        }
        while (end > begin && isSpace(lexeme.charAt(end - 1))) {
            --end;
        }
        String uri = lexeme.substring(begin, end);
        if (uri.length() > 0 && (uri.charAt(0) == '"' || uri.charAt(0) == '\'')) {
            return lexemeToString(uri);
        }
        return unescape(uri);
    }

    /**
     * "RGB(" gives "rgb".
     */
    public static String lexemeToFunction(String lexeme) {
        return lexemeToIdent(lexeme.substring(0, lexeme.length() - 1));
    }

    /**
     * Returns the lowercased unit that follows the number: "12.5PX" gives "px", "50%" gives "%".
     */
    public static String lexemeToUnit(String lexeme) {
        return lexemeToIdent(lexeme.substring(numberLength(lexeme)));
    }

    /**
     * Returns the number that starts the lexeme ("12.5px" gives 12.5), or NaN if there is none.
     */
    public static double lexemeToNumber(String lexeme) {
        try {
            return Double.parseDouble(lexeme.substring(0, numberLength(lexeme)));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static int numberLength(String lexeme) {
        int i = 0;
        while (i < lexeme.length() &&
               (Character.isDigit(lexeme.charAt(i)) || lexeme.charAt(i) == '.')) {
            ++i;
        }
        return i;
    }

    /**
     * "#rgb" or "#rrggbb" gives {red, green, blue}; anything else gives null.
     */
    public static int[] lexemeToHexColor(String lexeme) {
        String hex = lexeme.substring(1);
        int length = hex.length();
        if (length != 3 && length != 6) {
            return null;
        }
        for (int i = 0; i < length; ++i) {
            if (!isHexDigit(hex.charAt(i))) {
                return null;
            }
        }

        int[] rgb = new int[3];
        for (int i = 0; i < 3; ++i) {
            rgb[i] = (length == 3) ?
                17 * Character.digit(hex.charAt(i), 16) :
                Integer.parseInt(hex.substring(2*i, 2*i + 2), 16);
        }
        return rgb;
    }

    /**
     * "U+A0" gives {0xA0, 0xA0}, "U+0-7F" gives {0, 0x7F} and "U+4??" gives {0x400, 0x4FF}.
     * Returns null when the range is empty or exceeds 0x10FFFF.
     */
    public static int[] lexemeToUnicodeRange(String lexeme) {
        String range = lexeme.substring(2);
        int dash = range.indexOf('-');
        int start, end;
        if (dash >= 0) {
            start = Integer.parseInt(range.substring(0, dash), 16);
            end = Integer.parseInt(range.substring(dash + 1), 16);
        } else {
            start = Integer.parseInt(range.replace('?', '0'), 16);
            end = Integer.parseInt(range.replace('?', 'F'), 16);
        }
        if (start > end || end > 0x10FFFF) {
            return null;
        }
        return new int[] {start, end};
    }

    private static final String[] COLOR_NAMES = {
        "aqua", "black", "blue", "fuchsia", "gray", "green", "lime", "maroon",
        "navy", "olive", "purple", "red", "silver", "teal", "white", "yellow"
    };
    private static final int[] COLOR_VALUES = {
        0x00FFFF, 0x000000, 0x0000FF, 0xFF00FF, 0x808080, 0x008000, 0x00FF00, 0x800000,
        0x000080, 0x808000, 0x800080, 0xFF0000, 0xC0C0C0, 0x008080, 0xFFFFFF, 0xFFFF00
    };

    /**
     * Returns {red, green, blue} for a CSS color keyword (any case), or null.
     */
    public static int[] nameToRGB(String name) {
        for (int i = 0; i < COLOR_NAMES.length; ++i) {
            if (COLOR_NAMES[i].equalsIgnoreCase(name)) {
                int value = COLOR_VALUES[i];
                return new int[] {value >> 16, (value >> 8) & 0xFF, value & 0xFF};
            }
        }
        return null;
    }

    /**
     * Converts the arguments of rgb(): three numbers or three percentages separated by commas.
     * The values are clipped to 0-255. Returns null when the arguments do not have this form.
     */
    public static int[] functionArgumentsToRGB(ValueComponent[] args) {
        if (args.length != 3) {
            return null;
        }

        int[] rgb = new int[3];
        for (int i = 0; i < 3; ++i) {
            ValueComponent arg = args[i];
            if (arg.type != args[0].type ||
                arg.operator != ((i == 0) ? ValueComponent.NONE : ',')) {
                return null;
            }

            double value;
            if (arg.type == ValueComponent.NUMBER) {
                value = arg.numericValue;
            } else if (arg.type == ValueComponent.PERCENTAGE) {
                value = arg.numericValue * 255.0 / 100.0;
            } else {
                return null;
            }
            rgb[i] = (int) Math.round(Math.max(0.0, Math.min(255.0, value)));
        }
        return rgb;
    }
}
