package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;

/**
 * The view of a node in a {@link DocumentView}. It is stored as the node's document listener
 * data under the index of the DocumentView.
 */
public interface NodeView
{
    public Node getModel();

    /**
     * Appends to gadgetList the gadgets displaying this view, in display order.
     */
    public void getGadgets(GadgetList gadgetList, int viewIndex);

    /**
     * Called when the view is about to be detached from its node.
     */
    public void detachingFromModel(Document document, int viewIndex);
}
