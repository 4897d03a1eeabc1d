/*
 * Runs any registered editor command that the user types into a modal dialog. The dialog's text is
 * split at the first space into a command name and a parameter string. The name is looked up in
 * the command registry, and the command is prepared and executed against the same document view.
 * The run is then recorded in the view's command history, unless the command already recorded
 * itself during the run. The dialog completes command names from all registered names and
 * parameters from the view's key bindings. It also lists past history lines in reverse index
 * order; selecting one fills both fields, and a double click accepts.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.CommandHistoryEvent;
import com.obdelio.xmledit.edit.CommandHistoryListener;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AutoCompletion;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Execute extends RecordableCommand
                     implements CommandHistoryListener {

    public Execute() {
    }

    /**
     * Only requires that the gadget, cast to DocumentView, has a document loaded. The parameters
     * are ignored because the real command line is asked for at execution time.
     */
    public boolean prepareCommand(Gadget gadget, String param,
	                int extra0, int extra1) {
	DocumentView docView = (DocumentView) gadget;
	return (docView.getDocument() != null);
    }

    /**
     * Serial number the history will give its next entry, captured just before the chosen command
     * runs; -1 whenever no run is in progress.
     */
    private long expectedSerialNumber = -1;
    /**
     * Last entry reported by commandAdded while this object is registered as a history listener;
     * reset to null before and after each run.
     */
    private CommandEntry addedCommandEntry = null;

    /**
     * Returns EXECUTION_FAILED if the dialog is cancelled, the name is unknown or the command
     * refuses to prepare; otherwise it returns whatever the command returned. The extra arguments
     * are always passed as -1, -1.
     */
    protected Object doExecuteCommand(DocumentView docView,
            String param, int extra0, int extra1) {
        Dialog dialog = new Dialog(docView.getPanel());
        String commandLine = dialog.getCommandLine(docView);
	// Null means the user cancelled the dialog.
	if (commandLine == null)
	    return Command.EXECUTION_FAILED;

	splitCommandLine(commandLine, split_);
	String commandName = split_[0];
	String commandParams = split_[1];

	// Rebuilt only for the error message below; for example "insertString abc" splits into
	// "insertString" and "abc" and is shown again as "insertString abc".
	String commandLine2 = commandName;
	if (commandParams != null)
	    commandLine2 += " " + commandParams;

	// The name is looked up exactly as typed; an unknown name is reported on the status line and
	// the run fails.
	Command command = Commands.getCommand(commandName);
	if (command == null) {
	    ShowStatus.showStatus(
		Msg.msg("E.commandNotFound", commandName));
	    return Command.EXECUTION_FAILED;
	}

        Object result;

	// prepareCommand gets the same parameter and -1 extras that executeCommand gets next; a
	// refusal is reported using the rebuilt command line.
	if (command.prepareCommand(docView, commandParams, -1, -1)) {
            // We execute the command and want to made it part of the command
            // history. This is not as trivial as simply calling
            // CommandHistory.addCommand() because executeCommand() might
            // itself add something to the command history and, if
            // this is the case, we certainly don't want the command to
            // appear twice in the command history!
            // Therefore we register to see any new command entry
            // appearing in the command history.
            CommandHistory commandHistory = docView.getCommandHistory();
            if (commandHistory != null) {
                // The number is taken before the run so it can be compared below with the serial
                // of the last entry the listener saw during the run.
                expectedSerialNumber = commandHistory.getNextSerialNumber();
                addedCommandEntry = null;
                commandHistory.addCommandHistoryListener(this);
            }

	    // The finally block removes the listener even when the command throws, so this object
	    // stops receiving history events after every run.
	    try {
		result = command.executeCommand(
                             docView, commandParams, -1, -1);
	    } finally {
                // ALWAYS deregister...
                if (commandHistory != null)
                    commandHistory.removeCommandHistoryListener(this);
            }

            // See above...
            boolean addToHistory = true;
            if (commandHistory != null) {
                // The entry is added here only if no entry was reported during the run, or if the
                // last one reported lacks the serial taken beforehand. For example, with next
                // serial 12, a command that records itself as entry 12 is not added a second time.
                addToHistory = (addedCommandEntry == null ||
                                addedCommandEntry.getSerialNumber() !=
                                    expectedSerialNumber);
                addedCommandEntry = null;
                expectedSerialNumber = -1;
            }

            // A failed run is never recorded, and without a history nothing is recorded at all.
            if (commandHistory != null && addToHistory &&
                result != Command.EXECUTION_FAILED) {
                commandHistory.addCommand(command, commandParams, null);
                // Context listeners are notified only when this method itself added the entry.
                docView.notifyContextChangeListeners();
            }
	} else {
	    ShowStatus.showStatus(
		Msg.msg("E.cannotExecute", commandLine2));
            result = Command.EXECUTION_FAILED;
	}

        // A null result counts as nothing to report.
        if (result != null && result != Command.EXECUTION_FAILED) {
            // The result of the command should not be ignored!
            String msg = Msg.msg("E.commandResult", result.toString());
            ShowStatus.showStatus(msg);
        }

        return result;
    }

    /**
     * The history calls this only while this object is registered during a run; only the most
     * recent entry is kept.
     */
    public void commandAdded(CommandHistoryEvent e) {
        addedCommandEntry = e.getEntry();
    }

    /**
     * Scratch array that every run overwrites with the name and the parameters.
     */
    private String[] split_ = new String[2];

    /**
     * Splits at the first space only: "a b c" gives "a" and "b c", "a" gives "a" and null, and "a
     * " gives "a" and an empty string after trimming.
     */
    private static final void splitCommandLine(String commandLine,
	                                       String[] splitCommand) {
	int spacePos = commandLine.indexOf(' ');
	if (spacePos < 0) {
	    splitCommand[0] = commandLine;
	    splitCommand[1] = null;
	} else {
	    splitCommand[0] = commandLine.substring(0, spacePos);
	    splitCommand[1] = commandLine.substring(spacePos+1).trim();
	}
    }

    /**
     * Holds two auto-completed text fields and the history list. getCommandLine configures and
     * shows it, then returns the text that ok stored or the null that cancel stored.
     */
    public static final class Dialog extends DialogBase
	                      implements ListSelectionListener,
                                         MouseListener {
	public Dialog(Component owner) {
	    super(owner, Msg.msg("E.executeCommand"), 27);
	}

	/**
	 * Lays out a grid: the command label and field in column 0, the parameter label and field in
	 * column 1, and the history label and list across both columns below. The list row gets all
	 * extra height (weighty 1); the two fields split extra width 2 to 3.
	 */
	protected Component createForm() {
	    JPanel p = new JPanel(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();

            c.anchor = GridBagConstraints.WEST;
            c.insets.left = 5;

	    String s = Msg.msg("E.command");
	    JLabel l = new JLabel(DialogUtil.buttonLabel(s));
	    DialogUtil.setDisplayedMnemonic(l, s);
            c.gridx = 0;
            c.gridy = 0;
            c.insets.top = 5;
	    p.add(l, c);

	    commandField = new JTextField(20);
            // Enter in the field sends the action command "ok" to this dialog's action listener.
            commandField.addActionListener(this);
            commandField.setActionCommand("ok");
            c.gridx = 0;
            c.gridy = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 2;
            c.insets.top = 2;
            p.add(commandField, c);

            l.setLabelFor(commandField);

            commandAutoCompletion = new AutoCompletion(commandField);
            // For the command name, both Ctrl+Space and a plain space are passed as append
            // keystrokes; the parameter field below passes only Ctrl+Space.
            AWTKeyStroke[] appendKeyStrokes = new AWTKeyStroke[2];
            appendKeyStrokes[0] = AWTKeyStroke.getAWTKeyStroke(
                KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK);
            appendKeyStrokes[1] = AWTKeyStroke.getAWTKeyStroke(' ');
            commandAutoCompletion.setAppendKeyStrokes(appendKeyStrokes);

	    s = Msg.msg("E.parameter");
	    l = new JLabel(DialogUtil.buttonLabel(s));
	    DialogUtil.setDisplayedMnemonic(l, s);
            c.gridx = 1;
            c.gridy = 0;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.insets.top = 5;
            // The shared constraints object keeps every inset set so far, so this right inset also
            // applies to the parameter field and the history list.
            c.insets.right = 5;
	    p.add(l, c);

	    parameterField = new JTextField(30);
            parameterField.addActionListener(this);
            parameterField.setActionCommand("ok");
            c.gridx = 1;
            c.gridy = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 3;
            c.insets.top = 2;
            p.add(parameterField, c);

            l.setLabelFor(parameterField);

            parameterAutoCompletion = new AutoCompletion(parameterField);
            appendKeyStrokes = new AWTKeyStroke[1];
            appendKeyStrokes[0] = AWTKeyStroke.getAWTKeyStroke(
                KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK);
            parameterAutoCompletion.setAppendKeyStrokes(appendKeyStrokes);

	    s = Msg.msg("E.commandHistory");
	    l = new JLabel(DialogUtil.buttonLabel(s));
	    DialogUtil.setDisplayedMnemonic(l, s);
            c.gridx = 0;
            c.gridy = 2;
            // Spans both columns for the history label and, through the reused constraints, for
            // the scroll pane too.
            c.gridwidth = 2;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0;
            c.insets.top = 5;
	    p.add(l, c);

	    historyList = new JList();
	    historyList.setSelectionMode(
		ListSelectionModel.SINGLE_SELECTION);
	    historyList.setVisibleRowCount(15);
	    historyList.addListSelectionListener(this);
            historyList.addMouseListener(this);

	    l.setLabelFor(historyList);

	    JScrollPane scrollPane = new JScrollPane(historyList);
            // Moves to row 3, just below the history label.
            c.gridy++;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 5;
            c.weighty = 1;
            c.insets.top = 2;
            c.insets.bottom = 5;
            p.add(scrollPane, c);

	    return p;
	}

	/**
	 * Copies the selected history line into both fields once the selection settles. A line without
	 * a space fills the parameter field with an empty string.
	 */
	public void valueChanged(ListSelectionEvent e) {
	    if (e.getValueIsAdjusting())
		return;

            // Null when nothing is selected; the fields then keep their text.
            String commandLine = (String) historyList.getSelectedValue();
	    if (commandLine != null) {
		splitCommandLine(commandLine, split_);
		commandAutoCompletion.setEntry(split_[0]);
		parameterAutoCompletion.setEntry(
		    split_[1] == null ? "" : split_[1]);
	    }
	}

        /**
         * A double click anywhere in a non-empty list accepts the dialog with the field contents.
         * locationToIndex returns the nearest row and -1 only for an empty list; the first click
         * has already filled the fields from that row.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                if (historyList.locationToIndex(e.getPoint()) >= 0)
                    ok();
            }
        }

        // Unused...
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}

	/**
	 * Relies on setVisible(true) returning only after ok or cancel has set result_. Both choice
	 * sets are dropped afterwards, so nothing from this view is kept between uses.
	 */
	public String getCommandLine(DocumentView docView) {
            commandAutoCompletion.setEntry("");
            String[] allNames = Commands.getAllNames();
            AutoCompletion.ChoicesBase commandChoices;
            // The same global preference picks the command choice class here and the filtering
            // mode of ParameterChoices below.
            if (AutoCompletion.getPreferMinimalChoices())
                commandChoices = new AutoCompletion.MinimalChoices(allNames);
            else
                commandChoices = new AutoCompletion.SimpleChoices(allNames);
            commandAutoCompletion.setChoices(commandChoices);

	    parameterAutoCompletion.setEntry("");
            // The parameter choices read the command field's current text on every lookup, so they
            // follow whatever command is being typed.
            parameterAutoCompletion.setChoices(
                new ParameterChoices(
                    commandField, docView.getBindings(),
                    AutoCompletion.getPreferMinimalChoices()));

	    historyList.setListData(getHistory(docView));
	    historyList.ensureIndexIsVisible(0);

	    getRootPane().setDefaultButton(dialogButtons[0]);
	    setLocationRelativeTo(dialogAnchor);
	    pack();
	    commandField.requestFocus();
	    setVisible(true);

            commandAutoCompletion.setChoices(null);
            parameterAutoCompletion.setChoices(null);

	    return result_;
	}

	/**
	 * Returns the history as display strings in reverse index order, or an empty array when the
	 * view has no history.
	 */
	private String[] getHistory(DocumentView docView) {
	    String[] commandLines = null;

	    CommandHistory history = docView.getCommandHistory();
	    if (history != null) {
		commandLines = new String[history.getCommandCount()];
		// i counts up from 0 while n counts down from the last index; for three entries the pairs
		// are (0,2), (1,1), (2,0).
		for (int i = 0, n = commandLines.length-1; n >= 0; ++i, --n) {
		    CommandEntry entry = history.getCommand(n);
		    // Each line must keep the form name, space, parameters, because valueChanged splits it
		    // back at the first space.
		    commandLines[i] = entry.toString();
		}
	    }

	    if (commandLines == null)
		commandLines = new String[0];

	    return commandLines;
	}

	/**
	 * An empty command name only flags the field and leaves the dialog open. Otherwise the trimmed
	 * name and parameters are joined with one space, with no space when there are no parameters.
	 */
	public void ok() {
	    String commandName = commandField.getText().trim();
	    if (commandName.length() == 0) {
		DialogUtil.badField(commandField);
		return;
	    }

	    String commandParams = parameterField.getText().trim();
	    if (commandParams.length() == 0)
		result_ = commandName;
	    else
		result_ = commandName + ' ' + commandParams;

	    setVisible(false);
	    dispose();
	}

	/**
	 * A null result tells doExecuteCommand that the dialog was cancelled.
	 */
	public void cancel() {
	    result_ = null;
	    setVisible(false);
	    dispose();
	}

	private JTextField commandField;
        private AutoCompletion commandAutoCompletion;
	private JTextField parameterField;
        private AutoCompletion parameterAutoCompletion;
	private JList historyList;

	private String result_ = null;
	/**
	 * A separate scratch array, because this static nested class cannot reach the outer instance's
	 * array.
	 */
	private String[] split_ = new String[2];
    }

    /**
     * Offers parameter completions for the command currently typed in the command field. They are
     * built once from the parameters that key bindings pass to each named command; each command's
     * list is sorted, and duplicates from several bindings are kept.
     */
    public static final class ParameterChoices
                        implements AutoCompletion.Choices {
        public ParameterChoices(JTextField commandField,
                                Binding[] bindings,
                                boolean preferMinimalChoices) {
            commandField_ = commandField;
            dependsOnPrefix_ = preferMinimalChoices;

            commandToParameters_ = new HashMap();

            // Skips bindings whose command is null or has no registered name, and parameters that
            // are null or blank after trimming.
            for (int i = 0; i < bindings.length; ++i) {
                Binding binding = bindings[i];
                Command command = binding.getCommand();
                if (command == null)
                    continue;

                String name = Commands.getName(command);
                if (name == null)
                    continue;

                String param = binding.getParameter();
                if (param != null) {
                    param = param.trim();

                    if (param.length() != 0) {
                        addToMap(name, param);
                    }
                }
            }

            // Sort lists in place.
            Iterator iter = commandToParameters_.values().iterator();
            while (iter.hasNext()) {
                String[] parameters = (String[]) iter.next();
                if (parameters.length > 1)
                    Arrays.sort(parameters);
            }
        }

        /**
         * Grows the array by one and copies it on each call. For example, "a" then "b" for
         * "insert" stores ["a"], then ["a","b"]; put replaces the old array.
         */
        private void addToMap(String command, String param) {
            String[] parameters = (String[]) commandToParameters_.get(command);
            if (parameters == null) {
                parameters = new String[1];
                parameters[0] = param;
            } else {
                String[] tmp = new String[parameters.length+1];
                System.arraycopy(parameters, 0, tmp, 0, parameters.length);
                tmp[parameters.length] = param;
                parameters = tmp;
            }
            commandToParameters_.put(command, parameters);
        }

        /**
         * Looks up the trimmed command field text; an unknown command gets an empty list with
         * first set to -1.
         */
        public void getChoices(String prefix,
                               AutoCompletion.ChoiceList choiceList) {
            String commandName = commandField_.getText().trim();

            String[] parameters =
                (String[]) commandToParameters_.get(commandName);
            if (parameters == null) {
                choiceList.list = NO_PARAMETERS;
                choiceList.first = -1;
                return;
            }

            if (dependsOnPrefix_) {
                // An empty prefix returns the whole list with nothing preselected.
                if (prefix.length() == 0) {
                    choiceList.list = parameters;
                    choiceList.first = -1;
                } else {
                    String[] tmp = new String[parameters.length];

                    int n = 0;
                    for (int i = 0; i < parameters.length; ++i) {
                        if (parameters[i].startsWith(prefix))
                            tmp[n++] = parameters[i];
                    }
                    // Shrinks the array to the match count: with ["ab","ac","b"] and prefix "a", n
                    // is 2 and the list becomes ["ab","ac"], with first set to 0.
                    if (n != tmp.length) {
                        String[] tmp2 = new String[n];
                        System.arraycopy(tmp, 0, tmp2, 0, n);
                        tmp = tmp2;
                    }
                    choiceList.list = tmp;
                    choiceList.first = (n > 0 ? 0 : -1);
                }
            } else {
                // In full-list mode the stored sorted array is returned and first points into it;
                // with ["ab","b","bc"] and prefix "b", first is 1.
                choiceList.list = parameters;
                choiceList.first = -1;

                if (prefix.length() != 0) {
                    for (int i = 0; i < parameters.length; ++i) {
                        if (parameters[i].startsWith(prefix)) {
                            choiceList.first = i;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * True when the returned list is filtered by the prefix, which is the minimal-choices
         * preference given at construction.
         */
        public boolean choiceListDependsOnPrefix() {
            return dependsOnPrefix_;
        }

        private JTextField commandField_;
        private boolean dependsOnPrefix_;
        private HashMap commandToParameters_;

        /**
         * Shared empty result for commands without bound parameters.
         */
        private static final String[] NO_PARAMETERS = new String[0];
    }
}
