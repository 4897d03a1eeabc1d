package com.obdelio.xmledit;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.modeltool.SubelementMark;
import com.obdelio.xmledit.modeltool.SubelementMarkEvent;
import com.obdelio.xmledit.modeltool.SubelementMarkListener;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * This class represents the selection in a document view at
 * sub-element level.
 */
public abstract class SubelementSelection
    implements SubelementMarkListener
{
    protected DocumentView docView;
    protected SubelementMark mark;

    /**
     * The selection listens to its own mark, so every mark move refreshes the view.
     */
    protected SubelementSelection(DocumentView documentView)
    {
        docView = documentView;
        mark = new SubelementMark();
        mark.addSubelementMarkListener(this);
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }

    public void setDocument(DocumentModel document)
    {
        mark.setDocument(document);
    }

    public DocumentModel getDocument()
    {
        return mark.getDocument();
    }

    public boolean setSubelement(SubelementModel sub)
    {
        // Returns the mark's result unchanged.
        return mark.setSubelement(sub);
    }

    public SubelementModel getSubelement()
    {
        return mark.getSubelement();
    }

    public SubelementMark getMark()
    {
        return mark;
    }

    /**
     * Computes the position of this selection's parts and returns their
     * bounding box.
     */
    public abstract Rectangle refresh();

    public abstract void paint(Graphics g);

    // SubelementMarkListener
    // ------------------------------------------------------------------------

    public void subelementMarkMoved(SubelementMarkEvent event)
    {
        // The selection is refreshed first, then context listeners are told of the change.
        docView.refreshSubelementSelection();
        docView.notifyContextChangeListeners();
    }
}
