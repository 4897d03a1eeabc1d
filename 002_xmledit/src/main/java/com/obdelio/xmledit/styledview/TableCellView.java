package com.obdelio.xmledit.styledview;

/**
 * A view laid out as a table cell. Column indices are 0-based; -1 means unspecified.
 */
public interface TableCellView extends StyledElementView
{
    int getStartColumn();

    int getColumnSpan();

    int getRowSpan();

    /**
     * Width in pixels, or in percent when isWidthSpec1Percent.
     */
    int getWidthSpec1();

    boolean isWidthSpec1Percent();

    /**
     * Proportional width (n*).
     */
    int getWidthSpec2();
}
