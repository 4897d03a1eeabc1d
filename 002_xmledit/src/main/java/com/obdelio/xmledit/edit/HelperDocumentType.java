package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * A document type made from a document which has none: each element type lists the attributes
 * and child elements found in the elements of that name, and accepts anything.
 */
public final class HelperDocumentType extends UnconstrainedDocumentType
{
    private HashMap nameToType = new HashMap();

    public HelperDocumentType(Document doc)
    {
        Element root = doc.getRootElement();
        if (root == null)
            return;

        Traversal.traverse(root, new Traversal.HandlerBase() {
            public Object enterElement(Element element)
            {
                HelperElementType type = (HelperElementType) getElementType(element.getName());
                for (Enumeration e = element.getAttributes(); e.hasMoreElements();)
                    type.addAttribute(((Attribute) e.nextElement()).name);
                for (Node child = element.getFirstChild(); child != null;
                     child = child.getNextSibling()) {
                    if (child instanceof Element)
                        type.addChildElement(((Element) child).getName());
                }
                return null;
            }
        });
    }

    public ElementType getElementType(Element element)
    {
        return getElementType(element.getName());
    }

    /**
     * Returns the element type of the elements having this name, created if needed.
     */
    public ElementType getElementType(Name name)
    {
        HelperElementType type = (HelperElementType) nameToType.get(name);
        if (type == null) {
            type = new HelperElementType(this);
            nameToType.put(name, type);
        }
        return type;
    }
}
