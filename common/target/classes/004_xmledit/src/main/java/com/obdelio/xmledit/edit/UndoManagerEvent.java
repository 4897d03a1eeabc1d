package com.obdelio.xmledit.edit;

/**
 * Not a DocumentEvent and has no ID. cause should be one of the CAUSE_ constants; initialize does
 * not check it.
 */
public class UndoManagerEvent
{
	public static final int CAUSE_EDIT = 1;

	public static final int CAUSE_UNDO = 2;

	public static final int CAUSE_REDO = 3;

	public static final int CAUSE_RESET = 4;


	private UndoManager undoManager;
	private int cause;

	public UndoManagerEvent(UndoManager undoManager, int cause)
	{
		initialize(undoManager, cause);
	}

	public void initialize(UndoManager undoManager, int cause)
	{
		this.undoManager = undoManager;
		this.cause = cause;
	}

	public UndoManager getUndoManager()
	{
		return undoManager;
	}

	public int getCause()
	{
		return cause;
	}
}
