package com.obdelio.xmledit.command;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class OverwriteMode extends RecordableCommand {
    public OverwriteMode() {
	evt_ = new OverwriteModeEvent();
    }

    /**
     * Only "toggle", "isOn", "on" and "off" are accepted. No document view is needed to prepare.
     */
    public boolean prepareCommand(Gadget gadget, String param,
	                int extra0, int extra1) {
	if (!("toggle".equals(param) ||
	      "isOn".equals(param) ||
	      "on".equals(param)  ||
	      "off".equals(param)))
	    return false;

	return true;
    }

    /**
     * Returns the resulting mode as a Boolean. "isOn" only queries the mode.
     */
    protected Object doExecuteCommand(DocumentView docView,
	                String param, int extra0, int extra1) {
	boolean b = docView.getOverwriteMode();

	boolean changed = false;
	if ("toggle".equals(param)) {
	    b = !b;
	    docView.setOverwriteMode(b);
	    changed = true;
	} else if ("on".equals(param)) {
	    if (!b) {
		b = true;
		docView.setOverwriteMode(b);
		changed = true;
	    }
	} else if ("off".equals(param)) {
	    if (b) {
		b = false;
		docView.setOverwriteMode(b);
		changed = true;
	    }
	}

	// The event is sent only on an actual change, so "on" while already on notifies nobody.
	if (changed) {
	    // evt_ is reused, so listeners must not keep a reference to it after notification.
	    evt_.initialize(this, docView);
	    docView.getDocument().notifyDocumentListeners(evt_);
        }

        return (b ? Boolean.TRUE : Boolean.FALSE);
    }

    // Reused for every notification.
    private OverwriteModeEvent evt_;
}
