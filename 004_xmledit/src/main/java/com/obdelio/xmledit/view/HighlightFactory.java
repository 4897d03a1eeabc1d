package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Mark;

/**
 * Creates the highlights of the marks of the document shown by a {@link DocumentView}.
 */
public abstract class HighlightFactory
{
    protected DocumentView docView;
    protected Document doc;

    protected HighlightFactory(DocumentView docView)
    {
        this.docView = docView;
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }

    public void setDocument(Document doc)
    {
        this.doc = doc;
    }

    /**
     * Returns the highlight of this mark, or null if the mark is not shown.
     */
    public abstract Highlight createHighlight(Mark mark);
}
