package com.obdelio.xmleditapp.tableedit;

import java.util.Arrays;

/**
 * Places cells row after row on a grid, as an HTML table does: each cell goes to the first column
 * of the current row that no cell, from this row or spanning down from an earlier one, occupies.
 */
public class SpanHelper
{
    /** For each column, the first row that it is free again. */
    private int[] freeFrom = new int[16];
    private int row = -1;

    public void reset()
    {
        Arrays.fill(freeFrom, 0);
        row = -1;
    }

    /**
     * Starts the next row.
     */
    public void addRow()
    {
        ++row;
    }

    /**
     * Returns the number of rows started.
     */
    public int getNextRow()
    {
        return row + 1;
    }

    /**
     * Returns the first free column of the current row.
     */
    public int getNextColumn()
    {
        int column = 0;
        while (column < freeFrom.length && freeFrom[column] > row) {
            ++column;
        }
        return column;
    }

    public void addCell(int rowSpan, int colSpan)
    {
        addCell(rowSpan, colSpan, getNextColumn());
    }

    /**
     * Marks the columns from column on, for rowSpan rows from the current one, as occupied.
     */
    public void addCell(int rowSpan, int colSpan, int column)
    {
        int end = column + colSpan;
        if (end > freeFrom.length) {
            freeFrom = Arrays.copyOf(freeFrom, Math.max(end, 2 * freeFrom.length));
        }
        int free = (rowSpan > Integer.MAX_VALUE - row) ? Integer.MAX_VALUE : row + rowSpan;
        Arrays.fill(freeFrom, column, end, free);
    }
}
