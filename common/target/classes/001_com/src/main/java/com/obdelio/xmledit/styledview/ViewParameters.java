package com.obdelio.xmledit.styledview;

/**
 * Plain mutable holder whose fields start at the defaults below and are overwritten directly by
 * callers.
 */
public class ViewParameters {
    public static final int DEFAULT_MARKER_OFFSET = 5;

    public int display = 73;
    public int markerOffset = DEFAULT_MARKER_OFFSET;
    public int width = -1;
    public int height = -1;
    public int captionSide = 64;
    public int borderHorizontalSpacing = 0;
    public int borderVerticalSpacing = 0;
    public int rowSpan = 1;
    public int columnSpan = 1;
    public StyledElementViewPart []content = null;
}
