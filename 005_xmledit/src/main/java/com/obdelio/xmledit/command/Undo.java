package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
   Undo the last command.

   <p>
   Executing this command while a macro is being recorded cancels the
   recording (see %RecordMacro.Abort).
*/
public class Undo extends RecordableCommand implements RecordMacro.Abort
{
   public Undo()
   {
   }

   public boolean prepareCommand(Gadget gadget, String param,
                                 int xClick, int yClick)
   {
      DocumentView docView = (DocumentView) gadget;

      UndoManager undoMgr = docView.getUndoManager();
      return (undoMgr != null && undoMgr.canUndo());
   }

   protected Object doExecuteCommand(DocumentView docView, String param,
                                     int xClick, int yClick)
   {
      UndoManager undoMgr = docView.getUndoManager();
      undoMgr.undo();
      return null;
   }
}
// end Undo
