package com.obdelio.xmledit.doc;

/**
 * Event whose source is an XML processing instruction (PI).
 */
public class XXETargetEvent extends DocumentEvent {
    /** The identifier of XXETargetEvent. */
    static public final int ID = 50;

    /**
     * Leaves the event uninitialized. Call initialize(pi) before getTarget or toString.
     */
    public XXETargetEvent()
    {
    }

    public XXETargetEvent(ProcessingInstruction pi)
    {
        initialize(pi, ID);
    }

    public void initialize(ProcessingInstruction pi)
    {
        super.initialize(pi, ID);
    }

    /**
     * Returns the source of this event as a {@link ProcessingInstruction}
     * object.
     */
    public ProcessingInstruction getProcessingInstructionSource()
    {
        return (ProcessingInstruction) source;
    }

    /**
     * Returns the target of the {@link #getProcessingInstructionSource source}
     * of this event.
     */
    public String getTarget()
    {
        // Assumes the source is a ProcessingInstruction, as set by the constructor or initialize.
        return ((ProcessingInstruction) source).getTarget();
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName());
        buf.append("[source=");
        buf.append(source);
        buf.append(",target=");
        buf.append(getTarget());
        buf.append(']');
        return buf.toString();
    }
}
