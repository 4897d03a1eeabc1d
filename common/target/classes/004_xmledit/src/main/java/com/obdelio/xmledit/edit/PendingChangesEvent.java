package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;

public class PendingChangesEvent extends DocumentEvent
{
	public static final int ID = 200;

	public Document document;

	public PendingChangesEvent()
	{}

	public PendingChangesEvent(Object source, Document document)
	{
		initialize(source, document);
	}

	/**
	 * Resets every field, so one instance can be reused; the no-arg constructor leaves it for this
	 * call.
	 */
	public void initialize(Object source, Document document)
	{
		super.initialize(source, ID);

		this.document = document;
	}
}
