package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Node;

/**
 * An error found while processing the inclusions of a document: the node concerned and a
 * message.
 */
public final class InclusionError
{
    private Node node;
    private String message;

    public InclusionError(Node node, String message)
    {
        this.node = node;
        this.message = message;
    }

    public Node getNode()
    {
        return node;
    }

    public String getMessage()
    {
        return message;
    }
}
