package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Selects a node relative to the selected node.
 *
 * <pre>
 * Parameter:
 *   parent           the parent element of the selected node or, without selection, the
 *                    element containing the dot
 *   child            the child of the selected element containing the dot, else its first
 *                    child; when this child is the text node of the dot, the selection is
 *                    cancelled
 *   previousSibling  the previous sibling of the selected node (white space aside)
 *   nextSibling      the next sibling of the selected node (white space aside)
 * </pre>
 */
public class SelectNode extends RecordableCommand
{
    private Node node;

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        node = null;

        DocumentView view = (DocumentView) gadget;
        MarkManager markManager = view.getMarkManager();
        if (markManager == null || param == null) {
            return false;
        }

        NodeMark selected = markManager.getSelected();
        TextLocation dot = markManager.getDot();
        Node current = (selected != null) ? selected.getNode() : null;

        if ("parent".equals(param)) {
            if (current == null) {
                node = (dot == null) ? null : dot.getTextNode().getParentElement();
            } else {
                node = current.getParentElement();
            }
        } else if ("child".equals(param)) {
            if (current instanceof Element) {
                node = ((Element) current).getFirstChild();
                if (dot != null && current.isAncestorOf(dot.getTextNode())) {
                    for (node = dot.getTextNode(); node.getParent() != current;
                         node = node.getParent()) {
                    }
                }
            }
        } else if ("previousSibling".equals(param) || "nextSibling".equals(param)) {
            boolean next = "nextSibling".equals(param);
            node = current;
            do {
                node = (node == null) ? null :
                    (next ? node.getNextSibling() : node.getPreviousSibling());
            } while (node instanceof Text && ((Text) node).isXMLSpace());
        }

        return (node != null);
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        MarkManager markManager = view.getMarkManager();
        TextLocation dot = markManager.getDot();

        if (node instanceof TextNode && dot != null && dot.getTextNode() == node) {
            markManager.beginBatchMarking();
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");
            markManager.endBatchMarking();
        } else {
            view.selectNode(node);
        }

        node = null;
        return null;
    }
}
