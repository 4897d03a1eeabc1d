package com.obdelio.xmledit.doc;

/**
 * Removes the white space which is probably not significant from a document
 * without a document type: the text nodes containing only white space in an
 * element which also has child elements and no other text, unless
 * <code>xml:space="preserve"</code> applies.
 */
public class DocumentTrimmer extends Traversal.HandlerBase
{
    public void trim(Document document)
    {
        Element root = document.getRootElement();
        if (root != null)
            trim(root);
    }

    public void trim(Element element)
    {
        Traversal.traverse(element, this);
    }

    public Object enterElement(Element element)
    {
        if (element.hasPreserveSpace())
            return Traversal.LEAVE_ELEMENT;

        boolean hasElement = false;
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child instanceof Element)
                hasElement = true;
            else if (child instanceof Text && !((Text) child).isXMLSpace())
                return null;
        }
        if (hasElement) {
            Node next;
            for (Node child = element.getFirstChild(); child != null; child = next) {
                next = child.getNextSibling();
                if (child instanceof Text)
                    element.removeChild(child);
            }
        }
        return null;
    }
}
