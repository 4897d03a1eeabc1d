package com.obdelio.xmledit.model;

/**
 * <p>Notification about the fact that the list of attributes of an element
 * of the document model changed.</p>
 * <p>This notification occurs when an attribute is added to or removed from
 * an element, or when the value of an attribute is changed.</p>
 * <p>Note: An <code>ElementAttributeEvent</code> has the following
 * parameterless constructor</p>
 * <pre>
 * public ElementAttributeEvent();
 * </pre>
 * <p>Such a constructor is used to force lazy creation of event
 * objects.
 * </p>
 *
 * @see com.obdelio.xmledit.model.DocumentEvent
 * @see com.obdelio.xmledit.model.DocumentListener
 */

public class ElementAttributeEvent extends DocumentEvent
{
    /** First possible event id for this event class. */
    public static final int FIRST = 20;

    /** Last possible event id for this event class. */
    public static final int LAST = 29;

    /** An attribute was added. */
    public static final int ATTRIBUTE_ADDED = 20;

    /** Existing value for an attribute changed. */
    public static final int ATTRIBUTE_CHANGED = 21;

    /** Existing value for an attribute removed. */
    public static final int ATTRIBUTE_REMOVED = 22;

    /**
     * Only initialize assigns these three fields, so the event is either complete or still
     * uninitialized.
     */
    private String name;
    private String oldValue;
    private String newValue;

    /**
     * <p>Creates an uninitialized <code>ElementAttributeEvent</code>.</p>
     *
     * @see #initialize(java.lang.Object,int,java.lang.String,java.lang.String,java.lang.String)
     */
    public ElementAttributeEvent()
    {}

    /**
     * <p>Creates an instance of <code>ElementAttributeEvent</code>.</p>
     *
     * @param source the source of this event.
     *        See {@link com.obdelio.xmledit.model.DocumentEvent#getSource getSource}.
     * @param id this event's id. See {@link com.obdelio.xmledit.model.DocumentEvent#getID getID}.
     * @param name the name of the changed attribute.
     *        See {@link #getName getName}.
     * @param oldValue the old value of the changed attribute.
     *        See {@link #getOldValue getOldValue}.
     * @param newValue the new value of the changed attribute.
     *        See {@link #getNewValue getNewValue}.
     */
    public ElementAttributeEvent(Object source, int id, String name,
                                 String oldValue, String newValue)
    {
        // The constructor goes through initialize so that lazily created events and eagerly built
        // ones end up with the same fields set.
        initialize(source, id, name, oldValue, newValue);
    }

    /**
     * <p>Initializes an uninitialized <code>ElementAttributeEvent</code>.</p>
     *
     * @param source the source of this event.
     *        See {@link com.obdelio.xmledit.model.DocumentEvent#getSource getSource}.
     * @param id this event's id. See {@link com.obdelio.xmledit.model.DocumentEvent#getID getID}.
     * @param name the name of the changed attribute.
     *        See {@link #getName getName}.
     * @param oldValue the old value of the changed attribute.
     *        See {@link #getOldValue getOldValue}.
     * @param newValue the new value of the changed attribute.
     *        See {@link #getNewValue getNewValue}.
     */
    public void initialize(Object source, int id, String name,
                           String oldValue, String newValue)
    {
        // The base source and id are set first. Every field is overwritten here, so an instance
        // that is initialized again keeps no value from its previous use.
        super.initialize(source, id);

        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * <p>Returns the source element.</p>
     * <p>Note: This method returns a more specific type of object than
     * the <code>source</code> of a <code>DocumentEvent</code>.</p> 
     *
     * @return the source element.
     */
    public ElementModel getElementSource()
    {
        // The cast assumes the source is an ElementModel. An event whose source is any other
        // object throws ClassCastException here.
        return (ElementModel)source;
    }

    /**
     * <p>Returns the name of the changed attribute.</p>
     *
     * @return the name of the changed attribute.
     */
    public String getName()
    {
        return name;
    }

    /**
     * <p>Returns the old value of the changed attribute.</p>
     *
     * @return the old value of the changed attribute.
     */
    public String getOldValue()
    {
        return oldValue;
    }

    /**
     * <p>Returns the new value of the changed attribute.</p>
     *
     * @return the new value of the changed attribute.
     */
    public String getNewValue()
    {
        return newValue;
    }

    /**
     * <p>Returns a string representation of this document event.</p>
     *
     * @return a string representation of this document event.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());

        buffer.append("[source=");
        buffer.append(source);

        buffer.append(",id=");
        switch (id) {
        case ATTRIBUTE_ADDED:
            buffer.append("ATTRIBUTE_ADDED");
            break;
        case ATTRIBUTE_CHANGED:
            buffer.append("ATTRIBUTE_CHANGED");
            break;
        case ATTRIBUTE_REMOVED:
            buffer.append("ATTRIBUTE_REMOVED");
            break;
        // Ids in the 20 to 29 range without a named constant print as bare numbers.
        default:
            buffer.append(id);
            break;
        }

        // StringBuffer appends a null name or value as the text null. A missing value and the
        // literal string "null" therefore look the same here, whereas TextEvent leaves a null
        // value blank.
        buffer.append(",name=");
        buffer.append(name);

        buffer.append(",oldValue=");
        buffer.append(oldValue);

        buffer.append(",newValue=");
        buffer.append(newValue);

        buffer.append(']');

        return buffer.toString();
    }
}
