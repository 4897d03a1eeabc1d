package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

/**
 * The EventDispatcher of a {@link DocumentView}: a mouse press goes to the innermost gadget
 * which {@link Gadget#grabsMouseButton grabs} it, and gives the keyboard focus to the
 * DocumentView.
 */
public class DocumentViewEventDispatcher extends EventDispatcher
{
    private DocumentView docView;

    public DocumentViewEventDispatcher(DocumentView docView)
    {
        super(docView);
        this.docView = docView;
    }

    public void dispatchEvent(AWTEvent e)
    {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            if (getFocusGadget() == null) {
                docView.requestFocus();
            }
            docView.getPanel().requestFocusInWindow();
        }
        super.dispatchEvent(e);
    }

    protected boolean acceptsPress(Gadget gadget, MouseEvent event)
    {
        if (!gadget.grabsMouseButton(event)) {
            return false;
        }
        gadget.handleMouseEvent(event);
        return true;
    }
}
