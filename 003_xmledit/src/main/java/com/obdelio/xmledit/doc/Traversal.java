package com.obdelio.xmledit.doc;

/**
 * Depth-first walk of a node tree. Each handler method returns null to go on;
 * any other value stops the walk, which returns it, except
 * {@link #LEAVE_ELEMENT} returned by enterElement, which skips the children
 * (and leaveElement) of that element.
 */
public class Traversal
{
    public static interface Handler
    {
        Object processText(Text text);

        Object processComment(Comment comment);

        Object processPI(ProcessingInstruction pi);

        Object enterElement(Element element);

        Object leaveElement(Element element);
    }

    public static class HandlerBase implements Handler
    {
        public Object processText(Text text)
        {
            return null;
        }

        public Object processComment(Comment comment)
        {
            return null;
        }

        public Object processPI(ProcessingInstruction pi)
        {
            return null;
        }

        public Object enterElement(Element element)
        {
            return null;
        }

        public Object leaveElement(Element element)
        {
            return null;
        }
    }

    /**
     * Finds the first text, comment or processing instruction.
     */
    public static class TextNodeFinder extends HandlerBase
    {
        public Object processText(Text text)
        {
            return text;
        }

        public Object processComment(Comment comment)
        {
            return comment;
        }

        public Object processPI(ProcessingInstruction pi)
        {
            return pi;
        }
    }

    public static final TextNodeFinder textNodeFinder = new TextNodeFinder();

    /**
     * Finds {@link #searchedNode}.
     */
    public static class TextNodeMatcher extends HandlerBase
    {
        public TextNode searchedNode;

        public Object processText(Text text)
        {
            return (text == searchedNode) ? text : null;
        }

        public Object processComment(Comment comment)
        {
            return (comment == searchedNode) ? comment : null;
        }

        public Object processPI(ProcessingInstruction pi)
        {
            return (pi == searchedNode) ? pi : null;
        }
    }

    public static final Object LEAVE_ELEMENT = new Object();

    /**
     * Walks <code>node</code> and its descendants in document order.
     */
    public static Object traverse(Node node, Handler handler)
    {
        return walk(node, handler, false);
    }

    /**
     * Walks <code>node</code> and its descendants in reverse document order
     * (elements are entered before their children all the same).
     */
    public static Object traverseBackwards(Node node, Handler handler)
    {
        return walk(node, handler, true);
    }

    private static Object walk(Node node, Handler handler, boolean backwards)
    {
        switch (node.getNodeType()) {
        case Node.TEXT:
            return handler.processText((Text) node);
        case Node.COMMENT:
            return handler.processComment((Comment) node);
        case Node.PROCESSING_INSTRUCTION:
            return handler.processPI((ProcessingInstruction) node);
        case Node.ELEMENT:
        case Node.DOCUMENT:
            Element element = (node instanceof Element) ? (Element) node : null;
            Object result;
            if (element != null) {
                result = handler.enterElement(element);
                if (result != null)
                    return (result == LEAVE_ELEMENT) ? null : result;
            }
            Tree tree = (Tree) node;
            for (Node child = backwards ? tree.getLastChild() : tree.getFirstChild();
                 child != null;
                 child = backwards ? child.getPreviousSibling() : child.getNextSibling()) {
                result = walk(child, handler, backwards);
                if (result != null)
                    return result;
            }
            return (element == null) ? null : handler.leaveElement(element);
        default:
            return null;
        }
    }

    /**
     * Walks the nodes which follow <code>node</code> in document order, its
     * descendants excluded. The handler must return nodes.
     */
    public static Node traverseAfter(Node node, Handler handler)
    {
        for (; node != null; node = node.getParent()) {
            for (Node sibling = node.getNextSibling(); sibling != null;
                 sibling = sibling.getNextSibling()) {
                Object result = walk(sibling, handler, false);
                if (result != null)
                    return (Node) result;
            }
        }
        return null;
    }
}
