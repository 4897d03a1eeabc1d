package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeViewPart;

/**
 * A gadget which is part of a {@link StyledElementView}.
 */
public interface StyledElementViewPart extends NodeViewPart, Styleable
{
    ElementView getElementView();

    StyledElementView getStyledElementView();

    /**
     * Returns what the part shows: 1 the view itself, 2 its start label, 3 its custom content,
     * 4 its end label.
     */
    int getRole();

    /**
     * Called when the view is about to be detached from its element, in document of which the
     * DocumentView is the document listener at index viewIndex.
     */
    void detachingViewFromModel(Document document, int viewIndex);
}
