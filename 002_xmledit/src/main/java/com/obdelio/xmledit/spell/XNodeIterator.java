package com.obdelio.xmledit.spell;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.doc.XNode;

/**
 * Iterates in document order over the attributes and text nodes (texts, comments and processing
 * instructions) of an element and its descendants, or over a text node and all that follows it in
 * its document. The attributes of an element come before its content.
 */
final class XNodeIterator
{
    /** The element the iteration stays in; null when started from a text node. */
    private Element root;
    /** The node to visit next. */
    private Node next;
    private Attribute[] attributes;
    private int attributeIndex;
    private XNode last;

    public XNodeIterator(Element root)
    {
        this.root = root;
        next = root;
    }

    public XNodeIterator(TextNode start)
    {
        next = start;
    }

    /**
     * Returns the next Attribute or TextNode, null at the end.
     */
    public XNode next()
    {
        if (attributes != null && attributeIndex < attributes.length) {
            return last = attributes[attributeIndex++];
        }
        attributes = null;
        while (next != null) {
            Node node = next;
            next = following(node, true);
            if (node instanceof Element) {
                Attribute[] list = ((Element) node).getAllAttributes();
                if (list.length > 0) {
                    attributes = list;
                    attributeIndex = 1;
                    return last = list[0];
                }
            } else if (node instanceof TextNode) {
                return last = (XNode) node;
            }
        }
        return last = null;
    }

    /**
     * Skips what is left of the element holding the node returned last and returns the
     * Attribute or TextNode that follows it.
     */
    public XNode skipElement()
    {
        Element element = (last instanceof Attribute) ? ((Attribute) last).element
            : (last instanceof Node) ? ((Node) last).getParentElement() : null;
        if (element != null) {
            attributes = null;
            next = following(element, false);
        }
        return next();
    }

    /**
     * The node after node in document order: its first child if descend, otherwise the next
     * sibling of node or of its nearest ancestor that has one, within root.
     */
    private Node following(Node node, boolean descend)
    {
        if (descend && node instanceof Tree && ((Tree) node).getFirstChild() != null) {
            return ((Tree) node).getFirstChild();
        }
        for (; node != null && node != root; node = node.getParent()) {
            if (node.getNextSibling() != null) {
                return node.getNextSibling();
            }
        }
        return null;
    }
}
