package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import javax.imageio.ImageIO;

/**
 * Static helpers of {@link StyledViewFactory} and of the view parts it creates.
 */
public final class StyledViewFactoryUtil
{
    /**
     * The fields of StyleSpec, one per style property.
     */
    public static final Field[] STYLE_SPEC_FIELDS = StyleSpec.valueFields();
    public static final int STYLE_SPEC_FIELD_COUNT = STYLE_SPEC_FIELDS.length;

    private static String[] fontFamilies;
    private static final HashMap images = new HashMap();

    /**
     * Converts a length of StyleValue type (5 px ... 12 ex; 0, a plain number, is in pixels) to
     * pixels. An em is the height of the font of fm and an ex half its ascent.
     */
    public static int lengthToPixels(int type, double length, FontMetrics fm,
                                     double screenResolution)
    {
        switch (type) {
        case 6: // in
            length *= screenResolution;
            break;
        case 7: // cm
            length *= screenResolution / 2.54;
            break;
        case 8: // mm
            length *= screenResolution / 25.4;
            break;
        case 9: // pt
            length *= screenResolution / 72.0;
            break;
        case 10: // pc
            length *= screenResolution / 6.0;
            break;
        case 11: // em
            length *= fm.getHeight();
            break;
        case 12: // ex
            length *= fm.getAscent() / 2.0;
            break;
        }

        return (int) Math.rint(length);
    }

    /**
     * Returns 1 as "i", 4 as "iv", 1999 as "mcmxcix" (in upper case unless lowerCase). Numbers
     * below 1 give "".
     */
    public static String numberToRoman(int number, boolean lowerCase)
    {
        StringBuffer buffer = new StringBuffer();
        numberToRoman(number, lowerCase, buffer);
        return buffer.toString();
    }

    private static final int[] ROMAN_VALUES =
        {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] ROMAN_DIGITS =
        {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};

    public static void numberToRoman(int number, boolean lowerCase, StringBuffer buffer)
    {
        for (int i = 0; i < ROMAN_VALUES.length; ++i) {
            for (; number >= ROMAN_VALUES[i]; number -= ROMAN_VALUES[i]) {
                buffer.append(lowerCase ? ROMAN_DIGITS[i] : ROMAN_DIGITS[i].toUpperCase());
            }
        }
    }

    /**
     * Returns 1 as "a", 26 as "z", 27 as "aa" (in upper case unless lowerCase). Numbers below 1
     * give "".
     */
    public static String numberToAlpha(int number, boolean lowerCase)
    {
        StringBuffer buffer = new StringBuffer();
        numberToAlpha(number, lowerCase, buffer);
        return buffer.toString();
    }

    public static void numberToAlpha(int number, boolean lowerCase, StringBuffer buffer)
    {
        int begin = buffer.length();

        for (; number > 0; number = (number - 1) / 26) {
            buffer.insert(begin, (char) ((lowerCase ? 'a' : 'A') + (number - 1) % 26));
        }
    }

    /**
     * Returns the quote opening (or closing when close) a quotation at nesting depth in the
     * language of element (xml:lang): guillemets in French, else double then single quotes.
     */
    public static String nativeQuote(Element element, boolean close, int depth)
    {
        String lang = (element == null) ? null : element.lookupAttribute(Name.XML_LANG, null);

        if (lang != null && lang.startsWith("fr")) {
            return close ? "\u00A0\u00BB" : "\u00AB\u00A0";
        } else if (depth % 2 == 0) {
            return close ? "\u201D" : "\u201C";
        } else {
            return close ? "\u2019" : "\u2018";
        }
    }

    /**
     * Returns the image found at url, null when it cannot be read. Images are cached by URL.
     */
    public static Image fetchImage(URL url)
    {
        String key = url.toExternalForm();

        synchronized (images) {
            if (images.containsKey(key)) {
                return (Image) images.get(key);
            }

            Image image;
            try {
                image = ImageIO.read(url);
            } catch (Exception e) {
                image = null;
            }

            images.put(key, image);
            return image;
        }
    }

    /**
     * Returns the names of the font families available.
     */
    public static String[] getFontFamilies()
    {
        if (fontFamilies == null) {
            fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getAvailableFontFamilyNames();
        }
        return fontFamilies;
    }

    /**
     * Turns a CSS name into a Java name: "date-picker" gives "datePicker", or "DatePicker" when
     * capitalize.
     */
    public static String toJavaName(String name, boolean capitalize)
    {
        StringBuffer buffer = new StringBuffer();
        boolean upper = capitalize;

        for (int i = 0; i < name.length(); ++i) {
            char c = name.charAt(i);

            if (c == '-') {
                upper = true;
            } else {
                buffer.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }

        return buffer.toString();
    }

    /**
     * Reads list, from index start, as pairs of a property name (a string or an identifier) and
     * its value, and returns the StyleSpec they specify. Pairs naming no property are ignored.
     * Returns null when no property is specified.
     */
    public static StyleSpec valueListToStyleSpec(StyleValue[] list, int start)
    {
        StyleSpec spec = null;

        for (int i = start; i + 1 < list.length; i += 2) {
            String name = (list[i].type == StyleValue.TYPE_STRING ||
                           list[i].type == StyleValue.TYPE_IDENTIFIER) ?
                toJavaName(list[i].string, false) : null;

            for (int f = 0; name != null && f < STYLE_SPEC_FIELD_COUNT; ++f) {
                if (STYLE_SPEC_FIELDS[f].getName().equals(name)) {
                    if (spec == null) {
                        spec = new StyleSpec();
                    }
                    try {
                        STYLE_SPEC_FIELDS[f].set(spec, list[i + 1]);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        return spec;
    }
}
