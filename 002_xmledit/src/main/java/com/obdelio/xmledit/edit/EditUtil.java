package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;

/**
 * Static helpers of the editing services.
 */
public final class EditUtil
{
    private EditUtil()
    {
    }

    /**
     * Like {@link #guessElementContentType(Element, boolean)
     * guessElementContentType(element, false)}.
     */
    public static int guessElementContentType(Element element)
    {
        return guessElementContentType(element, false);
    }

    /**
     * Guesses the content type (one of the ElementType.CONTENT_TYPE_XXX constants) of an element
     * whose type is unknown, from its children: element only (2) when it has child elements and
     * no text other than white space, mixed (4) when it has text, empty (0) when it has no
     * children or only empty text nodes. Data (1) is never guessed.
     *
     * @param emptyIsMixed guess mixed (4) rather than empty (0) for an element without content
     */
    public static int guessElementContentType(Element element, boolean emptyIsMixed)
    {
        boolean hasElement = false, hasText = false, hasSpace = false;

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            switch (child.getNodeType()) {
            case Node.ELEMENT:
                hasElement = true;
                break;
            case Node.TEXT:
                Text text = (Text) child;
                if (!text.isXMLSpace()) {
                    hasText = true;
                } else if (text.getTextLength() > 0) {
                    hasSpace = true;
                }
                break;
            }
        }

        if (hasText) {
            return 4;
        } else if (hasElement) {
            return 2;
        } else if (hasSpace || emptyIsMixed) {
            return 4;
        } else {
            return 0;
        }
    }

    /**
     * Merges the adjacent text nodes found in an element and in its descendants.
     */
    public static void mergeContiguousText(Element element)
    {
        Node child = element.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();

            if (child instanceof Text && next instanceof Text) {
                Text text = (Text) child;
                text.insertText(text.getTextLength(), ((Text) next).getText());
                element.removeChild(next);
                continue;
            }

            if (child instanceof Element)
                mergeContiguousText((Element) child);
            child = next;
        }
    }

    /**
     * Compares two positions in document order.
     *
     * @return a negative number, 0 or a positive number when the first position comes before,
     * at or after the second one
     */
    public static int compare(TextNode text1, int offset1, TextNode text2, int offset2)
    {
        if (text1 == text2)
            return offset1 - offset2;
        return text1.compareTo(text2);
    }

    /**
     * Returns the first text node (text, comment or processing instruction) of a node, which
     * may be the node itself, or null.
     */
    public static TextNode firstText(Node node)
    {
        return (node == null) ? null :
            (TextNode) Traversal.traverse(node, Traversal.textNodeFinder);
    }

    /**
     * Returns the last text node of a node, which may be the node itself, or null.
     */
    public static TextNode lastText(Node node)
    {
        return (node == null) ? null :
            (TextNode) Traversal.traverseBackwards(node, Traversal.textNodeFinder);
    }

    /**
     * Returns the first text node which follows a node (its descendants excluded) in the root
     * element of its document, or null.
     */
    public static TextNode nextText(Node node)
    {
        for (; node != null && node.getParentElement() != null; node = node.getParent()) {
            for (Node s = node.getNextSibling(); s != null; s = s.getNextSibling()) {
                TextNode text = firstText(s);
                if (text != null)
                    return text;
            }
        }
        return null;
    }

    /**
     * Returns the last text node which precedes a node (its ancestors excluded) in the root
     * element of its document, or null.
     */
    public static TextNode previousText(Node node)
    {
        for (; node != null && node.getParentElement() != null; node = node.getParent()) {
            for (Node s = node.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                TextNode text = lastText(s);
                if (text != null)
                    return text;
            }
        }
        return null;
    }
}
