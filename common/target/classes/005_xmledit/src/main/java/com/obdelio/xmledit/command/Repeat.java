package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
   Execute again a previously executed command.

   <p>
   Executing this command while a macro is being recorded cancels the
   recording (see %RecordMacro.Abort).
*/
public class Repeat extends RecordableCommand implements RecordMacro.Abort
{
   /**
    * Chosen by prepareCommand() and run by doExecuteCommand().
    */
   private Command repeatedCommand;
   private String repeatedCommandParam;

   {
      repeatedCommand = null;
      repeatedCommandParam = null;
   }

   public Repeat()
   {
   }

   public boolean prepareCommand(Gadget gadget, String param,
                                 int xClick, int yClick)
   {
      repeatedCommand = null;
      repeatedCommandParam = null;

      DocumentView docView = (DocumentView) gadget;

      CommandHistory cmdHist = docView.getCommandHistory();
      if (cmdHist == null) {
         return false;
      }

      int index;
      int count = cmdHist.getCommandCount();

      // With no parameter, the last history entry is used. Otherwise the parameter is a 0-based
      // index, so "0" is the oldest entry. Text that is not a number gives -1, which disables the
      // command.
      if (param == null) {
         index = count - 1;
      } else {
         try {
            index = Integer.parseInt(param.trim());
         } catch (NumberFormatException ex) {
            index = -1;
         }
      }

      if (index < 0 || index >= count) {
         return false;
      }

      CommandEntry cmdEntry = cmdHist.getCommand(index);
      repeatedCommand = cmdEntry.getCommand();
      repeatedCommandParam = cmdEntry.getParameter();

      // Whether the command is enabled is left to the repeated command's own prepareCommand().
      return repeatedCommand.prepareCommand(docView,
                                            repeatedCommandParam,
                                            xClick, yClick);
   }

   protected Object doExecuteCommand(DocumentView docView, String param,
                                     int xClick, int yClick)
   {
      // Runs the repeated command with its recorded parameter and returns that command's result.
      return repeatedCommand.executeCommand(docView,
                                            repeatedCommandParam,
                                            xClick, yClick);
   }
}
// end Repeat
