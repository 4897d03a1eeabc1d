package com.obdelio.xmledit;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.TextModel;
import com.obdelio.xmledit.modeltool.TextLocation;
import com.obdelio.xmledit.modeltool.TextLocationEvent;
import com.obdelio.xmledit.modeltool.TextLocationListener;
import com.obdelio.xmledit.modeltool.TextLocations;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Keeps point and mark as locations of its own TextLocations and listens to them, so every move or
 * removal refreshes the caret and, when the selection state changes, notifies context listeners.
 */
public abstract class Caret implements TextLocationListener
{
    public static final String POINT = "point";
    public static final String MARK = "mark";

    protected DocumentView docView;
    protected TextLocations locations;
    protected TextLocation point;
    protected TextLocation mark;

    protected Caret(DocumentView dv)
    {
        docView = dv;

        locations = new TextLocations();
        locations.addTextLocationListener(this);
    } 

    public DocumentView getDocumentView()
    {
        return docView;
    }

    /**
     * Both locations are dropped before switching documents. A new point exists only when document
     * is non-null, so point is null while no document is set.
     */
    public void setDocument(DocumentModel document)
    {
        mark = null;
        point = null;

        locations.setDocument(document);

        if (document != null) {
            point = locations.add(POINT);
            point.setCursor(true);
        }
    }

    public DocumentModel getDocument()
    {
        return locations.getDocument();
    }

    public TextLocations getLocationManager()
    {
        return locations;
    }

    // ------------------------------------------------------------------------

    public TextLocation mark()
    {
        // The mark is created lazily at the point's current position. This needs a document,
        // because point is null otherwise. It returns null while point has no text.
        if (mark == null) {
            TextModel text = point.getText();
            if (text != null) {
                mark = locations.add(MARK);
                mark.moveTo(text, point.getOffset());
            }
        }

        return mark;
    }

    public void unmark()
    {
        // mark is cleared by textLocationRemoved.
        if (mark != null) {
            locations.remove(MARK);
        }
    }

    public TextLocation getMark()
    {
        return mark;
    }

    public TextLocation getPoint()
    {
        return point;
    }

    public static boolean isPoint(TextLocation location)
    {
        // Ids are compared by reference, so only an id that is the POINT constant itself matches.
        return (location.getId() == POINT);
    }

    public static boolean isMark(TextLocation location)
    {
        return (location.getId() == MARK);
    }

    // ------------------------------------------------------------------------

    public abstract Rectangle getBounds();

    public abstract Rectangle refresh();

    public abstract void paintSelection(Graphics g);
    
    public abstract void paintCaret(Graphics g);

    public abstract void setBlinking(boolean yes);

    public abstract boolean isBlinking();

    // ------------------------------------------------------------------------
    // TextLocationListener implementation.
    // ------------------------------------------------------------------------

    public void textLocationAdded(TextLocationEvent event)
    {
        // Nothing to do.
    } 

    public void textLocationMoved(TextLocationEvent event)
    {
        // TextLocation has already been updated. But:
        // +  event.getPreviousText()
        // +  event.getPreviousOffset()
        // still contain the previous position.

        TextLocation source = event.getSource();

        if (source == point) {
            docView.clearMagicPosition();

            docView.refreshCaret();

            // Moving point into another text always changes the context. Within the same text,
            // listeners are told only when a selection (mark differing from point) appears or
            // disappears.
            if (event.getText() != event.getPreviousText()) {
                docView.notifyContextChangeListeners();
            } else if (mark != null) {
                TextModel markText = mark.getText();
                int markOffset = mark.getOffset();

                boolean wasSelected = markText != event.getPreviousText() || 
                    markOffset != event.getPreviousOffset();
                boolean isSelected = markText != event.getText() ||
                    markOffset != event.getOffset();

                if (isSelected != wasSelected)
                    docView.notifyContextChangeListeners();
            }
        } else if (source == mark) {
            docView.refreshCaret();

            TextModel pointText = point.getText();
            int pointOffset = point.getOffset();               

            // A null previous text means the mark has just been placed, so there was no selection
            // before.
            boolean wasSelected = event.getPreviousText() != null &&
                (event.getPreviousText() != pointText ||
                 event.getPreviousOffset() != pointOffset);
            
            boolean isSelected = event.getText() != pointText ||
                event.getOffset() != pointOffset;

            if (isSelected != wasSelected)
                docView.notifyContextChangeListeners();
        }
    }

    public void textLocationRemoved(TextLocationEvent event)
    {
        TextLocation source = event.getSource();

        if (source == point) {
            docView.refreshCaret();
            docView.notifyContextChangeListeners();
        } else if (source == mark) {
            // unmark relies on this reset, since it only removes MARK from the location manager.
            mark = null;

            docView.refreshCaret();
            docView.notifyContextChangeListeners();
        }
    }
}
