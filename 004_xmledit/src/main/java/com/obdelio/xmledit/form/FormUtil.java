/*
 * Static helpers that turn stylesheet parameter values into what the form renderers need: derived
 * styles, list items, URLs, images, pixel lengths and data type codes. They also work out text
 * baselines for value editor views, which EnhancedFieldRenderer uses for its own baselines.
 * Relative strings are resolved against the scope element's location. Failed conversions return
 * null, -1 or a caller-given default instead of throwing.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ListDataType;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.styledview.ViewParameters;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.AnyURIType;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;

import java.awt.Color;
import java.awt.FontMetrics;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Various utilities.
 */
public final class FormUtil implements DataTypes {
    public static Style valueListToStyle(
        StyledViewFactory factory,
        StyleValue[] list, 
        Style baseStyle,
        Element scope) {
        // Returns null when the list has at most one value or cannot be read as a style spec;
        // otherwise the spec is applied onto baseStyle.copy() as the target.
        if(list.length <= 1) {
            return null;
        }

        StyleSpec spec =
            StyledViewFactoryUtil.valueListToStyleSpec(list, 0);
        if(spec == null) {
            return null;
        }

        Style style = baseStyle.copy();
        factory.specToStyle(spec, baseStyle, 46, scope, style, 
            new ViewParameters());
        return style;
    }

    /**
     * Returns base-line (offset from top, in pixel) of a single-line text 
     * vertically centered in the specified view. 
     */
    public static int getBaseLine(ValueEditorVP vp) {
        // Example: with a view height of 30, ascent 12 and descent 4, the text height is 16 and
        // the baseline is (30 - 16)/2 + 12 = 19. A view only 10 pixels high cannot fit the text
        // and gets -1.
        FontMetrics metrics = vp.getFontMetrics(vp.getStyle().font);
        int ascent = metrics.getAscent();
        int height = ascent + metrics.getDescent();
        
        if(vp.height < height) {
            return -1;
        }
        return (vp.height - height)/2 + ascent;
    }

    /**
     * Returns base-line (offset from top, in pixel) of the 1st or of the last
     * line of N single-line texts stacked vertically.
     */
    public static int getBaseLine(
        ValueEditorVP vp, 
        int nbLines, 
        boolean getLastLine) {
        // A zero or negative line count has no baseline.
        if(nbLines <= 0) {
            return -1;
        }
        
        FontMetrics metrics = vp.getFontMetrics(vp.getStyle().font);
        int ascent = metrics.getAscent();
        int height = ascent + metrics.getDescent();
        
        // Each line gets an equal slice of the view; integer division drops any leftover pixels.
        int eachHeight = vp.height/nbLines;
        
        if(eachHeight < height) {
            return -1;
        }
        
        // Example: with height 60, three lines, ascent 12 and descent 4, each slice is 20 and the
        // first baseline is (20 - 16)/2 + 12 = 14; the last line adds 2 × 20 to give 54.
        int baseLine = (eachHeight - height)/2 + ascent;
        if(getLastLine) {
            baseLine += (nbLines - 1)*eachHeight;
        }
        
        return baseLine;
    }

    /**
     * Converts the specified array of style values passed by a style into a 
     * list of items. Each item consists of a label and a value attached to this
     * label. Returns null if there are no items.
     */
    public static ListItem[] parametersToItems(
        StyleValue[] parameters, 
        Style style, 
        StyledViewFactory factory,
        Element scope, 
        Name scopeBindingName) {
        // Parse parameters.

        String[] labels = null;
        String[] values = null;

        // Pairs are read as a name then a value. A null name skips its pair, but a non-identifier
        // name makes the whole result null.
        int len = (parameters.length/2)*2;

        for(int i = 0; i < len; i += 2) {
            StyleValue name = parameters[i];

            if(name == null) {
                continue;
            }

            if(name.type != StyleValue.TYPE_IDENTIFIER) {
                return null;
            }

            String nameStr = name.string;
            StyleValue value = parameters[i + 1];

            if("labels".equals(nameStr)) {
                // Both labels and values are given as one newline-separated string and split by
                // parseList.
                labels = parseList(value, scope);
            } else if("values".equals(nameStr)) {
                values = parseList(value, scope);
            }
        }

        // If values is null, try to see if scopeBindingName maps to an
        // enumerated type.

        if(values == null) {
            // With no explicit values, the enumerated values of the bound data type are used
            // instead, taking the item type for list types and formatting each value as text in
            // the scope.
            DataType dataType = 
                DocumentTypeUtil.getDataType(scope, scopeBindingName);

            if(dataType != null) {
                if(dataType instanceof ListDataType) {
                    dataType = ((ListDataType)dataType).getItemDataType();
                }
                
                Data[] enumValues = dataType.getEnumeratedValues();

                if(enumValues != null) {
                    values = new String[enumValues.length];
                    for(int i = 0; i < enumValues.length; ++i) {
                        values[i] = enumValues[i].formatData(scope);
                    }
                }
            }
        }

        int nbItems;

        // No values at all, or an empty values list, gives null.
        if(values != null && (nbItems = values.length) != 0) {
            ListItem[] items = new ListItem[nbItems];

            // Labels not matching the number of values are ignored.

            if(labels != null && labels.length != nbItems) {
                // Example: three values with two labels gives three items built from the values
                // alone.
                labels = null;
            }

            if(labels != null) {
                for(int i = 0; i < nbItems; i++) {
                    items[i] = new ListItem(labels[i], values[i]);
                }
            } else {
                for(int i = 0; i < nbItems; i++) {
                    items[i] = new ListItem(values[i]);
                }
            }

            return items;
        } else {
            return null;
        }
    }

