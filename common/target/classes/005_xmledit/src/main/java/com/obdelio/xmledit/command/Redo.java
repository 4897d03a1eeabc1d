package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
   Redo a previously undone command.

   <p>
   Executing this command while a macro is being recorded cancels the
   recording (see %RecordMacro.Abort).
*/
public class Redo extends RecordableCommand implements RecordMacro.Abort
{
   public Redo()
   {
   }

   public boolean prepareCommand(Gadget gadget, String param,
                                 int xClick, int yClick)
   {
      DocumentView docView = (DocumentView) gadget;

      UndoManager undoMgr = docView.getUndoManager();
      return (undoMgr != null && undoMgr.canRedo());
   }

   /**
    * Relies on prepareCommand() having checked that the UndoManager is non-null and that it can
    * redo.
    */
   protected Object doExecuteCommand(DocumentView docView, String param,
                                     int xClick, int yClick)
   {
      UndoManager undoMgr = docView.getUndoManager();
      undoMgr.redo();
      return null;
   }
}
// end Redo
