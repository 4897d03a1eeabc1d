package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmleditapp.tableedit.TableBody;

public class ColGroup extends Col
{
    protected Col[] cols;

    public ColGroup(TableBody parent, Element peer, 
        int start, int span)
    {
        super(parent, peer, start, span);
    }

    /**
     * May be called only once; a second call throws IllegalStateException. An empty array makes
     * layout keep the group's own span.
     */
    public void initCols(Col[] cols)
    {
        if (this.cols != null) {
            throw new IllegalStateException();
        }
        this.cols = cols;
    }

    public Col[] getCols()
    {
        return cols;
    }
}
