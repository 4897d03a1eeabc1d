package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Document event carrying the RecordMacro source and its view. ID 300 tells it apart from
 * OverwriteModeEvent (301).
 */
public class RecordMacroEvent extends DocumentEvent {
    public RecordMacroEvent() {}

    public RecordMacroEvent(RecordMacro source, DocumentView docView) {
	initialize(source, docView);
    }

    /**
     * Can be called again so one instance can be reused.
     */
    public void initialize(RecordMacro source, DocumentView docView) {
	super.initialize(source, ID);

	docView_ = docView;
    }

    public RecordMacro getRecordMacro() {
	return (RecordMacro) source;
    }

    public DocumentView getDocumentView() {
	return docView_;
    }

    private DocumentView docView_;

    // Event ID...
    public static final int ID = 300;
}
