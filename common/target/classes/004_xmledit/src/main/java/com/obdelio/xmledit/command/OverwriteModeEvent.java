package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Sent to document listeners after a view's overwrite mode changes. ID 301 tells it apart from
 * RecordMacroEvent (300).
 */
public class OverwriteModeEvent extends DocumentEvent {
    public OverwriteModeEvent() {}

    public OverwriteModeEvent(OverwriteMode source, DocumentView docView) {
	initialize(source, docView);
    }

    /**
     * Can be called again so one instance can be reused for each notification.
     */
    public void initialize(OverwriteMode source, DocumentView docView) {
	super.initialize(source, ID);

	docView_ = docView;
    }

    public OverwriteMode getOverwriteMode() {
	return (OverwriteMode) source;
    }

    public DocumentView getDocumentView() {
	return docView_;
    }

    private DocumentView docView_;

    // Event ID...
    public static final int ID = 301;
}
