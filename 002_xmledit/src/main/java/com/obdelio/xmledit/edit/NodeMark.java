package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Node;

/**
 * A mark pointing at a node, e.g. "SELECTED". It is removed when its node leaves the document.
 */
public final class NodeMark extends Mark
{
    Node node;

    NodeMark(MarkManager manager, String id, Node node)
    {
        super(manager, id);
        this.node = node;
    }

    public int getType()
    {
        return 0;
    }

    public Node getNode()
    {
        return node;
    }
}
