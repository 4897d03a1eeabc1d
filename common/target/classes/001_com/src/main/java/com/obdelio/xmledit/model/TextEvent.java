package com.obdelio.xmledit.model;

/**
 * <p>Notification about the fact that the content (i.e. the character data) of a
 * <code>TextModel</code> belonging to an <code>ElementModel</code> of the document
 * model changed.</p>
 * <p>Note: A <code>TextEvent</code> has the following
 * parameterless constructor</p>
 * <pre>
 * public TextEvent();
 * </pre>
 * <p>Such a constructor is used to force lazy creation of event
 * objects.</p>
 *
 * @see com.obdelio.xmledit.model.DocumentEvent
 * @see com.obdelio.xmledit.model.DocumentListener
 */

public class TextEvent extends DocumentEvent
{
    /** First possible event id for this event class. */
    public static final int FIRST = 0;

    /** Last possible event id for this event class. */
    public static final int LAST = 9;

    /** Text inserted. */
    public static final int TEXT_INSERTED = 0;

    /** Text replaced. */
    public static final int TEXT_REPLACED = 1;

    /** Text deleted. */
    public static final int TEXT_DELETED = 2;

    /**
     * offset is a character index into the source text. For example, deleting 2 characters at
     * offset 3 of "abcdefg" is described by offset 3, oldString "de" and no newString.
     */
    private int offset;
    private String oldString;
    private String newString;

    /**
     * <p>Creates an uninitialized <code>TextEvent</code>.</p>
     *
     * @see #initialize(java.lang.Object,int,int,java.lang.String,java.lang.String)
     */
    public TextEvent()
    {}

    /**
     * <p>Creates an instance of <code>TextEvent</code>.</p>
     *
     * @param source the source of this event.
     *        See {@link com.obdelio.xmledit.model.DocumentEvent#getSource getSource}.
     * @param id this event's id. See {@link com.obdelio.xmledit.model.DocumentEvent#getID getID}.
     * @param offset the starting position of this event in text.
     *        See {@link #getOffset getOffset}.
     * @param oldString deleted string for this event.
     *        See {@link #getOldString getOldString}.
     * @param newString inserted string for this event.
     *        See {@link #getNewString getNewString}.
     */
    public TextEvent(Object source, int id, int offset, String oldString,
		     String newString)
    {
        // The constructor goes through initialize so that lazily created events and eagerly built
        // ones end up with the same fields set.
        initialize(source, id, offset, oldString, newString);
    }

    /**
     * <p>Initializes an uninitialized <code>TextEvent</code>.</p>
     *
     * @param source the source of this event.
     *        See {@link com.obdelio.xmledit.model.DocumentEvent#getSource getSource}.
     * @param id this event's id. See {@link com.obdelio.xmledit.model.DocumentEvent#getID getID}.
     * @param offset the starting position of this event in text.
     *        See {@link #getOffset getOffset}.
     * @param oldString deleted string for this event.
     *        See {@link #getOldString getOldString}.
     * @param newString inserted string for this event.
     *        See {@link #getNewString getNewString}.
     */
    public void initialize(Object source, int id, int offset, String oldString,
			   String newString)
    {
        // The base source and id are set first. Offset and both strings are overwritten, so an
        // instance that is initialized again keeps nothing from its previous use.
        super.initialize(source, id);

        this.offset = offset;
        this.oldString = oldString;
        this.newString = newString;
    }

    /**
     * <p>Returns the source text.</p>
     * <p>Note: This method returns a more specific type of object than
     * the <code>source</code> of a <code>DocumentEvent</code>.</p>
     *
     * @return the source text.
     */
    public TextModel getTextSource()
    {
        // The cast assumes the source is a TextModel. An event whose source is any other object
        // throws ClassCastException here.
        return (TextModel)source;
    }

    /**
     * <p>Returns the starting position of this event in text.</p>
     * 
     * @return the starting position of this event in text.
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * <p>Returns the old (i.e. deleted) string for this event.</p>
     *
     * @return the old (i.e. deleted) string for this event, or
     * <code>null</code> if no deleted string.
     */
    public String getOldString()
    {
        return oldString;
    }

    /**
     * <p>Returns the new (i.e. inserted) string for this event.</p>
     *
     * @return the new (i.e. inserted) string for this event, or
     * <code>null</code> if no new string.
     */
    public String getNewString()
    {
        return newString;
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
        case TEXT_INSERTED:
            buffer.append("TEXT_INSERTED");
            break;
        case TEXT_REPLACED:
            buffer.append("TEXT_REPLACED");
            break;
        case TEXT_DELETED:
            buffer.append("TEXT_DELETED");
            break;
        // Ids in the 0 to 9 range without a named constant print as bare numbers.
        default:
            buffer.append(id);
            break;
        }

        buffer.append(",offset=");
        buffer.append(offset);

        // A null string leaves the value blank while a non-null one is quoted. An empty string
        // therefore shows as "" and stays distinct from null, e.g. ",oldString=,newString="ab"".
        buffer.append(",oldString=");
        if (oldString != null) {
            buffer.append('"');
            buffer.append(oldString);
            buffer.append('"');
        }

        buffer.append(",newString=");
        if (newString != null) {
            buffer.append('"');
            buffer.append(newString);
            buffer.append('"');
        }

        buffer.append(']');

        return buffer.toString();
    }
}
