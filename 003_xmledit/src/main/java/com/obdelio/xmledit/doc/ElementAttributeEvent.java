/*
 * Event for an attribute change on an element, built empty and then filled by initialize.
 * initialize passes source and id to DocumentEvent and stores the attribute name with its old and
 * new values.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

/**
 * An attribute added (id 20), changed (21) or removed (22).
 */
public class ElementAttributeEvent extends DocumentEvent
{
    private Name name;
    private String oldValue;
    private String newValue;

    public ElementAttributeEvent() {}

    public void initialize(Element source, int id, Name name,
                           String oldValue, String newValue)
    {
        super.initialize(source, id);
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * The cast always holds, since initialize accepts only an Element source.
     */
    public Element getElementSource()
    {
        return (Element) source;
    }

    public Name getName()
    {
        return name;
    }

    public String getOldValue()
    {
        return oldValue;
    }

    public String getNewValue()
    {
        return newValue;
    }
}
