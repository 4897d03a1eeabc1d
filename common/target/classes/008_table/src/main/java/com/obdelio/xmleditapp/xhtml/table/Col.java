package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmleditapp.tableedit.TableComponent;

/**
 * A col element covering span grid columns from the zero-based start. HTMLTableBody.layoutCols
 * rewrites start, and a colgroup's span.
 */
public class Col extends TableComponent
{
    protected int start; // Start column.
    protected int span;

    public Col(TableComponent parent, Element peer, int start, int span)
    {
        super(parent, peer);
        this.start = start;
        this.span = span;
    }

    public int getStart()
    {
        return start;
    }

    public int getSpan()
    {
        return span;
    }
}
