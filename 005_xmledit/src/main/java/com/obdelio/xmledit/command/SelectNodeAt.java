package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Selects the node displayed at the position of the mouse: the element containing the text
 * found there, or the node itself. Parameter: none.
 */
public class SelectNodeAt extends RecordableCommand implements RecordMacro.Abort
{
    private Node node;

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        node = null;

        DocumentView view = (DocumentView) gadget;
        if (view.getDocument() == null || x < 0 || y < 0) {
            return false;
        }

        node = view.viewToModel(x, y);
        if (node != null && node.getNodeType() == Node.TEXT) {
            node = node.getParentElement();
        }
        return (node != null);
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        view.selectNode(node);
        node = null;
        return null;
    }
}
