package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

/**
   A notification sent to the listeners registered by %Document.addDocumentListener()
   when the macro recording state of a DocumentView has changed.
*/
public class RecordMacroEvent extends DocumentEvent
{
   /**
    * Identifies this kind of event to document listeners.
    */
   public static final int ID = 150;

   private DocumentView docView;

   /**
    * Leaves the event uninitialized until initialize() is called.
    */
   public RecordMacroEvent()
   {
   }

   public RecordMacroEvent(RecordMacro cmd, DocumentView docView)
   {
      initialize(cmd, docView);
   }

   public void initialize(RecordMacro cmd, DocumentView docView)
   {
      super.initialize(cmd, ID);
      this.docView = docView;
   }

   public RecordMacro getRecordMacro()
   {
      // The source is the RecordMacro passed to initialize().
      return (RecordMacro) source;
   }

   public DocumentView getDocumentView()
   {
      return docView;
   }
}
// end RecordMacroEvent
