package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Element;

/**
 * An ID and the elements having it (more than one when the ID is multiply defined).
 */
public final class IdEntry
{
    public String id;
    public Element[] elements;

    public IdEntry(String id, Element element)
    {
        this.id = id;
        this.elements = new Element[] { element };
    }

    public void addElement(Element element)
    {
        Element[] list = new Element[elements.length+1];
        System.arraycopy(elements, 0, list, 0, elements.length);
        list[elements.length] = element;
        elements = list;
    }
}
