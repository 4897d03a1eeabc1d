package com.obdelio.xmledit.command;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Inserts the parameter text at the caret. The subclass OverwriteString does the same in overwrite
 * mode.
 */
public class InsertString extends RecordableCommand {
    public InsertString() {
        this(false);
    }

    protected InsertString(boolean overwriteMode) {
	overwriteMode_ = overwriteMode;
    }

    public boolean prepareCommand(Gadget gadget, String param,
	                int extra0, int extra1) {
	DocumentView docView = (DocumentView) gadget;
	// A null or empty string is refused, so nothing is executed for it.
	if (param == null || param.length() == 0)
	    return false;
        return docView.canInsertString(overwriteMode_);
    }

    protected Object doExecuteCommand(DocumentView docView,
	                String param, int extra0, int extra1) {
	docView.insertString(param, overwriteMode_);
	return null;
    }

    private final boolean overwriteMode_;
}
