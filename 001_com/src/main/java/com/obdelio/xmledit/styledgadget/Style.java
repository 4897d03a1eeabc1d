/*
 * Keeps a box's presentation settings in public mutable fields, with int codes for the enumerated
 * choices. The reset methods run in a chain: reset sets the fields marked inherited, then calls
 * resetNonInherited, which calls resetBox. resetBox copies the current color into all four border
 * colors, so which color it copies depends on when it runs. equals compares every field, and
 * hashCode folds every field into a 28-bit code through hashByte and hashInt. duplicate makes a
 * shallow clone, so the copy shares its Color, Font and ListStyle objects with the original.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.Color;
import java.awt.Font;

public class Style implements Cloneable {

    // <summary>
    // Border style.
    // </summary>
    public static final int BORDER_STYLE_NONE = 0;
    public static final int BORDER_STYLE_DOTTED = 1;
    public static final int BORDER_STYLE_DASHED = 2;
    public static final int BORDER_STYLE_SOLID = 3;
    public static final int BORDER_STYLE_DOUBLE = 4;
    public static final int BORDER_STYLE_GROOVE = 5;
    public static final int BORDER_STYLE_RIDGE = 6;
    public static final int BORDER_STYLE_INSET = 7;
    public static final int BORDER_STYLE_OUTSET = 8;

    // <summary>
    // Vertical alignment.
    // </summary>
    public static final int VERTICAL_ALIGN_BASELINE = 0;
    public static final int VERTICAL_ALIGN_SUB = 1;
    public static final int VERTICAL_ALIGN_SUPER = 2;
    public static final int VERTICAL_ALIGN_TOP = 3;
    public static final int VERTICAL_ALIGN_TEXT_TOP = 4;
    public static final int VERTICAL_ALIGN_MIDDLE = 5;
    public static final int VERTICAL_ALIGN_BOTTOM = 6;
    public static final int VERTICAL_ALIGN_TEXT_BOTTOM = 7;

    // <summary>
    // Text alignment.
    // </summary>
    public static final int TEXT_ALIGN_LEFT = 0;
    public static final int TEXT_ALIGN_RIGHT = 1;
    public static final int TEXT_ALIGN_CENTER = 2;

    // <summary>
    // Text decoration.
    // </summary>
    public static final int TEXT_DECORATION_NONE = 0;
    public static final int TEXT_DECORATION_UNDERLINE = 1;
    public static final int TEXT_DECORATION_OVERLINE = 2;
    public static final int TEXT_DECORATION_LINE_THROUGH = 3;

    // <summary>
    // Spaces, tabs, line breaks.
    // </summary>
    public static final int WHITE_SPACE_NORMAL = 0;
    public static final int WHITE_SPACE_PRE = 1;
    public static final int WHITE_SPACE_NOWRAP = 2;

    // <summary>
    // Default font.
    // </summary>
    public static final Font DEFAULT_FONT = 
        new Font("SansSerif", Font.PLAIN, 12);

    /**
     * Box edge sizes: hasBox counts any nonzero margin, including a negative one, while
     * hasBorderOrPadding counts a padding only when it is positive.
     */
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;
    /**
     * A border shows only when this is not BORDER_STYLE_NONE and borderWidth is above 0; a SOLID
     * style with width 0 draws nothing.
     */
    public int borderStyle; // BORDER_STYLE_xxx
    public int borderWidth;
    public Color borderTopColor;
    public Color borderRightColor;
    public Color borderBottomColor;
    public Color borderLeftColor;
    /**
     * Multiplier on the font height: TextLabel rounds metrics.getHeight() * lineHeight, so a
     * height of 15 with 1.2 gives a line of 18 pixels.
     */
    public double lineHeight;	// inherited

    public int verticalAlign;
    public Color color;	// inherited
    public Color backgroundColor;
    public Font font;	// inherited
    public int textIndent; // inherited
    public int textAlign; // inherited
    public int textDecoration;
    public int whiteSpace; // inherited
    /**
     * equals treats two null list styles as equal, and hashCode hashes null as 0.
     */
    public ListStyle listStyle; // inherited; null for the default list style

    public Style() {
        reset();
    }

    /**
     * color is set before the chain reaches resetBox, so after reset the border colors are black.
     */
    public void reset() {
        color = Color.black;
        font = DEFAULT_FONT;
        lineHeight = 1.0;
        textIndent = 0;
        textAlign = TEXT_ALIGN_LEFT;
        whiteSpace = WHITE_SPACE_NORMAL;
        listStyle = null;

        resetNonInherited();
    }

    /**
     * The inherited fields keep their values; the border colors take whatever color holds at the
     * time of the call.
     */
    public void resetNonInherited() {
        verticalAlign = VERTICAL_ALIGN_BASELINE;
        textDecoration = TEXT_DECORATION_NONE;

        resetBox();
    }

    public void resetBox() {
        marginLeft = marginBottom = marginRight = marginTop = 0;
        paddingLeft = paddingBottom = paddingRight = paddingTop = 0;

        borderStyle = BORDER_STYLE_NONE;
        borderWidth = 0;
        // All four border colors refer to the current color object, so a later change to color
        // does not move them.
        borderTopColor = color;
        borderRightColor = color;
        borderBottomColor = color;
        borderLeftColor = color;

        // null means no background: hasBox, equals and hashCode all accept it.
        backgroundColor = null;
    }

    /**
     * Copies the box properties of other (margins, padding, border and background) into this
     * style.
     */
    public void putBox(Style other) {
        marginTop = other.marginTop;
        marginRight = other.marginRight;
        marginBottom = other.marginBottom;
        marginLeft = other.marginLeft;
        paddingTop = other.paddingTop;
        paddingRight = other.paddingRight;
        paddingBottom = other.paddingBottom;
        paddingLeft = other.paddingLeft;
        borderStyle = other.borderStyle;
        borderWidth = other.borderWidth;
        borderTopColor = other.borderTopColor;
        borderRightColor = other.borderRightColor;
        borderBottomColor = other.borderBottomColor;
        borderLeftColor = other.borderLeftColor;
        backgroundColor = other.backgroundColor;
    }

    /**
     * Returns true when some box property differs from what resetBox() sets: a margin, a padding,
     * a visible border or a background.
     */
    public boolean hasBox() {
        // Example: all margins and paddings 0, borderStyle SOLID with borderWidth 0 and a null
        // background give false.
        return marginTop != 0 || marginRight != 0 || marginBottom != 0 || marginLeft != 0 ||
            hasBorderOrPadding() || backgroundColor != null;
    }

    /**
     * Returns true when a visible border or a padding separates the content from the margins.
     */
    public boolean hasBorderOrPadding() {
        // A negative padding does not count, and neither does a border whose width is 0 or whose
        // style is NONE.
        return (borderStyle != BORDER_STYLE_NONE && borderWidth > 0) ||
            paddingTop > 0 || paddingRight > 0 || paddingBottom > 0 || paddingLeft > 0;
    }

    /**
     * Same as duplicate().
     */
    public Style copy() {
        return duplicate();
    }

    /**
     * Object.clone copies the ints and doubles and shares the object references; the catch leaves
     * obj null only if clone throws, which the Cloneable declaration prevents.
     */
    public Style duplicate() {
        Style obj = null;

        try {
            obj = (Style) clone();
        } catch (CloneNotSupportedException e) {
            // Never happens.
            e.printStackTrace();
        }

        return obj;
    }

    public boolean equals(Object other) {
        // A subclass instance passes the instanceof test.
        if (other == null || !(other instanceof Style))
            return false;

        Style s = (Style) other;

        // The nullable colors use the pattern "both null, or non-null and equal"; lineHeight is
        // compared exactly with ==.
        return marginTop == s.marginTop &&
               marginRight == s.marginRight &&
               marginBottom == s.marginBottom &&
               marginLeft == s.marginLeft &&
               paddingTop == s.paddingTop &&
               paddingRight == s.paddingRight &&
               paddingBottom == s.paddingBottom &&
               paddingLeft == s.paddingLeft &&
               borderWidth == s.borderWidth &&
               (borderTopColor == null && s.borderTopColor == null ||
               borderTopColor != null && borderTopColor.equals(s.borderTopColor)) &&
               (borderRightColor == null && s.borderRightColor == null ||
               borderRightColor != null && borderRightColor.equals(s.borderRightColor)) &&
               (borderBottomColor == null && s.borderBottomColor == null ||
               borderBottomColor != null && borderBottomColor.equals(s.borderBottomColor)) &&
               (borderLeftColor == null && s.borderLeftColor == null ||
               borderLeftColor != null && borderLeftColor.equals(s.borderLeftColor)) &&
               borderStyle == s.borderStyle &&
               lineHeight == s.lineHeight &&
               verticalAlign == s.verticalAlign &&
               color.equals(s.color) &&
               (backgroundColor == null && s.backgroundColor == null ||
               backgroundColor != null && backgroundColor.equals(s.backgroundColor)) &&
               font.equals(s.font) &&
               textIndent == s.textIndent &&
               textAlign == s.textAlign &&
               textDecoration == s.textDecoration &&
               whiteSpace == s.whiteSpace &&
               (listStyle == null ? s.listStyle == null : listStyle.equals(s.listStyle));
    }

    /**
     * Each int field is cast to byte, so only its low 8 bits count: marginTop 256 hashes like 0.
     * Equal styles still get equal codes because the same fields feed the fold in the same order.
     */
    public int hashCode() {
        int code = 0;

        code = hashByte((byte) marginTop, code);
        code = hashByte((byte) marginRight, code);
        code = hashByte((byte) marginBottom, code);
        code = hashByte((byte) marginLeft, code);

        code = hashByte((byte) paddingTop, code);
        code = hashByte((byte) paddingRight, code);
        code = hashByte((byte) paddingBottom, code);
        code = hashByte((byte) paddingLeft, code);

        code = hashByte((byte) borderStyle, code);
        code = hashByte((byte) borderWidth, code);
        code = hashInt(borderTopColor == null ? 0 : borderTopColor.hashCode(), code);
        code = hashInt(borderRightColor == null ? 0 : borderRightColor.hashCode(), code);
        code = hashInt(borderBottomColor == null ? 0 : borderBottomColor.hashCode(), code);
        code = hashInt(borderLeftColor == null ? 0 : borderLeftColor.hashCode(), code);

        // The cast truncates toward zero: lineHeight 1.0 and 1.5 both give 0, and 2.0 gives 1.
        code = hashByte((byte) (lineHeight - 1), code);

        code = hashByte((byte) verticalAlign, code);
        code = hashInt(color.hashCode(), code);
        code = hashInt(backgroundColor == null ? 0 : backgroundColor.hashCode(), code);
        code = hashInt(font.hashCode(), code);
        code = hashByte((byte) textIndent, code);
        code = hashByte((byte) textAlign, code);
        code = hashByte((byte) textDecoration, code);
        code = hashByte((byte) whiteSpace, code);
        code = hashInt(listStyle == null ? 0 : listStyle.hashCode(), code);

        return code;
    }

    /**
     * Shifts code left by 4 bits, adds the signed byte, XORs the top 4 bits into bits 4 to 7, then
     * clears them so the result stays below 2^28. Example: code 0x0FFFFFFF with value 1 gives
     * 0xFFFFFFF1, the XOR with 0xF0 gives 0xFFFFFF01, and clearing the top leaves 0x0FFFFF01.
     */
    public final static int hashByte(byte value, int code) {
        code = (code << 4) + value;
        int highBits = code & 0xf0000000;
        if (highBits != 0)
            code ^= (highBits >>> 24);
        code &= ~highBits;
        return code;
    }

    /**
     * Runs the hashByte step four times, high byte first; each byte is taken unsigned (0 to 255),
     * whereas hashByte adds a signed value.
     */
    public final static int hashInt(int value, int code) {
        code = (code << 4) + (value >>> 24);
        int highBits = code & 0xf0000000;
        if (highBits != 0)
            code ^= (highBits >>> 24);
        code &= ~highBits;

        code = (code << 4) + ((value >>> 16) & 0xff);
        highBits = code & 0xf0000000;
        if (highBits != 0)
            code ^= (highBits >>> 24);
        code &= ~highBits;

        code = (code << 4) + ((value >>> 8) & 0xff);
        highBits = code & 0xf0000000;
        if (highBits != 0)
            code ^= (highBits >>> 24);
        code &= ~highBits;

        code = (code << 4) + (value & 0xff);
        highBits = code & 0xf0000000;
        if (highBits != 0)
            code ^= (highBits >>> 24);
        code &= ~highBits;

        return code;
    }
}
