package com.obdelio.xmledit;

import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.TextModel;

/**
   Defines a <i>view factory</i>.
   */
public abstract class ViewFactory {
    /**
       Returns the DocumentView this factory is associated with.
       */
    public DocumentView getDocumentView() {
        return docView;
    }

    /**
       Sets the DocumentModel viewed by this view factory.
       */
    public void setDocument(DocumentModel doc) {
        this.doc = doc;
    }

    /**
       Returns the DocumentModel being currently viewed by this
       view factory.
       */
    public DocumentModel getDocument() {
        return doc;
    }

    /**
       Returns true if the display of an ElementView of the specified
       element may depend on the value of the specified attribute.

       <p>This default implementation always returns true.

       @param elementModel the element whose attribute value is set
       @param attributeName the attribute whose value is set
       @param parentElementView the parent of the element view of
                                elementModel
       */
    public boolean isElementViewAttributeDependant(ElementModel    elementModel,
                                                   String          attributeName,
                                                   ElementView     parentElementView)
    {
        // Returning true treats every attribute change as possibly affecting the element view's
        // display. Subclasses may narrow this.
        return true;
    }

    /**
       Creates the ElementView for the specified element.

       @param element the element for which an ElementView must be created
       @param parentElementView the parent element view
       */
    public abstract ElementView createElementView(ElementModel element, ElementView parentElementView);

    /**
       Creates the TextView for the specified text.

       @param parentElementView the element view parent of the text view to create
       */
    public abstract TextView createTextView(TextModel text, ElementView parentElementView);

    // protected: access from subclasses only.

    protected DocumentView docView;
    /**
     * Null until setDocument is called, so getDocument returns null before then.
     */
    protected DocumentModel doc = null;

    /**
     * The document view is fixed at construction. No setter changes it afterwards.
     */
    protected ViewFactory(DocumentView docView) {
        this.docView = docView;
    }
}
