package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

/**
 * A group of rows (thead, tbody, tfoot); row spans do not cross it.
 */
public class RowGroup extends TableComponent
{
    protected Row[] rows;

    public RowGroup(TableBody parent, Element peer)
    {
        super(parent, peer);
    }

    public void initRows(Row[] rows)
    {
        this.rows = rows;
    }

    public Row[] getRows()
    {
        return rows;
    }
}
