package com.obdelio.xmledit.doc;

/**
 * A child node inserted (id 10), replaced (11) or removed (12). The before child
 * is the node that follows the changed position (null at the end).
 */
public class ElementStructureEvent extends DocumentEvent
{
    private Node beforeChild;
    private Node oldChild;
    private Node newChild;

    public ElementStructureEvent() {}

    public void initialize(Element source, int id, Node beforeChild,
                           Node oldChild, Node newChild)
    {
        super.initialize(source, id);
        this.beforeChild = beforeChild;
        this.oldChild = oldChild;
        this.newChild = newChild;
    }

    public Element getElementSource()
    {
        return (Element) source;
    }

    public Node getBeforeChild()
    {
        return beforeChild;
    }

    public Node getOldChild()
    {
        return oldChild;
    }

    public Node getNewChild()
    {
        return newChild;
    }
}
