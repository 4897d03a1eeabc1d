package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The model of a table: its row groups, and the grid on which {@link #layoutCells} places their
 * cells.
 */
public abstract class TableBody extends TableComponent
{
    protected RowGroup[] rowGroups;
    protected int columnCount;
    protected int rowCount;

    public TableBody(Element tableElement)
    {
        super(null, tableElement);
    }

    /**
     * Sets the bounds of every cell, columnCount and rowCount.
     */
    protected abstract void layoutCells();

    public void initRowGroups(RowGroup[] rowGroups)
    {
        this.rowGroups = rowGroups;
        layoutCells();
    }

    public RowGroup[] getRowGroups()
    {
        return rowGroups;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    /**
     * Returns the rows of all groups; the index of a row is its row on the grid.
     */
    public Row[] getRows()
    {
        ArrayList<Row> rows = new ArrayList<Row>();
        for (int i = 0; i < rowGroups.length; ++i) {
            rows.addAll(Arrays.asList(rowGroups[i].getRows()));
        }
        return rows.toArray(new Row[rows.size()]);
    }

    /**
     * Returns the cell covering this place of the grid, or null.
     */
    public Cell getCell(int row, int column)
    {
        Row[] rows = getRows();
        for (int i = 0; i < rows.length; ++i) {
            Cell[] cells = rows[i].getCells();
            for (int j = 0; j < cells.length; ++j) {
                Cell c = cells[j];
                if (row >= c.row && row < c.row + c.rowSpan &&
                    column >= c.column && column < c.column + c.colSpan) {
                    return c;
                }
            }
        }
        return null;
    }
}
