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
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;

/**
 * Command that allows the user to record macros, i.e. sequences of commands
 * which can then be replayed as a single command. The recording state is
 * associated with each document view.
 * <p>
 * Usage:<ul>
 * <li><code>recordMacro("start")</code>: starts a recording session;</li>
 * <li><code>recordMacro("stop")</code>: completes the current recording
 * session and keeps the recorded sequence;</li>
 * <li><code>recordMacro("cancel")</code>: cancels the current recording
 * session, all recorded commands are discarded;</li>
 * <li><code>recordMacro("toggle")</code>: stops recording if a session is
 * in progress, starts one otherwise;</li>
 * <li><code>recordMacro("replay")</code>: replays the recorded sequence of
 * commands;</li>
 * <li><code>recordMacro("view")</code>: displays the XML definition of the
 * recorded macro;</li>
 * <li><code>recordMacro("get")</code>: returns the XML definition of the
 * recorded macro as a String.</li>
 * </ul>
 * </p>
 * <p>
 * Successive <b>insertString</b> commands are merged into a single
 * <b>insertString</b> whose parameter is the concatenation of their
 * parameters.
 * </p>
 * <p>
 * The recording session is canceled if:<ul>
 * <li>a command fails;</li>
 * <li>a forbidden command is executed (<b>recordMacro</b> with a parameter
 * other than <code>stop</code>, <code>cancel</code> or <code>toggle</code>,
 * or a command implementing {@link Abort});</li>
 * <li>the sequence of recorded commands has reached a maximum length of
 * {@link #SEQUENCE_MAX_LENGTH} commands.</li>
 * </ul>
 * </p>
 */
