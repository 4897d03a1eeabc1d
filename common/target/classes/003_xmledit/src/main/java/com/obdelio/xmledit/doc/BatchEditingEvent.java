package com.obdelio.xmledit.doc;

/**
 * A kind of <code>DocumentEvent</code> used to signal the beginning
 * or end of a batch of incremental modifications of a
 * <code>Document</code>.
 * <p>When an application receives a BatchEditingEvent with event type
 * <code>BATCH_STARTED</code> a batch of incremental modifications of
 * a <code>Document</code> begins. The application may thus disable an
 * <code>XMLRenderer</code>.
 * <p>When an application receives a BatchEditingEvent with event type
 * <code>BATCH_COMPLETED</code> a batch of incremental modifications
 * of a <code>Document</code> ends. The application may thus enable an
 * <code>XMLRenderer</code>. This <code>XMLRenderer</code> should
 * update its current <blockquote>render context</blockquote> because
 * the <code>Document</code> has probably changed: some nodes may have
 * been deleted, the <code>nodeRelocationCount</code> of
 * <code>XMLNodes</code> like <code>Fragment</code> or
 * <code>Element</code> may have increased, etc.
 *
 */
public class BatchEditingEvent extends DocumentEvent
{
	/**
	 * Marks the first event ID for batch editing events.
	 */
	public static final int FIRST                 =  40;

	/**
	 * Marks the last event ID for batch editing events.
	 */
	public static final int LAST                  =  49;

	/**
	 * The event type for indicating that a batch of incremental
	 * modifications of a <code>Document</code> has started.
	 */
	public static final int BATCH_STARTED         =  40;

	/**
	 * The event type for indicating that a batch of incremental
	 * modifications of a <code>Document</code> has completed.
	 */
	public static final int BATCH_COMPLETED       =  41;

	// Public Constructors

	/**
	 * Constructs a default BatchEditingEvent.
	 */
	public BatchEditingEvent()
	{
	}

	/**
	 * Constructs a BatchEditingEvent object with the specified source
	 * <code>Document</code>, event type and argument.
	 * @param source the source of the event.
	 * @param eventType the event type for this event.  This must be
	 * one of the two BatchEditingEvent event type constants.
	 * @param argument an argument passed from
	 * <code>Document.startBatchEdit</code> or
	 * <code>Document.endBatchEdit</code>.
	 */
	public BatchEditingEvent(Object source, int eventType, Object argument)
	{
		// eventType is not checked; ids other than the two constants are accepted and toString
		// prints them as numbers.
		super();
		// NOTE: no assert(eventType >= FIRST && <= LAST);

		initialize(source, eventType, argument);
	}

	// Public Initializer

	public void initialize(Object source, int eventType, Object argument)
	{
		// NOTE: no assert(eventType >= FIRST && <= LAST);

		super.initialize(source, eventType);
		// A null argument replaces any previous one, so reinitializing an event object leaves no
		// stale argument behind.
		this.argument = argument;
	}

	public Object getArgument()
	{
		return argument;
	}

	public String toString()
	{
		// Prints, for example,
		// "com.obdelio.xmledit.doc.BatchEditingEvent[source=...,id=BATCH_COMPLETED]".
		// ",argument=..." is added only when argument is non-null.
		StringBuffer paramList = new StringBuffer();
		paramList.append(getClass().getName());
		paramList.append("[source=");
		paramList.append(source);
		paramList.append(",id=");
		switch (id) {
		case BATCH_STARTED:
			paramList.append("BATCH_STARTED");
			break;
		case BATCH_COMPLETED:
			paramList.append("BATCH_COMPLETED");
			break;
		default:
			// Should not happen.
			paramList.append(id);
			break;
		}
		if (argument != null) {
			paramList.append(",argument=");
			paramList.append(argument);
		}
		paramList.append(']');
		return paramList.toString();
	}

	// Private

	private Object argument;
}
