package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

/**
 * A row and the cells that start in it.
 */
public class Row extends TableComponent
{
    protected Cell[] cells;

    public Row(RowGroup parent, Element peer)
    {
        super(parent, peer);
    }

    public void initCells(Cell[] cells)
    {
        this.cells = cells;
    }

    public Cell[] getCells()
    {
        return cells;
    }
}
