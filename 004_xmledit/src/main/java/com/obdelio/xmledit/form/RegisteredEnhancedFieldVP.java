/*
 * Connects an enhanced field view part to the CustomViewManager callbacks. A change of the
 * attribute or of the element text refreshes the shown value. A commit request stores a pending
 * edit without asking for an error dialog. Removal of the custom view takes the component off its
 * panel. On detaching from the model, the view part also unregisters from the manager of the
 * document view's factory, so no further callbacks reach it.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * An EnhancedFieldVP registered with the CustomViewManager of its view factory, which tells it
 * when the value it edits changes and asks it to commit pending changes.
 */
public class RegisteredEnhancedFieldVP extends EnhancedFieldVP
    implements CustomViewManager.AttributeValueEditor, CustomViewManager.ElementValueEditor
{
    public RegisteredEnhancedFieldVP(Style style, StyledElementView elementView,
                                     int elementChildIndex, ValueEditorRenderer renderer,
                                     Name scopeBindingName)
    {
        super(style, elementView, elementChildIndex, renderer, scopeBindingName);
    }

    /**
     * Left empty: nothing is set up when the view is added.
     */
    public void customViewAdded()
    {
    }

    public void customViewRemoved()
    {
        removeComponent();
    }

    public void commitChanges()
    {
        // Skipped when the user changed nothing; false asks that a refused value not be reported
        // in a dialog.
        if (commitNeeded) {
            commit(false);
        }
    }

    public void attributeValueChanged(DocumentEvent[] events)
    {
        refresh();
    }

    public void elementValueChanged()
    {
        refresh();
    }

    public void detachingViewFromModel(Document document, int viewIndex)
    {
        // Done before the view part unregisters from the manager.
        super.detachingViewFromModel(document, viewIndex);
        // The cast assumes that the listener at viewIndex is a DocumentView whose factory is a
        // StyledViewFactory holding the registration.
        DocumentView documentView = (DocumentView) document.getDocumentListener(viewIndex, true);
        ((StyledViewFactory) documentView.getViewFactory()).getCustomViewManager()
            .remove(this, view.getElement());
    }
}
