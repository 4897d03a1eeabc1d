package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.stylesheet.StyleValue;

public class ViewParameters
{
    /**
     * Default for markerOffset below; the field can be changed per element, and this constant
     * gives the starting value.
     */
    public static final int DEFAULT_MARKER_OFFSET = 5;

    // Elements.

    public int display = 46;
    public StyleValue[] customDisplaySpec = null;
    public int markerOffset = DEFAULT_MARKER_OFFSET;

    public int width = -1;
    public int height = -1;
    public int captionSide = 37;

    public int borderHorizontalSpacing = 0;
    public int borderVerticalSpacing = 0;
    /**
     * Spans start at 1, so by default a cell covers exactly one row and one column.
     */
    public int rowSpan = 1;
    public int columnSpan = 1;
    public int startColumn = -1;

    public boolean widthIsPercent = false;
    public int proportionalWidth = -1;

    public boolean showRowColumnLabels = false;
    public StyledElementViewPart[] content = null;

    // Collapsible tables.

    public boolean collapsible = false;
    public boolean collapsed = false;
    public int notCollapsibleHead = 0;
    public int notCollapsibleFoot = 0;

    public StyledElementViewPart[] collapsedContent = null;
    public int collapsedContentAlign = -1;
}
