package com.obdelio.xmledit.command;

import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
   Superclass for commands that can be <strong>recorded</strong> as part
   of a command macro (%RecordMacro).
*/
public abstract class RecordableCommand implements Command
{
   public RecordableCommand()
   {
   }

   /**
    * Listeners are notified with status 0 before execution and with status 2 or 3 afterwards. If
    * any listener returns false, the command does not run and no completion notification is sent.
    */
   public Object executeCommand(Gadget gadget, String param,
                                int xClick, int yClick)
   {
      Object ret;
      DocumentView docView = (DocumentView) gadget;

      // On this path, exceptions propagate to the caller uncaught.
      if (!docView.hasCommandListeners()) {
         // No command listeners to notify.
         ret = doExecuteCommand(docView, param, xClick, yClick);
      } else {
         // Status 0: executing.
         if (!docView.notifyCommandListeners(this, param,
                                             xClick, yClick,
                                             0, null)) {
            return EXECUTION_FAILED;
         }

         int status;
         // Exceptions are caught here so that listeners always receive a completion event. An
         // exception is reported and turned into EXECUTION_FAILED.
         try {
            ret = doExecuteCommand(docView, param, xClick, yClick);
            // Succeeded, unless the command returned the failure value.
            status = (ret == EXECUTION_FAILED) ? 2 : 3;
         } catch (Exception ex) {
            Bindings.reportCommandError(ex, this, param);
            ret = EXECUTION_FAILED;
            // Failed.
            status = 2;
         }

         docView.notifyCommandListeners(this, param, xClick, yClick, status, ret);
      }

      return ret;
   }

   /**
      A variant of Command.executeCommand() which works on a
      DocumentView rather than on a Gadget.
   */
   protected abstract Object doExecuteCommand(DocumentView docView,
                                              String param,
                                              int xClick, int yClick);
}
// end RecordableCommand
