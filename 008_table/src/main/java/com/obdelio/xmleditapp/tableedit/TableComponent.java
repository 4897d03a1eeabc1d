package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

/**
 * A part of the table model: a table, row group, row, cell or column, bound to its element (the
 * peer), which may be null for a part implied by the document.
 */
public class TableComponent
{
    protected TableComponent parent;
    protected Element peer;

    public TableComponent(TableComponent parent, Element peer)
    {
        this.parent = parent;
        this.peer = peer;
    }

    public TableComponent getParentComponent()
    {
        return parent;
    }

    public Element getPeerElement()
    {
        return peer;
    }
}