    private static final String[] parseList(StyleValue spec, Element scope) {
        // Returns null when the value yields no string.
        String spec_str = spec.stringValue(scope);
        if(spec_str != null) {
            return StringUtil.split(spec_str, '\n');
        } else {
            return null;
        }
    }

    /**
     * Converts the specified style value to an URL.
     */
    public static URL styleValueToURL(StyleValue value, Element scope) {
        URL url = null;

        // Type 22 is parsed as a complete URL with no base. Every other type is turned into a
        // string and resolved against the scope element's location, or parsed on its own when
        // scope is null. Malformed input gives null.
        switch(value.type) {
        case 22:
            try {
                url = new URL(value.string);
            } catch(MalformedURLException e) {
                // Ignored.
            }
            break;
        default:
            String s = value.stringValue(scope);
            if(s != null) {
                URL baseURL = (scope == null) ? null : scope.getLocation();
                
                try {
                    url = new URL(baseURL, s);
                } catch(MalformedURLException e) {
                    // Ignored.
                }
            }
            break;
        }

        return url;
    }

    /**
     * Converts the specified style value to an image. The style value may be
     * an "icon" function (e.g., "icon(warning 0xFF0000 0xFFFFCB)"), an URL,
     * one of the standard icon keywords or a string resolved against the 
     * location of the scope element.
     */
    public static java.awt.Image styleValueToImage(
        StyleValue value, 
        Element scope,
        Style style) {
        java.awt.Image image = null;
        URL url = null;

        // A type 28 value named "icon" is drawn from its arguments, and any other function name
        // gives null. Type 22 values and plain strings become URLs that are fetched below.
        switch(value.type) {
        case 28:
            if("icon".equals(value.string)) {
                image = iconToImage(value.list, style);
            }
            break;
        case 22:
            try {
                url = new URL(value.string);
            } catch(MalformedURLException e) {
                // Ignored.
            }
            break;
        default:
            switch(value.keyword) {
            // Keyword codes 67, 68 and 69 select built-in icons 1, 2 and 3, coloured with the
            // style's colour and background colour.
            case 67:
                image = Icon.get(1, style.color, style.backgroundColor);
                break;
            case 68:
                image = Icon.get(2, style.color, style.backgroundColor);
                break;
            case 69:
                image = Icon.get(3, style.color, style.backgroundColor);
                break;
            default:
                String s = value.stringValue(scope);
                if(s != null) {
                    URL baseURL = (scope == null) ? null : scope.getLocation();
                    
                    try {
                        url = new URL(baseURL, s);
                    } catch(MalformedURLException e) {
                        // Ignored.
                    }
                }
                break;
            }
            break;
        }

        // An image already built from an icon or keyword is not replaced, and a fetch error of any
        // kind leaves the result null.
        if(image == null && url != null) {
            try {
                image = StyledViewFactoryUtil.fetchImage(url);
            } catch(Exception e) {
                // Ignored.
            }
        }
        
        return image;
    }

    /**
     * Only lists of one to three arguments are read; with any other count the name stays null and
     * the result is null.
     */
    private static java.awt.Image iconToImage(StyleValue[] list, Style style) {
        String name = null;
        Color fillColor = null;
        Color outlineColor = null;

        switch(list.length) {
        // The cases fall through, so three arguments set the outline colour, the fill colour and
        // the name, while one argument sets only the name.
        case 3:
            outlineColor = list[2].colorValue();
            // Fall through.
        case 2:
            fillColor = list[1].colorValue();
            // Fall through.
        case 1:
            name = list[0].stringValue();
            break;
        }

        if(name == null) {
            return null;
        }

        // Missing colours fall back to the style: icon(warning) alone is filled with style.color
        // and outlined with style.backgroundColor.
        if(fillColor == null) {
            fillColor = style.color;
        }
            
        if(outlineColor == null) {
            outlineColor = style.backgroundColor;
        }
        
        return Icon.get(name, fillColor, outlineColor);
    }

