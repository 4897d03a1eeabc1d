/*
 * Holds one nullable StyleValue per style property and handles all of them through reflection. The
 * property fields are found once, when the class is initialized, and clear, put and copy work over
 * that list instead of naming each field. Because put merges, a caller applying several specs in
 * order gets, for each property, the value of the last spec that set it.
 */
package com.obdelio.xmledit.stylesheet;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The declared values of the style properties of a rule or of a node, one field per property. A
 * null field means that the property is not specified.
 */
public class StyleSpec implements Cloneable
{
    public StyleValue marginTop;
    public StyleValue marginRight;
    public StyleValue marginBottom;
    public StyleValue marginLeft;

    public StyleValue paddingTop;
    public StyleValue paddingRight;
    public StyleValue paddingBottom;
    public StyleValue paddingLeft;

    public StyleValue borderStyle;
    public StyleValue borderWidth;
    public StyleValue borderTopColor;
    public StyleValue borderRightColor;
    public StyleValue borderBottomColor;
    public StyleValue borderLeftColor;

    public StyleValue backgroundColor;
    public StyleValue color;

    public StyleValue fontFamily;
    public StyleValue fontStyle;
    public StyleValue fontWeight;
    public StyleValue fontSize;

    public StyleValue textDecoration;
    public StyleValue textAlign;
    public StyleValue textIndent;
    public StyleValue verticalAlign;
    public StyleValue lineHeight;
    public StyleValue whiteSpace;

    public StyleValue display;
    public StyleValue content;
    public StyleValue markerOffset;
    public StyleValue counterReset;
    public StyleValue counterIncrement;

    public StyleValue listStyleType;
    public StyleValue listStylePosition;
    public StyleValue listStyleImage;

    public StyleValue width;
    public StyleValue height;
    public StyleValue captionSide;
    public StyleValue borderHorizontalSpacing;
    public StyleValue borderVerticalSpacing;
    public StyleValue rowSpan;
    public StyleValue columnSpan;
    public StyleValue startColumn;
    public StyleValue showRowColumnLabels;

    public StyleValue collapsible;
    public StyleValue collapsed;
    public StyleValue notCollapsibleHead;
    public StyleValue notCollapsibleFoot;
    public StyleValue collapsedContent;
    public StyleValue collapsedContentAlign;

    public StyleValue showAttribute;
    public StyleValue attributeContentLeft;
    public StyleValue attributeContentMiddle;
    public StyleValue attributeContentRight;

    /**
     * Built by valueFields at class initialization, so a public StyleValue field added to this
     * class is cleared and merged with no other change.
     */
    private static final Field[] FIELDS = valueFields();

    /**
     * Returns the public StyleValue fields of StyleSpec, one per property.
     */
    public static Field[] valueFields()
    {
        ArrayList list = new ArrayList();
        // getFields returns public fields only, so a non-public StyleValue field would never be
        // cleared or merged.
        Field[] fields = StyleSpec.class.getFields();

        for (int i = 0; i < fields.length; ++i) {
            // The static test keeps a static StyleValue field, which all instances would share,
            // out of the per-instance list.
            if (fields[i].getType() == StyleValue.class &&
                !Modifier.isStatic(fields[i].getModifiers())) {
                list.add(fields[i]);
            }
        }

        return (Field[]) list.toArray(new Field[list.size()]);
    }

    /**
     * Makes every property unspecified.
     */
    public void clear()
    {
        // The fields are public, so access is expected to succeed; the checked exception is
        // wrapped so that callers need not declare it.
        try {
            for (int i = 0; i < FIELDS.length; ++i) {
                FIELDS[i].set(this, null);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies into this spec the properties specified by other, which override those of this spec.
     */
    public void put(StyleSpec other)
    {
        try {
            for (int i = 0; i < FIELDS.length; ++i) {
                Object value = FIELDS[i].get(other);

                // An unspecified property of other leaves this spec's value in place: if this spec
                // has color red and other sets only fontSize, color stays red.
                if (value != null) {
                    FIELDS[i].set(this, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a shallow copy: the StyleValues are shared.
     */
    public StyleSpec copy()
    {
        try {
            // Object.clone copies each field reference, so setting a field of the copy leaves this
            // spec unchanged, while changing a shared StyleValue affects both.
            return (StyleSpec) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
