package com.obdelio.xmledit.stylesheet;

/**
   Collecting style properties.
*/
public class StyleSpec implements Cloneable
{
    // Margins.

    public StyleValue marginTop = null;
    public StyleValue marginRight = null;
    public StyleValue marginBottom = null;
    public StyleValue marginLeft = null;

    // Paddings.

    public StyleValue paddingTop = null;
    public StyleValue paddingRight = null;
    public StyleValue paddingBottom = null;
    public StyleValue paddingLeft = null;

    // Border.

    public StyleValue borderStyle = null;
    public StyleValue borderWidth = null;
    public StyleValue borderTopColor = null;
    public StyleValue borderRightColor = null;
    public StyleValue borderBottomColor = null;
    public StyleValue borderLeftColor = null;

    // Background.

    public StyleValue backgroundColor = null;

    // Color.

    public StyleValue color = null;

    // Font.

    public StyleValue fontFamily = null;
    public StyleValue fontStyle = null;
    public StyleValue fontWeight = null;
    public StyleValue fontSize = null;

    // Text.

    public StyleValue textDecoration = null;
    public StyleValue textAlign = null;
    public StyleValue textIndent = null;
    public StyleValue verticalAlign = null;
    public StyleValue lineHeight = null;
    public StyleValue whiteSpace = null;

    // Display.

    public StyleValue display = null;
    public StyleValue content = null;
    public StyleValue markerOffset = null;

    // Table.

    public StyleValue width = null;
    public StyleValue height = null;
    public StyleValue captionSide = null;
    public StyleValue borderHorizontalSpacing = null;
    public StyleValue borderVerticalSpacing = null;
    public StyleValue rowSpan = null;
    public StyleValue columnSpan = null;

    /**
     * Resets every property to unset, leaving an empty "{ }" block when written.
     */
    public void clear()
    {
	marginTop = null;
	marginRight = null;
	marginBottom = null;
	marginLeft = null;

	paddingTop = null;
	paddingRight = null;
	paddingBottom = null;
	paddingLeft = null;

	borderStyle = null;
	borderWidth = null;
	borderTopColor = null;
	borderRightColor = null;
	borderBottomColor = null;
	borderLeftColor = null;

	backgroundColor = null;

	color = null;

	fontFamily = null;
	fontStyle = null;
	fontWeight = null;
	fontSize = null;

	textDecoration = null;
	textAlign = null;
	textIndent = null;
	verticalAlign = null;
	lineHeight = null;
	whiteSpace = null;

	display = null;
	content = null;
	markerOffset = null;

	width = null;
	height = null;
	captionSide = null;
	borderHorizontalSpacing = null;
	borderVerticalSpacing = null;
	rowSpan = null;
	columnSpan = null;
    }

    /**
     * Overlays other onto this spec. Each non-null property of other replaces the one here; null
     * properties of other leave this spec's value in place. Values are shared by reference, not
     * copied. When put is called several times, the last non-null value for each property wins.
     */
    public void put(StyleSpec other)
    {
	if (other.marginTop != null) {
	    marginTop = other.marginTop;
	}
	if (other.marginRight != null) {
	    marginRight = other.marginRight;
	}
	if (other.marginBottom != null) {
	    marginBottom = other.marginBottom;
	}
	if (other.marginLeft != null) {
	    marginLeft = other.marginLeft;
	}

	if (other.paddingTop != null) {
	    paddingTop = other.paddingTop;
	}
	if (other.paddingRight != null) {
	    paddingRight = other.paddingRight;
	}
	if (other.paddingBottom != null) {
	    paddingBottom = other.paddingBottom;
	}
	if (other.paddingLeft != null) {
	    paddingLeft = other.paddingLeft;
	}

	if (other.borderStyle != null) {
	    borderStyle = other.borderStyle;
	}
	if (other.borderWidth != null) {
	    borderWidth = other.borderWidth;
	}
	if (other.borderTopColor != null) {
	    borderTopColor = other.borderTopColor;
	}
	if (other.borderRightColor != null) {
	    borderRightColor = other.borderRightColor;
	}
	if (other.borderBottomColor != null) {
	    borderBottomColor = other.borderBottomColor;
	}
	if (other.borderLeftColor != null) {
	    borderLeftColor = other.borderLeftColor;
	}

	if (other.backgroundColor != null) {
	    backgroundColor = other.backgroundColor;
	}

	if (other.color != null) {
	    color = other.color;
	}

	if (other.fontFamily != null) {
	    fontFamily = other.fontFamily;
	}
	if (other.fontStyle != null) {
	    fontStyle = other.fontStyle;
	}
	if (other.fontWeight != null) {
	    fontWeight = other.fontWeight;
	}
	if (other.fontSize != null) {
	    fontSize = other.fontSize;
	}

	if (other.textDecoration != null) {
	    textDecoration = other.textDecoration;
	}
	if (other.textAlign != null) {
	    textAlign = other.textAlign;
	}
	if (other.textIndent != null) {
	    textIndent = other.textIndent;
	}
	if (other.verticalAlign != null) {
	    verticalAlign = other.verticalAlign;
	}
	if (other.lineHeight != null) {
	    lineHeight = other.lineHeight;
	}
	if (other.whiteSpace != null) {
	    whiteSpace = other.whiteSpace;
	}

	if (other.display != null) {
	    display = other.display;
	}
	if (other.content != null) {
	    content = other.content;
	}
	if (other.markerOffset != null) {
	    markerOffset = other.markerOffset;
	}

	if (other.width != null) {
	    width = other.width;
	}
	if (other.height != null) {
	    height = other.height;
	}
	if (other.captionSide != null) {
	    captionSide = other.captionSide;
	}
	if (other.borderHorizontalSpacing != null) {
	    borderHorizontalSpacing = other.borderHorizontalSpacing;
	}
	if (other.borderVerticalSpacing != null) {
	    borderVerticalSpacing = other.borderVerticalSpacing;
	}
	if (other.rowSpan != null) {
	    rowSpan = other.rowSpan;
	}
	if (other.columnSpan != null) {
	    columnSpan = other.columnSpan;
	}
    }

    /** Creates a shallow copy (ie: no copies of StyleValue objects
	contained by this StyleSpec object are made).
    */
    public StyleSpec duplicate()
    {
	StyleSpec spec;

	try {
	    // Object.clone copies every field reference. The try block is needed only because clone
	    // declares the checked CloneNotSupportedException.
	    spec = (StyleSpec) clone();
	} catch (CloneNotSupportedException e) {
	    e.printStackTrace();
	    // Callers receive null if cloning ever fails.
	    spec = null;
	}

	return spec;
    }
}
