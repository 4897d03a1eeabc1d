package com.obdelio.xmledit.model;

/**
 * <p>Notification about the beginning or end of a batch editing session.</p>
 * <p>A batch editing session (or action) groups together several individual
 * document editing actions, hopefully in a single undoable action. From
 * the viewpoint of the end user, this batch editing action can be undone
 * and redone in a single step.</p>
 * <p>At least this is the idea. It is up to the application to determine
 * that multiple individual document editing requests fully determine
 * a high-level user action.</p>
 * <p>Note: A <code>BatchEditingEvent</code> has the following parameterless
 * constructor</p>
 * <pre>
 * public BatchEditingEvent();
 * </pre>
 * <p>Such a constructor is used to force lazy creation of event
 * objects.</p>
 *
 * @see com.obdelio.xmledit.model.DocumentEvent
 * @see com.obdelio.xmledit.model.DocumentListener
 */

public class BatchEditingEvent extends DocumentEvent
{
    /** First possible event id for this event class. */
    public static final int FIRST = 30;

    /** Last possible event id for this event class. */
    public static final int LAST = 39;

    /** Batch editing started. */
    public static final int BATCH_STARTED = 30;

    /** Batch editing completed. */
    public static final int BATCH_COMPLETED = 31;

    /**
     * <p>Creates an uninitialized <code>BatchEditingEvent</code>.</p>
     *
     * @see #initialize(java.lang.Object,int)
     */
    public BatchEditingEvent()
    {}

    /**
     * <p>Creates an instance of <code>BatchEditingEvent</code>.</p>
     *
     * @param source the source of this event.
     *        See {@link com.obdelio.xmledit.model.DocumentEvent#getSource getSource}.
     * @param id this event's id. See {@link com.obdelio.xmledit.model.DocumentEvent#getID getID}.
     */
    public BatchEditingEvent(Object source, int id)
    {
        // This constructor and the parameterless one followed by initialize leave the event in the
        // same state, so lazily created events and eagerly built ones look alike to listeners.
        initialize(source, id);
    }

    /**
     * Initializes an uninitialized <code>BatchEditingEvent</code>.
     *
     * @param source the source of this event.
     *        See {@link com.obdelio.xmledit.model.DocumentEvent#getSource getSource}.
     * @param id this event's id. See {@link com.obdelio.xmledit.model.DocumentEvent#getID getID}.
     */
    public void initialize(Object source, int id)
    {
        // A batch event carries nothing beyond its source and id. BATCH_STARTED (30) and
        // BATCH_COMPLETED (31) mark the calls to beginBatchEditing and endBatchEditing.
        super.initialize(source, id);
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
        case BATCH_STARTED:
            buffer.append("BATCH_STARTED");
            break;
        case BATCH_COMPLETED:
            buffer.append("BATCH_COMPLETED");
            break;
        // Other ids, including unused ones up to LAST (39), print as bare numbers, e.g. "id=35".
        default:
            buffer.append(id);
            break;
        }

        buffer.append(']');

        return buffer.toString();
    }
}
