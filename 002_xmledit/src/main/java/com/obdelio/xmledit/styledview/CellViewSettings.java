/*
 * Holds six table-cell values of a CellView that differ from its defaults; the constructor stores
 * its arguments unchanged and every field is final.
 */
package com.obdelio.xmledit.styledview;

/**
 * The table cell parameters of a {@link CellView} which differ from the defaults.
 */
public final class CellViewSettings
{
    public final int widthSpec1;
    /**
     * Tells whether widthSpec1 is a percentage rather than an absolute width.
     */
    public final boolean widthSpec1IsPercent;
    public final int widthSpec2;
    public final int startColumn;
    public final int columnSpan;
    public final int rowSpan;

    public CellViewSettings(int widthSpec1, boolean widthSpec1IsPercent, int widthSpec2,
                            int startColumn, int columnSpan, int rowSpan)
    {
        this.widthSpec1 = widthSpec1;
        this.widthSpec1IsPercent = widthSpec1IsPercent;
        this.widthSpec2 = widthSpec2;
        this.startColumn = startColumn;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
    }
}
