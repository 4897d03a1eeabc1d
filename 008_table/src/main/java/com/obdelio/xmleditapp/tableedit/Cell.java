/*
 * Holds one cell's place on the table grid: its first row and column and its two spans, set
 * together by setBounds. TableEditor and TableBody read these fields directly to find the cell
 * covering a grid position.
 */
package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

/**
 * A cell: its first row and column on the grid (-1 until laid out) and its spans.
 */
public class Cell extends TableComponent
{
    protected int row;
    protected int column;
    protected int rowSpan;
    protected int colSpan;

    public Cell(Row parent, Element peer, int row, int column, int rowSpan, int colSpan)
    {
        super(parent, peer);
        setBounds(row, column, rowSpan, colSpan);
    }

    /**
     * Values are stored unchecked; a cell covers rows row to row + rowSpan - 1.
     */
    public void setBounds(int row, int column, int rowSpan, int colSpan)
    {
        this.row = row;
        this.column = column;
        this.rowSpan = rowSpan;
        this.colSpan = colSpan;
    }

    public int getStartRow()
    {
        return row;
    }

    public int getStartColumn()
    {
        return column;
    }

    public int getRowSpan()
    {
        return rowSpan;
    }

    public int getColumnSpan()
    {
        return colSpan;
    }
}
