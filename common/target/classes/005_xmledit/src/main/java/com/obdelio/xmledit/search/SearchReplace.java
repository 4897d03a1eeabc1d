package com.obdelio.xmledit.search;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Command that opens or drives the search and replace dialog. One pane is kept per command
 * instance, so its fields and history carry over between runs.
 */
public class SearchReplace extends RecordableCommand 
{
    public static void setDialogHasHelp(boolean value)
    {
	dialogHasHelp = value;
    }

    public static boolean getDialogHasHelp()
    {
	return dialogHasHelp;
    }

    public boolean prepareCommand(Gadget gadget, 
				  String action, int index, int modifiers)
    {
	DocumentView dview = (DocumentView) gadget;
	MarkManager markMan = dview.getMarkManager();

	// Without a dot there is nowhere to search from, so the command is refused.
	if (markMan == null ||
	    markMan.getDot() == null) {
	    return false;
	}

	// A null action leaves op at -1, so execution only opens the dialog.
	op = -1;

	if (action != null) {
	    if ("search".equals(action)) {
		op = SEARCH;
	    } else if ("searchBackwards".equals(action)) {
		op = SEARCH_BACKWARDS;
	    } else if ("replace".equals(action)) {
		op = REPLACE;
	    } else if ("replaceBackwards".equals(action)) {
		op = REPLACE_BACKWARDS;
	    } else if ("findAgain".equals(action)) {
		op = FIND_AGAIN;
	    } else if ("findAgainBackwards".equals(action)) {
		op = FIND_AGAIN_BACKWARDS;
	    } else {
		// Unknown action names refuse the command.
		return false;
	    }
	}

	return true;
    }

    protected Object doExecuteCommand(DocumentView dview, 
				      String action, int index, int modifiers)
    {
	if (searchReplacePane == null) {
	    searchReplacePane = new SearchReplacePane(true);
	}

	searchReplacePane.setDocumentView(dview);

	// The search and replace cases act once and then still open the dialog. The find-again cases
	// return without it.
	switch (op) {
	case SEARCH:
	    searchReplacePane.search(false);
	    break;

	case SEARCH_BACKWARDS:
	    searchReplacePane.search(true);
	    break;

	case REPLACE:
	    searchReplacePane.searchReplace(false);
	    break;

	case REPLACE_BACKWARDS:
	    searchReplacePane.searchReplace(true);
	    break;

	case FIND_AGAIN:
	    searchReplacePane.findAgain(false);
	    return null;

	case FIND_AGAIN_BACKWARDS:
	    searchReplacePane.findAgain(true);
	    return null;
	}

	SearchReplaceDialog dialog = new SearchReplaceDialog
	    (dview.getPanel(), Msg.msg("SR.title"), dialogHasHelp, 
	     searchReplacePane);
	dialog.open(9);

	// Drop the view once open returns, so the reused pane keeps no reference to it.
	searchReplacePane.setDocumentView(null);
	return null;
    }

    private SearchReplacePane searchReplacePane;
    private int op;

    private static boolean dialogHasHelp;

    // -----------------------------------------------------------------------
    // PRIVATE
    // -----------------------------------------------------------------------

    private static final int SEARCH            = 0;
    private static final int SEARCH_BACKWARDS  = 1;
    private static final int REPLACE           = 2;
    private static final int REPLACE_BACKWARDS = 3;
    private static final int FIND_AGAIN             = 4;
    private static final int FIND_AGAIN_BACKWARDS   = 5;
}
