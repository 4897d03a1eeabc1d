package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;

// Abstract class that is used by DocumentView for creating actual
// views and that can also reset these views in case of structural
// modifications.

public abstract class ViewFactory {
    /**
     * Values returned by elementAttributeChanged to tell DocumentView how much of the view to
     * redo.
     */
    public static final int SKIP_VIEW = 0;
    public static final int REFRESH_VIEW = 1;
    public static final int REBUILD_VIEW = 2;

    protected DocumentView docView;
    /**
     * Stays null until setDocument is called.
     */
    protected Document doc = null;

    protected ViewFactory(DocumentView docView) {
        this.docView = docView;
    }

    public DocumentView getDocumentView() {
        return docView;
    }

    public void setDocument(Document doc) {
        this.doc = doc;
    }

    public Document getDocument() {
        return doc;
    }

    /**
     * By default any attribute change rebuilds the view. Subclasses return REFRESH_VIEW or
     * SKIP_VIEW when less is enough.
     */
    public int elementAttributeChanged(ElementAttributeEvent e, int mode) {
        return REBUILD_VIEW;
    }

    /**
     * Returns false by default.
     */
    public boolean elementStructureChanged(ElementStructureEvent e,
                                           int mode) {
        return false;
    }

    public abstract ElementView createElementView(Element element,
                                                  ElementView parentView);

    public abstract TextNodeView createTextView(Text text,
                                                ElementView parentView);

    public abstract TextNodeView createCommentView(Comment comment,
                                                   ElementView parentView);

    public abstract TextNodeView createProcessingInstructionView
        (ProcessingInstruction pi, ElementView parentView);
}