    /**
     * Converts the specified style value to pixels. Returns defaultPixels if
     * the value cannot be converted.
     */
    public static int styleValueToPixels(
        StyleValue value, 
        Element scope,
        StyledViewFactory viewFactory,
        Style style,
        int defaultPixels) {
        short unit = -1;
        double len = 0.0;

        // Type 0 numbers are taken as pixels (unit 5), and types 5 to 12 already carry their unit
        // code as the type; anything else is parsed from its text form.
        switch(value.type) {
        case 0:
            unit = 5;
            len = value.number;
            break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            unit = value.type;
            len = value.number;
            break;
        default:
            String str = value.stringValue(scope);
            if(str != null) {
                str = str.trim();
                
                // A known two-letter suffix is cut off before parsing, and text without one is
                // taken as pixels. Example: " 1.5in " trims to "1.5in", gets unit 6 and parses
                // 1.5, while "12" stays 12 pixels.
                int cut = 2;
                if(str.endsWith("px")) {
                    unit = 5;
                } else if(str.endsWith("in")) {
                    unit = 6;
                } else if(str.endsWith("cm")) {
                    unit = 7;
                } else if(str.endsWith("mm")) {
                    unit = 8;
                } else if(str.endsWith("pt")) {
                    unit = 9;
                } else if(str.endsWith("pc")) {
                    unit = 10;
                } else if(str.endsWith("em")) {
                    unit = 11;
                } else if(str.endsWith("ex")) {
                    unit = 12;
                } else {
                    unit = 5;
                    cut = 0;
                }

                if(cut > 0) {
                    str = str.substring(0, str.length() - cut);
                }

                try {
                    len = Double.parseDouble(str);
                } catch(NumberFormatException e) {
                    // Text that is not a number, such as "wide" or a bare "px", makes the method
                    // return defaultPixels.
                    unit = -1;
                }
            }
            break;
        }

        if(unit == -1) {
            return defaultPixels;
        }

        return lengthToPixels(unit, len, viewFactory, style);
    }

    /**
     * Converts the specified length, measured in the specified unit, to pixels.
     * 
     * @param unit one of the length unit codes 6 (in) to 12 (ex); any other
     * value means pixels.
     */
    public static int lengthToPixels(
        int unit,
        double length,
        StyledViewFactory viewFactory,
        Style style) {
        switch(unit) {
        case 6:
            // Physical units are converted to inches and then multiplied by the factory's screen
            // resolution. At 96 dots per inch, 2.54cm gives 96, 12pt gives 12/72 × 96 = 16, and
            // 1pc gives 16.
            length *= viewFactory.getScreenResolution();
            break;
        case 7:
            length /= 2.54;
            length *= viewFactory.getScreenResolution();
            break;
        case 8:
            length /= 25.4;
            length *= viewFactory.getScreenResolution();
            break;
        case 9:
            length /= 72.0;
            length *= viewFactory.getScreenResolution();
            break;
        case 10:
            length /= 6.0;
            length *= viewFactory.getScreenResolution();
            break;
        case 11:
            // em multiplies by the font's line height and ex by half its ascent, both measured
            // through the document view.
            length *= viewFactory.getDocumentView().getFontMetrics(style.font).getHeight();
            break;
        case 12:
            length *= viewFactory.getDocumentView().getFontMetrics(style.font).getAscent()/2.0;
            break;
        default:
            break;
        }

        // Rounds to the nearest integer with ties to even, so 2.5 gives 2 and 3.5 gives 4.
        return (int)Math.rint(length);
    }

    /**
     * If the specified data type is not one of 1 to 4, infers it from the
     * actual data type of the scope element or attribute.
     *
     * @return new data type.
     */
    public static int checkDataType(
        int dataType,
        Element scope, 
        Name scopeBindingName) {
        // Codes 1 to 4 are returned as given. Any other code is inferred from the bound data type:
        // anyURI gives 1, hexBinary 2 and base64Binary 3. With no data type found and no binding
        // name the result is 4; in every other case the input code comes back unchanged.
        if(dataType < 1 || dataType > 4) {
            DataType dataType2 = 
                DocumentTypeUtil.getDataType(scope, scopeBindingName);
            
            if(dataType2 != null) {
                if(dataType2 instanceof AnyURIType) {
                    dataType = 1;
                }
                else if(dataType2 instanceof Base64BinaryType) {
                    dataType = 3;
                }
                else if(dataType2 instanceof HexBinaryType) {
                    dataType = 2;
                }
            } else if(scopeBindingName == null) {
                dataType = 4;
            }
        }

        return dataType;
    }
}