public class RecordMacro extends RecordableCommand
	implements CommandListener, CommandHistoryListener, UndoManagerListener
{
	/**
	 * Maximum number of recorded commands.
	 */
	public static final int SEQUENCE_MAX_LENGTH = 20;

	/**
	 * Recording state is kept per view as a client property of the view's panel. Null means the
	 * view is neither recording nor holding a macro.
	 */
	private static final String STATE_PROPERTY =
	"com.obdelio.xmledit.command.RecordMacro.state";

	/**
	 * While recording, command is null and entries collects the commands. After a non-empty stop,
	 * entries is null and command holds the macro. nesting counts the commands currently
	 * executing.
	 */
	private static final class State {
		public int nesting = 0;
		public ArrayList entries = new ArrayList();
		public boolean undoable = false;
		public CommandSequence command = null;

		/**
		 * A typing run is merged, e.g. "ab" followed by "c" is stored as one insertString "abc".
		 * Any other command in between starts a new entry.
		 */
		public void add(Command command, String parameter) {
			// Detect successive (insertString) typings and merge them into a
			// single (insertString) if possible.

			if (command instanceof InsertString) {
				// This is -1 on an empty list, so the first insertString is always appended.
				int last = entries.size() - 1;

				if (last >= 0) {
					CommandEntry entry = (CommandEntry) entries.get(last);
					if (entry.getCommand() instanceof InsertString) {
						entry.setParameter(entry.getParameter() + parameter);
						return;
					}
				}
			}

			entries.add(new CommandEntry(command, parameter));
		}
	}

	/**
	 * Marker interface implemented by commands which cannot be recorded in a
	 * macro.
	 */
	public interface Abort {
	}

	private static final State getState(Gadget gadget) {
		return (State) ((JComponent) gadget.getPanel()).
			getClientProperty(STATE_PROPERTY);
	}

	private static final void setState(Gadget gadget, State state) {
		((JComponent) gadget.getPanel()).
			putClientProperty(STATE_PROPERTY, state);
	}

	private long expectedSerialNumber = -1;
	private CommandEntry addedCommandEntry = null;
	private boolean markAsUndoable = false;

	/**
	 * Replay, view and get need a finished macro. Start needs no session in progress. Stop and
	 * cancel need a session. Toggle is always allowed.
	 */
	public boolean prepareCommand(Gadget gadget, String parameter, int x, int y) {
		DocumentView view = (DocumentView) gadget;

		if (view.getDocument() == null)
			return false;

		State state = getState(view);

		if ("replay".equals(parameter) || "view".equals(parameter) ||
		    "get".equals(parameter)) {
			return (state != null && state.command != null);
		} else if ("start".equals(parameter)) {
			// Starting over an existing macro is allowed; start() replaces it.
			return (state == null || state.command != null);
		} else if ("stop".equals(parameter) || "cancel".equals(parameter)) {
			return (state != null && state.command == null);
		} else if ("toggle".equals(parameter)) {
			return true;
		} else {
			return false;
		}
	}

	protected Object doExecuteCommand(
		DocumentView view, String parameter, int x, int y)
	{
		Object result;
		// Only the parameters that change the recording state notify document listeners, and only
		// on success.
		boolean documentChanged = false;

		if ("replay".equals(parameter)) {
			result = replay(view);
		} else if ("toggle".equals(parameter)) {
			documentChanged = true;
			result = toggle(view);
		} else if ("start".equals(parameter)) {
			documentChanged = true;
			result = start(view);
		} else if ("stop".equals(parameter)) {
			documentChanged = true;
			result = stop(view);
		} else if ("cancel".equals(parameter)) {
			documentChanged = true;
			result = cancel(view, Msg.msg("RM.canceled"));
		} else if ("view".equals(parameter)) {
			result = view(view);
		} else if ("get".equals(parameter)) {
			result = get(view, false, true);
		} else {
			result = Command.EXECUTION_FAILED;
		}

		if (result != Command.EXECUTION_FAILED && documentChanged)
			notifyListeners(view);

		return result;
	}

	// ---------------------------------------------------------------------
	// Notifying all listeners
	// ---------------------------------------------------------------------

	private void notifyListeners(DocumentView view) {
		RecordMacroEvent e = new RecordMacroEvent(this, view);
		view.getDocument().notifyDocumentListeners(e);
	}

	// ---------------------------------------------------------------------
	// Replaying the recorded commands
	// ---------------------------------------------------------------------

	private Object replay(DocumentView view) {
		State state = getState(view);

		// Paranoia.
		if (state == null || state.command == null)
			return Command.EXECUTION_FAILED;

		// The macro is replayed as a whole, with a null parameter and no mouse position.
		if (!state.command.prepareCommand(view, null, -1, -1))
			return Command.EXECUTION_FAILED;

		return state.command.executeCommand(view, null, -1, -1);
	}

	// ---------------------------------------------------------------------
	// Viewing the recorded commands
	// ---------------------------------------------------------------------

	private Object view(DocumentView view) {
		Object o = get(view, true, true);

		// The instanceof test also rejects null and EXECUTION_FAILED.
		if (o != null && o instanceof String) {
			Alert.showInfo(view.getPanel(),
				Msg.msg("RM.viewTitle"), (String) o, false, 25, 80);

			return null;
		} else {
			return Command.EXECUTION_FAILED;
		}
	}

	/**
	 * In pretty form the macro is wrapped in a command element whose name must be filled in. The
	 * prefix declarations then go on that outer element instead of on macro.
	 */
	private Object get(DocumentView view, boolean pretty,
			boolean togetherWithPrefixes)
	{
		State state = getState(view);

		if (state == null || state.command == null)
			return Command.EXECUTION_FAILED;

		StringBuffer sb = new StringBuffer();

		if (pretty) {
			sb.append("<command name=\"COMMAND_NAME_HERE\"");
			if (togetherWithPrefixes)
				addPrefixes(view, "\n         ", sb);
			sb.append(">\n");
		}

		sb.append("  <macro undoable=\"");
		sb.append(state.command.isUndoable() ? "true" : "false");
		sb.append("\"\n");
		// Recorded macros are always emitted as not repeatable and not traced; only undoable
		// reflects what was recorded.
		sb.append("         repeatable=\"false\"\n");
		sb.append("         trace=\"false\"");
		if (!pretty && togetherWithPrefixes)
			addPrefixes(view, "\n         ", sb);
		sb.append(">\n");
		sb.append("    <sequence>\n");

		CommandEntry[] sequence = state.command.getSequence();

		for (int i = 0; i < sequence.length; ++i) {
			CommandEntry entry = sequence[i];

			sb.append("      <command name=\"");
			XMLUtil.escapeXML(Commands.getLabel(entry.getCommand()), sb);
			sb.append('\"');
	
			String parameter = entry.getParameter();
			// The parameter attribute is omitted when the entry has none.
			if (parameter != null) {
				sb.append('\n');
				sb.append("               parameter=\"");
				XMLUtil.escapeXML(parameter, sb);
				sb.append('\"');
			}
			sb.append("/>\n");
		}
		sb.append("    </sequence>\n");
		sb.append("  </macro>\n");

		if (pretty)
			sb.append("</command>\n");

		return sb.toString();
	}

	/**
	 * The default namespace is always the configuration namespace. When the document has no
	 * preferred prefixes, nothing else is added. Otherwise the prefixes are declared in sorted
	 * order.
	 */
	private void addPrefixes(DocumentView view, String sep, StringBuffer sb) {
		sb.append(sep);
		sb.append("xmlns=\"");
		sb.append(Namespace.CONFIGURATION.getURI());
		sb.append('\"');

		// - in terms of prefix-namespace pairs

		PrefixEntry[] prefixes =
			view.getDocument().getPreferredPrefixes(false);
		if (prefixes == null)
			return;

		if (prefixes.length > 1)
			Arrays.sort(prefixes);

		for (int i = 0; i < prefixes.length; ++i) {
			PrefixEntry entry = prefixes[i];

			sb.append(sep);
			sb.append("xmlns:");
			sb.append(entry.prefix);
			sb.append("=\"");
			XMLUtil.escapeXML(entry.namespace.getURI(), sb);
			sb.append('\"');
		}
	}

	// ---------------------------------------------------------------------
	// Turning macro recording on or off
	// ---------------------------------------------------------------------

	private Object toggle(DocumentView view) {
		State state = getState(view);

		// Stop if currently recording, start otherwise.

		if (state != null && state.command == null)
			return stop(view);
		else
			return start(view);
	}

	// ---------------------------------------------------------------------
	// Starting macro recording
	// ---------------------------------------------------------------------

	private Object start(DocumentView view) {
		State state = getState(view);

		if (state != null && state.command == null) // Already recording.
			return Command.EXECUTION_FAILED;

		// A new State discards any macro previously recorded in this view.
		setState(view, new State());
		// isRecording relies on this listener being registered.
		view.addCommandListener(this);

		ShowStatus.showStatus(Msg.msg("RM.recording"));

		return null;
	}

	// ---------------------------------------------------------------------
	// Stopping macro recording
	// ---------------------------------------------------------------------

	private Object stop(DocumentView view) {
		State state = getState(view);

		if (state != null && state.command == null) {
			doStop(view);

			int size = state.entries.size();

			// An empty session leaves no state, so replay, view and get are disabled.
			if (size == 0) {
				setState(view, null);

				ShowStatus.showStatus(Msg.msg("RM.emptyMacro"));
			} else {
				CommandEntry[] entries = new CommandEntry[size];
				state.entries.toArray(entries);
				// Null entries also stops commandExecuted from counting toward the length limit.
				state.entries = null;

				state.command =
					new CommandSequence(entries, state.undoable, false,
							Msg.msg("RM.recordedMacro"));

				ShowStatus.showStatus(Msg.msg("RM.recorded"));
			}

			return null;
		} else { // Not recording.
			return Command.EXECUTION_FAILED;
		}
	}

	/**
	 * When stop, cancel or toggle runs as a command, executingCommand has already attached the
	 * history and undo listeners for it. They are detached here together with the command
	 * listener.
	 */
	private void doStop(DocumentView view) {
		UndoManager undoMgr = view.getUndoManager();
		if (undoMgr != null)
			undoMgr.removeUndoManagerListener(this);

		CommandHistory cmdHistory = view.getCommandHistory();
		if (cmdHistory != null)
			cmdHistory.removeCommandHistoryListener(this);

		view.removeCommandListener(this);
	}

	// ---------------------------------------------------------------------
	// Detecting whether a document view is recording a macro
	// ---------------------------------------------------------------------

	/**
	 * Tells whether a document view is recording a macro.
	 *
	 * @param view the document view
	 * @return true if view is recording a macro, false otherwise.
	 */
	public static boolean isRecording(DocumentView view) {
		// This reflects the listener registration, not the State: it is true from start until stop
		// or cancel.
		CommandListener[] listeners = view.getCommandListeners();

		for (int i = 0; i < listeners.length; ++i) {
			if (listeners[i] instanceof RecordMacro)
				return true;
		}

		return false;
	}

	// ---------------------------------------------------------------------
	// Canceling a recording session
	// ---------------------------------------------------------------------

	private Object cancel(DocumentView view, String message) {
		doStop(view);
		setState(view, null);

		ShowStatus.showStatus(message);

		return null;
	}

	// ---------------------------------------------------------------------
	// CommandListener implementation
	// ---------------------------------------------------------------------

	public boolean executingCommand(CommandEvent e) {
		DocumentView view = e.getSource();
		State state = getState(view);

		// Paranoia.
		if (state == null) {
			// Canceling from a listener bypasses doExecuteCommand, so listeners are notified here.
			cancel(view, Msg.msg("RM.internalError"));
			notifyListeners(view);

			return true;
		}

		// Only top-level commands are recorded. Commands run by another command raise nesting and
		// are skipped in commandExecuted.
		if (state.nesting == 0) {
			CommandHistory cmdHistory = view.getCommandHistory();
			if (cmdHistory != null) {
				// Usually the next used serial number.
				expectedSerialNumber = cmdHistory.getNextSerialNumber();

				addedCommandEntry = null;
				cmdHistory.addCommandHistoryListener(this);
			}

			// Once the macro is undoable it stays so, and the undo manager need not be watched.
			if (!state.undoable) {
				UndoManager undoMgr = view.getUndoManager();
				if (undoMgr != null) {
					markAsUndoable = false;
					undoMgr.addUndoManagerListener(this);
				}
			}
		}

		++state.nesting;

		return true;
	}

	// ---------------------------------------------------------------------
	// CommandHistoryListener implementation
	// ---------------------------------------------------------------------

	public void commandAdded(CommandHistoryEvent e) {
		addedCommandEntry = e.getEntry();
	}

	// ---------------------------------------------------------------------
	// UndoManagerListener implementation
	// ---------------------------------------------------------------------

	// Only listened to while a top-level command is being executed.
	public void undoManagerChange(UndoManagerEvent e) {
		// Any undo manager change during a top-level command makes the whole macro undoable.
		markAsUndoable = true;
	}

	// ---------------------------------------------------------------------

	public void commandExecuted(CommandEvent e) {
		DocumentView view = e.getSource();
		State state = getState(view);

		// Paranoia.
		if (state == null)
			return;

		--state.nesting;

		if (state.nesting > 0) // Do not record this inner command.
			return;

		String abortiveReason = null;

		// The limit is checked before adding. With 20 entries, the next top-level command cancels
		// the session, even an insertString that would have merged.
		if (state.entries != null && state.entries.size() >= SEQUENCE_MAX_LENGTH) {
			abortiveReason = Msg.msg("RM.tooManyRecordedCommands",
						Integer.toString(SEQUENCE_MAX_LENGTH));
		} else if (e.getStatus() != 3 ||
			   e.getResult() == Command.EXECUTION_FAILED) {
			abortiveReason = Msg.msg("RM.commandExecutionHasFailed",
						commandLine(e));
		} else {
			Command cmd = e.getCommand();

			// stop, cancel and toggle have already called doStop, so returning here only skips
			// recording them.
			if (cmd instanceof RecordMacro) {
				// recordMacro itself is never recorded; only stop, cancel
				// and toggle are allowed during a recording session.

				String parameter = e.getParameter();
				if ("stop".equals(parameter) || "cancel".equals(parameter) ||
				    "toggle".equals(parameter))
					return;

				abortiveReason = Msg.msg("RM.forbiddenCommand",
							commandLine(e));
			} else if (cmd instanceof Abort) {
				abortiveReason = Msg.msg("RM.forbiddenCommand",
							commandLine(e));
			}
		}

		// Cancel also discards all entries recorded so far.
		if (abortiveReason != null) {
			cancel(view, abortiveReason);
			notifyListeners(view);
			return;
		}

		boolean commandMustBeAdded = true;

		CommandHistory cmdHistory = view.getCommandHistory();

		if (cmdHistory != null) {
			cmdHistory.removeCommandHistoryListener(this);

			// The history entry is preferred over the executed command. The serial number check
			// rejects an entry that was not added by this command.
			if (addedCommandEntry != null &&
			    addedCommandEntry.getSerialNumber() == expectedSerialNumber) {
				// Record the command as it was added to the command history.

				state.add(addedCommandEntry.getCommand(),
					  addedCommandEntry.getParameter());

				commandMustBeAdded = false;
			}

			addedCommandEntry = null;
			expectedSerialNumber = -1;
		}

		if (commandMustBeAdded) {
			state.add(e.getCommand(), e.getParameter());
		}

		// The undo listener is attached anew for each top-level command, so it is removed after
		// each one.
		if (!state.undoable) {
			UndoManager undoMgr = view.getUndoManager();

			if (undoMgr != null) {
				undoMgr.removeUndoManagerListener(this);

				if (markAsUndoable)
					state.undoable = true;
				markAsUndoable = false;
			}
		}
	}

	/**
	 * The label and parameter are separated by a space, e.g. "insertString abc". Without a
	 * parameter, only the label is returned.
	 */
	private static String commandLine(CommandEvent e) {
		Command cmd = e.getCommand();
		String parameter = e.getParameter();

		String label = Commands.getLabel(cmd);

		if (parameter != null)
			label = label + ' ' + parameter;

		return label;
	}
}
