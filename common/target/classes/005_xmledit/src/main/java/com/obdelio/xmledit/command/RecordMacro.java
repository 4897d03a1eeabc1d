package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.CommandHistoryEvent;
import com.obdelio.xmledit.edit.CommandHistoryListener;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.edit.UndoManagerEvent;
import com.obdelio.xmledit.edit.UndoManagerListener;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.view.CommandEvent;
import com.obdelio.xmledit.view.CommandListener;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
   Record a macro.
*/
public class RecordMacro extends RecordableCommand
   implements CommandListener, CommandHistoryListener, UndoManagerListener
{
   /**
      Marker interface: executing a command which implements this
      interface while a macro is being recorded cancels the recording.
   */
   public interface Abort
   {
   }

   /**
      We do not accept a sequence of more than SEQUENCE_MAX_LENGTH commands.
   */
   public static final int SEQUENCE_MAX_LENGTH = 20;

   /**
    * Per-view recording state. While recording, command is null and entries collects the recorded
    * commands. Once stopped, entries is null and command holds the finished macro. With no State
    * at all, nothing is recorded or recording.
    */
   private static final class State
   {
      /**
       * Depth of commands running inside other commands. Only the outermost one, when the count
       * returns to 0, is recorded.
       */
      public int nesting;
      /**
         Recorded CommandEntries; null once recording has been stopped.
      */
      public ArrayList entries;
      /**
       * Sticky flag: it becomes true once any recorded command changes the UndoManager, and it
       * never goes back to false.
       */
      public boolean undoable;
      public CommandSequence command;

      public State()
      {
         nesting = 0;
         entries = new ArrayList();
         undoable = false;
         command = null;
      }

      /**
       * Must only be called while recording, since entries is null after stop. Consecutive
       * insertString commands merge: an entry "ab" followed by "c" becomes a single entry "abc".
       */
      public void add(Command command, String commandParameter)
      {
         // To reduce the size of the recorded sequence (and speedup playback),
         // consecutive insertString are collapsed into a single
         // insertString.
         if (command instanceof InsertString) {
            int size = entries.size();
            if (size > 0) {
               CommandEntry entry = (CommandEntry) entries.get(size-1);
               if (entry.getCommand() instanceof InsertString) {
                  // Concatenate.
                  String s = (String) entry.getParameter();
                  entry.setParameter(s + commandParameter);
                  return;
               }
            }
         }

         entries.add(new CommandEntry(command, commandParameter));
      }
   }

   private static final String STATE_PROPERTY =
      "com.obdelio.xmledit.command.RecordMacro.state";

   /**
    * The state lives on the view's panel, so each view records and keeps its own macro.
    */
   private static final State getState(Gadget gadget)
   {
      JComponent panel = (JComponent) gadget.getPanel();
      return (State) panel.getClientProperty(STATE_PROPERTY);
   }

   private static final void setState(Gadget gadget, State state)
   {
      JComponent panel = (JComponent) gadget.getPanel();
      panel.putClientProperty(STATE_PROPERTY, (state));
   }

   public RecordMacro()
   {
   }

   /**
    * replay and view need a finished macro. start is allowed when nothing exists or a finished
    * macro exists, and starting discards that macro. stop and cancel are only allowed while
    * recording. toggle is always allowed, and any other parameter is disabled.
    */
   public boolean prepareCommand(Gadget gadget, String param,
                                 int xClick, int yClick)
   {
      DocumentView docView = (DocumentView) gadget;

      if (docView.getDocument() == null) {
         return false;
      }

      State state = getState(docView);

      if ("replay".equals(param) || "view".equals(param)) {
         return (state != null) && (state.command != null);
      } else if ("start".equals(param)) {
         return (state == null) || (state.command != null);
      } else if ("stop".equals(param) || "cancel".equals(param)) {
         return (state != null) && (state.command == null);
      } else if ("toggle".equals(param)) {
         return true;
      }

      return false;
   }

   protected Object doExecuteCommand(DocumentView docView, String param,
                                     int xClick, int yClick)
   {
      Object ret;
      boolean notify = false;

      // Only the parameters that change the recording state notify document listeners.
      if ("replay".equals(param)) {
         ret = replay(docView);
      } else if ("toggle".equals(param)) {
         notify = true;
         ret = toggle(docView);
      } else if ("start".equals(param)) {
         notify = true;
         ret = start(docView);
      } else if ("stop".equals(param)) {
         notify = true;
         ret = stop(docView);
      } else if ("cancel".equals(param)) {
         notify = true;
         ret = cancel(docView, Msg.msg("RM.canceled"));
      } else if ("view".equals(param)) {
         ret = view(docView);
      } else {
         ret = EXECUTION_FAILED;
      }

      if ((ret != EXECUTION_FAILED) && notify) {
         notifyListeners(docView);
      }

      return ret;
   }

   private void notifyListeners(DocumentView docView)
   {
      RecordMacroEvent ev = new RecordMacroEvent(this, docView);
      docView.getDocument().notifyDocumentListeners(ev);
   }

   private Object replay(DocumentView docView)
   {
      Object ret;

      State state = getState(docView);
      if ((state == null) || (state.command == null)) {
         ret = EXECUTION_FAILED;
      } else {
         // A replay always runs the sequence with a null parameter and no click position (-1, -1).
         if (state.command.prepareCommand(docView, null, -1, -1)) {
            ret = state.command.executeCommand(docView, null, -1, -1);
         } else {
            ret = EXECUTION_FAILED;
         }
      }
      return ret;
   }

   private Object view(DocumentView docView)
   {
      Object ret;

      State state = getState(docView);
      if ((state == null) || (state.command == null)) {
         ret = EXECUTION_FAILED;
      } else {
         // Command labels and parameters are XML-escaped. Entries whose parameter is null get no
         // parameter attribute.
         StringBuffer buffer = new StringBuffer();
         buffer.append("<command name=\"");

         buffer.append("COMMAND_NAME_HERE\"\n");

         buffer.append("         xmlns=\"");
         buffer.append(Namespace.CONFIGURATION.getURI());
         buffer.append("\">\n");

         buffer.append("  <macro undoable=\"");
         buffer.append(state.command.isUndoable() ? "true" : "false");
         buffer.append("\"\n");
            
         buffer.append("         repeatable=\"false\"\n");
         buffer.append("         trace=\"false\">\n");

         buffer.append("    <sequence>\n");

         CommandEntry[] sequence = state.command.getSequence();
         for (int i = 0; i < sequence.length; ++i) {
            CommandEntry entry = sequence[i];
            buffer.append("      <command name=\"");

            String cmdLabel = Commands.getLabel(entry.getCommand());
            XMLUtil.escapeXML(cmdLabel, buffer);

            buffer.append('"');

            String cmdParam = entry.getParameter();
            if (cmdParam != null) {
               buffer.append('\n');
               buffer.append("               parameter=\"");
               XMLUtil.escapeXML(cmdParam, buffer);
               buffer.append('"');
            }
            buffer.append("/>\n");
         }

         buffer.append("    </sequence>\n");

         buffer.append("  </macro>\n");
         buffer.append("</command>\n");

         Alert.showInfo(docView.getPanel(), Msg.msg("RM.viewTitle"),
                        buffer.toString(), false, 25, 80);
         ret = null;
      }

      return ret;
   }

   /**
    * Stops if a recording is in progress; otherwise starts a new one.
    */
   private Object toggle(DocumentView docView)
   {
      Object ret;

      State state = getState(docView);
      if ((state != null) && (state.command == null)) {
         ret = stop(docView);
      } else {
         ret = start(docView);
      }

      return ret;
   }

   private Object start(DocumentView docView)
   {
      Object ret;

      State state = getState(docView);
      if ((state != null) && (state.command == null)) {
         ret = EXECUTION_FAILED;
      } else {
         // A fresh State replaces any previous macro. Only the command listener is registered
         // here; the history and undo listeners are added per outermost command in
         // executingCommand().
         setState(docView, new State());
         docView.addCommandListener(this);

         ret = null;
         ShowStatus.showStatus(Msg.msg("RM.recording"));
      }

      return ret;
   }

   private Object stop(DocumentView docView)
   {
      Object ret;

      State state = getState(docView);
      if ((state != null) && (state.command == null)) {
         doStop(docView);

         // An empty recording clears the state entirely, so replay and view become disabled.
         int len = state.entries.size();
         if (len == 0) {
            setState(docView, null);
            ret = null;
            ShowStatus.showStatus(Msg.msg("RM.emptyMacro"));
         } else {
            CommandEntry[] seq = new CommandEntry[len];
            state.entries.toArray(seq);
            // Setting entries to null together with a non-null command marks the state as
            // finished.
            state.entries = null;

            String title = Msg.msg("RM.recordedMacro");
            state.command = new CommandSequence(seq, state.undoable, false,
                                                title);
            ret = null;
            ShowStatus.showStatus(Msg.msg("RM.recorded"));
         }
      } else {
         ret = EXECUTION_FAILED;
      }

      return ret;
   }

   /**
    * stop and cancel run as commands themselves. The history and undo listeners that
    * executingCommand() added for that very command are therefore still registered and must be
    * removed here.
    */
   private void doStop(DocumentView docView)
   {
      UndoManager undoMgr = docView.getUndoManager();
      if (undoMgr != null) {
         undoMgr.removeUndoManagerListener(this);
      }
      CommandHistory cmdHist = docView.getCommandHistory();
      if (cmdHist != null) {
         cmdHist.removeCommandHistoryListener(this);
      }
      docView.removeCommandListener(this);
   }

   /**
      Returns true if a macro is being recorded in specified view.
   */
   public static boolean isRecording(DocumentView docView)
   {
      // Recording is detected through the registered listener, not through the State.
      CommandListener[] listeners = docView.getCommandListeners();
      for (int i = 0; i < listeners.length; ++i) {
         if (listeners[i] instanceof RecordMacro) {
            return true;
         }
      }
      return false;
   }

   private Object cancel(DocumentView docView, String reason)
   {
      doStop(docView);

      // Cancelling also discards any previously finished macro.
      setState(docView, null);
      ShowStatus.showStatus(reason);

      return null;
   }

   // --------------------------------------------------------------------
   // Recording
   // --------------------------------------------------------------------

   // The following instance variables are only used by executingCommand()
   // and commandExecuted() (and by the listener methods they register).

   private long expectedSerialNumber;
   private CommandEntry addedCommandEntry;
   private boolean markAsUndoable;

   {
      expectedSerialNumber = -1L;
      addedCommandEntry = null;
      markAsUndoable = false;
   }

   /**
    * Listeners are only registered for the outermost command. Returning true always lets the
    * command run, even when the missing state causes the recording to be cancelled.
    */
   public boolean executingCommand(CommandEvent ev)
   {
      DocumentView docView = (DocumentView) ev.getSource();

      State state = getState(docView);
      if (state == null) {
         cancel(docView, Msg.msg("RM.internalError"));
         notifyListeners(docView);
         return true;
      }

      if (state.nesting == 0) {
         CommandHistory cmdHist = docView.getCommandHistory();
         if (cmdHist != null) {
            // In fact, we're interested in new commands at the end of the
            // CommandHistory. Inserting or removing commands somewhere
            // inside the CommandHistory must be ignored.
            expectedSerialNumber = cmdHist.getNextSerialNumber();
            addedCommandEntry = null;
            cmdHist.addCommandHistoryListener(this);
         }

         if (!state.undoable) {
            UndoManager undoMgr = docView.getUndoManager();
            if (undoMgr != null) {
               // The undo listener is only needed until the first command that affects undo is
               // seen.
               markAsUndoable = false;
               undoMgr.addUndoManagerListener(this);
            }
         }
      }

      ++state.nesting;
      return true;
   }

   public void commandAdded(CommandHistoryEvent ev)
   {
      addedCommandEntry = ev.getEntry();
   }

   public void undoManagerChange(UndoManagerEvent ev)
   {
      markAsUndoable = true;
   }

   /**
    * The cancel reasons are checked in this order: the length limit, then a failure, then a
    * forbidden command.
    */
   public void commandExecuted(CommandEvent ev)
   {
      DocumentView docView = (DocumentView) ev.getSource();

      State state = getState(docView);
      if (state == null) {
         return;
      }

      // Commands nested inside another command are covered by the outer one's entry.
      --state.nesting;
      if (state.nesting > 0) {
         return;
      }

      // Status 3 means the command succeeded, as set by RecordableCommand. The limit is checked
      // before adding, so a macro holds at most SEQUENCE_MAX_LENGTH entries, and the next
      // completed command cancels the recording.
      String reason = null;

      if (state.entries != null &&
          state.entries.size() >= SEQUENCE_MAX_LENGTH) {
         reason =
            Msg.msg("RM.tooManyRecordedCommands",
                    Integer.toString(SEQUENCE_MAX_LENGTH));
      } else if (ev.getStatus() != 3 ||
                 ev.getResult() == EXECUTION_FAILED) {
         reason = Msg.msg("RM.commandExecutionHasFailed",
                          commandLine(ev));
      } else {
         Command command = ev.getCommand();
         if (command instanceof RecordMacro) {
            // Stopping, canceling or toggling the recording is not
            // itself recorded.
            String cmdParam = ev.getParameter();
            if ("stop".equals(cmdParam) || "cancel".equals(cmdParam) ||
                "toggle".equals(cmdParam)) {
               return;
            }
            // The other RecordMacro parameters, such as start, replay and view, are forbidden
            // while recording.
            reason = Msg.msg("RM.forbiddenCommand",
                             commandLine(ev));
         } else if (command instanceof Abort) {
            reason = Msg.msg("RM.forbiddenCommand",
                             commandLine(ev));
         }
      }

      if (reason != null) {
         cancel(docView, reason);
         notifyListeners(docView);
         return;
      }

      // Prefer the entry added to the CommandHistory by the executed
      // command, if any; otherwise record the executed command as-is.

      boolean notRedoable = true;

      CommandHistory cmdHist = docView.getCommandHistory();
      if (cmdHist != null) {
         // The history listener is removed after every outermost command and added again by
         // executingCommand().
         cmdHist.removeCommandHistoryListener(this);

         // The serial number check ensures the entry was appended at the end of the history by
         // this very command.
         if (addedCommandEntry != null &&
             addedCommandEntry.getSerialNumber() == expectedSerialNumber) {
            state.add(addedCommandEntry.getCommand(),
                      addedCommandEntry.getParameter());
            notRedoable = false;
         }

         // For next time.   
         addedCommandEntry = null;
         expectedSerialNumber = -1L;
      }

      // This path is used when there is no history, or when the command added no entry at the end
      // of the history.
      if (notRedoable) {
         // Add as-is.
         state.add(ev.getCommand(), ev.getParameter());
      }

      if (!state.undoable) {
         UndoManager undoMgr = docView.getUndoManager();
         if (undoMgr != null) {
            undoMgr.removeUndoManagerListener(this);
            if (markAsUndoable) {
               state.undoable = true;
            }
            markAsUndoable = false;
         }
      }
   }

   private static String commandLine(CommandEvent ev)
   {
      Command command = ev.getCommand();
      String param = ev.getParameter();

      // The result is the label followed by a space and the parameter, when there is one.
      String commandLine = Commands.getLabel(command);
      if (param != null) {
         commandLine = commandLine + ' ' + param;
      }

      return commandLine;
   }
}
// end RecordMacro
