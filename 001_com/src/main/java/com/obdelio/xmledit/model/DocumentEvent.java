package com.obdelio.xmledit.model;

/**
 * <p>Base class of the notifications sent to a
 * {@link com.obdelio.xmledit.model.DocumentListener DocumentListener}.</p>
 * <p>Event objects are created empty (parameterless constructor) and filled
 * with <code>initialize</code>, so that a document can reuse them. A listener
 * which keeps an event must therefore keep a {@link #duplicate duplicate}.</p>
 * <p>Event ids: 0-9 {@link TextEvent}, 10-19 {@link ElementStructureEvent},
 * 20-29 {@link ElementAttributeEvent}, 30-39 {@link BatchEditingEvent}.</p>
 */
public abstract class DocumentEvent implements Cloneable
{
    /** The object which changed. */
    protected Object source;

    /** The type of the change. */
    protected int id;

    /**
     * <p>Initializes an uninitialized <code>DocumentEvent</code>.</p>
     *
     * @param source the source of this event.
     * @param id this event's id.
     */
    public void initialize(Object source, int id)
    {
        this.source = source;
        this.id = id;
    }

    /**
     * <p>Returns the object which changed.</p>
     */
    public Object getSource()
    {
        return source;
    }

    /**
     * <p>Returns the type of the change.</p>
     */
    public int getId()
    {
        return id;
    }

    /**
     * <p>Returns a copy of this event (of the same class, with all its
     * fields), which later reuse of this event does not change.</p>
     */
    public DocumentEvent duplicate()
    {
        try {
            return (DocumentEvent) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen: this class implements Cloneable.
            return null;
        }
    }
}
