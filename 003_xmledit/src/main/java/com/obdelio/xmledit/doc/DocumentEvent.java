package com.obdelio.xmledit.doc;

/**
 * Base of the events a {@link Document} sends to its {@link DocumentListener}s.
 * Event objects are reused: a listener keeping one must {@link #copy} it.
 * Ids: 0-9 text, 10-19 element structure, 20-29 attributes, 30-39 processing
 * instructions, 40-49 batch editing, others custom.
 */
public class DocumentEvent implements Cloneable
{
    protected Object source;
    protected int id;

    public DocumentEvent() {}

    public void initialize(Object source, int id)
    {
        this.source = source;
        this.id = id;
    }

    public Object getSource()
    {
        return source;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Returns a copy of this event, of the same class.
     */
    public DocumentEvent copy()
    {
        try {
            return (DocumentEvent) clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
