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
import java.awt.event.InputEvent;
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

/**
 * Prompts for a command line, runs the named command on the view and adds it to the command
 * history unless the command already added its own entry while it ran.
 */
public class Execute
    extends RecordableCommand
    implements CommandHistoryListener
{
    private long expectedSerialNumber = -1;
    private CommandEntry addedCommandEntry = null;
    /**
     * Reusable two-slot buffer for splitCommandLine: [0] is the command name, [1] the parameter or
     * null. Each call overwrites it.
     */
    private String[] split;

    public Execute()
    {
	split = new String[2];
    }
    
    public boolean prepareCommand(Gadget gadget, String parameter, 
				  int index, int modifiers)
    {
	// The gadget must be a DocumentView, or the cast throws. The command is available only while
	// the view has a document.
	return ((DocumentView) gadget).getDocument() != null;
    }

    protected Object doExecuteCommand(DocumentView view, String parameter, 
				      int index, int modifiers)
    {
	Dialog dialog = new Dialog(view.getPanel());
	String commandLine = dialog.getCommandLine(view);
	// Null means the dialog was cancelled.
	if (commandLine == null) {
	    return EXECUTION_FAILED;
	}

	splitCommandLine(commandLine, split);

	String name = split[0];
	// The parameter passed in is discarded and replaced by the one typed in the dialog. It is null
	// when the line has no space.
	parameter = split[1];
	
	String fullName = name;
	if (parameter != null) {
	    fullName = new StringBuffer()
		.append(fullName)
		.append(' ')
		.append(parameter)
		.toString();
	}
	
	Command command = Commands.getCommand(name);
	if (command == null) {
	    ShowStatus.showStatus(Msg.msg("E.commandNotFound", name));
	    return EXECUTION_FAILED;
	}

	Object ret;
	// The command runs with index and modifiers both -1.
	if (command.prepareCommand(view, parameter, -1, -1)) {
	    CommandHistory commandHistory = view.getCommandHistory();
	    
	    if (commandHistory != null) {
		// Remember which serial number the next history entry will get. Afterwards this tells
		// whether the entry added during execution belongs to this command.
		expectedSerialNumber = commandHistory.getNextSerialNumber();
		addedCommandEntry = null;
		
		// The listener is registered only while the command runs. The finally block removes it
		// even if executeCommand throws.
		commandHistory.addCommandHistoryListener(this);
	    }
	    
	    try {
		ret = command.executeCommand(view, parameter, -1, -1);
	    } finally {
		if (commandHistory != null) {
		    commandHistory.removeCommandHistoryListener(this);
		}
	    }

	    boolean notifyContextChanged = true;
	    
	    if (commandHistory != null) {
		// If an entry carrying the expected serial number was added, the command recorded itself,
		// so adding it again or notifying would duplicate that work.
		notifyContextChanged = (addedCommandEntry == null || 
		    addedCommandEntry.getSerialNumber() != expectedSerialNumber);
		addedCommandEntry = null;
		
		expectedSerialNumber = -1;
	    }
	    
	    // A failed run is neither recorded nor notified.
	    if (notifyContextChanged && ret != EXECUTION_FAILED) {
		if (commandHistory != null) {
		    commandHistory.addCommand(command, parameter, null);
		}
		view.notifyContextChangeListeners();
	    }
	} else {
	    ShowStatus.showStatus(Msg.msg("E.cannotExecute", fullName));
	    ret = EXECUTION_FAILED;
	}

	return ret;
    }

    public void commandAdded(CommandHistoryEvent event)
    {
	// Only the last added entry is kept. If the command adds several, only the last one is
	// compared with the expected serial number.
	addedCommandEntry = event.getEntry();
    }

    /**
     * Splits at the first space and trims only the parameter. "cmd a b" gives {"cmd", "a b"},
     * "cmd" gives {"cmd", null}, and "cmd " gives {"cmd", ""}. The result array needs at least two
     * slots.
     */
    private static final void splitCommandLine(String commandLine, 
					       String[] result)
    {
	int sep = commandLine.indexOf(' ');
	if (sep < 0) {
	    result[0] = commandLine;
	    result[1] = null;
	} else {
	    result[0] = commandLine.substring(0, sep);
	    result[1] = commandLine.substring(sep + 1).trim();
	}
    }

    // Dialog ---------------------------------------------------------------

    public static final class Dialog
	extends DialogBase
	implements ListSelectionListener, MouseListener
    {
	private JTextField commandField;
	private AutoCompletion commandAutoCompletion;
	private JTextField parameterField;
	private AutoCompletion parameterAutoCompletion;
	private JList historyList;
	private String result;
	private String[] split;

	public Dialog(Component anchor)
	{
	    super(anchor, Msg.msg("E.executeCommand"), 27);
	    this.result = null;
	    this.split = new String[2];
	}
	
	protected Component createForm()
	{
	    JPanel form = new JPanel(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
	    
	    c.anchor = GridBagConstraints.WEST;
	    c.insets.left = 5;

	    String commandLabel = Msg.msg("E.command");
	    JLabel commandLbl = new JLabel(DialogUtil.buttonLabel(commandLabel));
	    DialogUtil.setDisplayedMnemonic(commandLbl, commandLabel);
	    c.gridx = 0;
	    c.gridy = 0;
	    c.insets.top = 5;
	    form.add(commandLbl, c);

	    commandField = new JTextField(20);
	    commandField.addActionListener(this);
	    commandField.setActionCommand("ok");
	    
	    c.gridx = 0;
	    c.gridy = 1;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.weightx = 2;
	    c.insets.top = 2;
	    form.add(commandField, c);

	    commandLbl.setLabelFor(commandField);
	    commandAutoCompletion = new AutoCompletion(commandField);
	    // A plain space completes the command name, since names are followed by a space. The
	    // parameter field below keeps plain space typeable because parameters may contain spaces.
	    AWTKeyStroke[] commandAppendKeySequence = {
		AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
		AWTKeyStroke.getAWTKeyStroke(' '),
	    };
	    commandAutoCompletion.setAppendKeyStrokes(commandAppendKeySequence);
	    
	    String parameterLabel = Msg.msg("E.parameter");
	    JLabel parameterLbl = 
		new JLabel(DialogUtil.buttonLabel(parameterLabel));
	    DialogUtil.setDisplayedMnemonic(parameterLbl, parameterLabel);
	    // Labels sit on row 0 and fields on row 1. The two columns share width in a 2:3 ratio.
	    c.gridx = 1;
	    c.gridy = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0;
	    c.insets.top = 5;
	    c.insets.right = 5;
	    form.add(parameterLbl, c);
	    
	    parameterField = new JTextField(30);
	    parameterField.addActionListener(this);
	    parameterField.setActionCommand("ok");
	    
	    c.gridx = 1;
	    c.gridy = 1;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.weightx = 3;
	    c.insets.top = 2;
	    form.add(parameterField, c);

	    parameterLbl.setLabelFor(parameterField);
	    parameterAutoCompletion = new AutoCompletion(parameterField);
	    AWTKeyStroke[] parameterAppendKeySequence = {
		AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK)
	    };
	    parameterAutoCompletion.setAppendKeyStrokes(parameterAppendKeySequence);
	    
	    String historyLabel = Msg.msg("E.commandHistory");
	    JLabel historyLbl = new JLabel(DialogUtil.buttonLabel(historyLabel));
	    DialogUtil.setDisplayedMnemonic(historyLbl, historyLabel);
	    c.gridx = 0;
	    c.gridy = 2;
	    // gridwidth 2 stays in effect for the scroll pane, so the history list spans both columns.
	    c.gridwidth = 2;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0;
	    c.insets.top = 5;
	    form.add(historyLbl, c);
	    
	    historyList = new JList();
	    historyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    historyList.setVisibleRowCount(15);
	    historyList.addListSelectionListener(this);
	    historyList.addMouseListener(this);
	    historyLbl.setLabelFor(historyList);
	    JScrollPane historyScrollPane = new JScrollPane(historyList);
	    
	    c.gridy++;
	    c.fill = GridBagConstraints.BOTH;
	    c.weightx = 5;
	    c.weighty = 1;
	    c.insets.top = 2;
	    c.insets.bottom = 5;
	    form.add(historyScrollPane, c);
	    
	    return form;
	}

	public void valueChanged(ListSelectionEvent e)
	{
	    // Ignore intermediate events while a selection is still being dragged.
	    if (e.getValueIsAdjusting()) {
		return;
	    }

	    String commandLine = (String) historyList.getSelectedValue();
	    if (commandLine != null) {
		// Picking a history line refills both fields. A null parameter is shown as an empty field.
		splitCommandLine(commandLine, split);
		commandAutoCompletion.setEntry(split[0]);
		parameterAutoCompletion.setEntry(
		    split[1] == null ? "" : split[1]);
	    }
	}
	
	public void mouseClicked(MouseEvent e)
	{
	    if (e.getClickCount() == 2) {
		// locationToIndex returns -1 only for an empty list, and otherwise the nearest row. A
		// double-click below the last row therefore still accepts.
		int d = historyList.locationToIndex(e.getPoint());
		if (d >= 0) {
		    ok();
		}
	    }
	}
	
	public void mousePressed(MouseEvent e)
	{
	}
	
	public void mouseReleased(MouseEvent e)
	{
	}
	
	public void mouseEntered(MouseEvent e)   
	{
	}

	public void mouseExited(MouseEvent e)   
        {
	}

	/**
	 * Installs fresh choices and history, shows the dialog and returns the line set by ok, or null
	 * after cancel. The result is read only after setVisible returns.
	 */
	public String getCommandLine(DocumentView view) 
	{
	    commandAutoCompletion.setEntry("");

	    String[] allCommands = Commands.getAllNames();
	    AutoCompletion.ChoicesBase commandChoices;
	    if (AutoCompletion.getPreferMinimalChoices()) {
		commandChoices = new AutoCompletion.MinimalChoices(allCommands);
	    } else {
		commandChoices = new AutoCompletion.SimpleChoices(allCommands);
	    }
	    commandAutoCompletion.setChoices(commandChoices);

	    parameterAutoCompletion.setEntry("");
	    
	    ParameterChoices parameterChoices = 
		new ParameterChoices(commandField, 
				     view.getBindings(),
				     AutoCompletion.getPreferMinimalChoices());
	    parameterAutoCompletion.setChoices(parameterChoices);
	    
	    historyList.setListData(getHistory(view));
	    historyList.ensureIndexIsVisible(0);

	    getRootPane().setDefaultButton(dialogButtons[0]);
	    setLocationRelativeTo(dialogAnchor);

	    pack();
	    commandField.requestFocus();
	    setVisible(true);
	    
	    // Choices are dropped once the dialog closes. The next call installs new ones.
	    commandAutoCompletion.setChoices(null);
	    parameterAutoCompletion.setChoices(null);
	    return result;
	}
	
	private String[] getHistory(DocumentView view) 
	{
	    String[] ret = null;

	    CommandHistory commandHistory = view.getCommandHistory();
	    if (commandHistory != null) {
		ret = new String[commandHistory.getCommandCount()];
		// List the history entries in reverse order.
		for (int i = ret.length - 1, k = 0; i >= 0; --i) {
		    CommandEntry entry = commandHistory.getCommand(i);
		    ret[k++] = entry.toString();
		}
	    }

	    // A view without a history gets an empty list rather than null.
	    if (ret == null) {
		ret = new String[0];
	    }
	    return ret;
	}
	
	public void ok()
	{
	    // A blank command flags the field and leaves the dialog open.
	    String command = commandField.getText().trim();
	    if (command.length() == 0) {
		DialogUtil.badField(commandField);
		return;
	    }

	    String parameter = parameterField.getText().trim();
	    if (parameter.length() == 0) {
		result = command;
	    } else {
		// Joined with a single space, which splitCommandLine splits on again.
		result = new StringBuffer()
		    .append(command)
		    .append(' ')
		    .append(parameter)
		    .toString();
	    }
	    
	    setVisible(false);
	    dispose();
	}
	
	public void cancel()
	{
	    result = null;
	    
	    setVisible(false);
	    dispose();
	}
    }

    // ParameterChoices -----------------------------------------------------

    public static final class ParameterChoices
	implements AutoCompletion.Choices
    {
	private JTextField commandField;
	private boolean dependsOnPrefix;
	// a hashmap of (String, String[])
	private HashMap commandToParameters;

	/**
	 * Maps command names to the sorted parameters found in the bindings. Bindings whose command,
	 * name or trimmed parameter is null or empty are skipped. Duplicate parameters are kept.
	 */
	public ParameterChoices(JTextField commandField, 
				Binding[] bindings,
				boolean dependsOnPrefix)
	{
	    this.commandField = commandField;
	    this.dependsOnPrefix = dependsOnPrefix;
	    commandToParameters = new HashMap();
	    
	    for (int b = 0; b < bindings.length; ++b) {
		Binding binding = bindings[b];
		Command command = binding.getCommand();
		if (command == null) {
		    continue;
		}
		
		String commandName = Commands.getName(command);
		if (commandName == null) {
		    continue;
		}
		
		String param = binding.getParameter();
		if (param == null) {
		    continue;
		}
		param = param.trim();
		if (param.length() == 0) {
		    continue;
		}

		addToMap(commandName, param);
	    }

	    // Sort arrays.

	    Iterator iter = commandToParameters.values().iterator();
	    while (iter.hasNext()) {
		String[] array = (String[]) iter.next();
		if (array.length > 1) {
		    // After sorting, all entries sharing a prefix are adjacent, so the first match found
		    // below starts that block.
		    Arrays.sort(array);
		}
	    }
	}

	/**
	 * Grows the array by one on each call.
	 */
	private void addToMap(String key, String param)
	{
	    String[] oldArray = (String[]) commandToParameters.get(key);
	    String[] newArray;
	    if (oldArray == null) {
		newArray = new String[] {param};
	    } else {
		newArray = new String[oldArray.length + 1];
		System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
		newArray[oldArray.length] = param;
	    }
	    commandToParameters.put(key, newArray);
	}
	
	public void getChoices(String prefix, AutoCompletion.ChoiceList result)
	{
	    // Keyed by whatever the command field currently holds, so the choices follow what is typed
	    // there.
	    String command = commandField.getText().trim();
	    String[] parameters = (String[]) commandToParameters.get(command);
	    if (parameters == null) {
		result.list = NO_PARAMETERS;
		result.first = -1;
		return;
	    }
	    
	    // With parameters {"a","ab","b"} and prefix "b", filtering gives {"b"} with first 0.
	    // Without filtering the full list is returned with first 2.
	    if (dependsOnPrefix) {
		if (prefix.length() == 0) {
		    result.list = parameters;
		    result.first = -1;
		    return;
		}

		String[] ret = new String[parameters.length];
		
		int count = 0;
		for (int p = 0; p < parameters.length; ++p) {
		    String param = parameters[p];
		    if (param.startsWith(prefix)) {
			ret[count++] = param;
		    }
		}
		// Shrinks the array to the matches only. It may end up empty, and first is then -1.
		if (count != ret.length) {
		    String[] old = ret;
		    ret = new String[count];
		    System.arraycopy(old, 0, ret, 0, count);
		}

		result.list = ret;
		result.first = (count > 0) ? 0 : -1;
	    } else {
		result.list = parameters;
		result.first = -1;
		if (prefix.length() == 0) {
		    return;
		}

		for (int i = 0; i < parameters.length; ++i) {
		    if (parameters[i].startsWith(prefix)) {
			result.first = i;
			break;
		    }
		}
	    }
	}

	public boolean choiceListDependsOnPrefix()
	{
	    return dependsOnPrefix;
	}

	private static final String[] NO_PARAMETERS = new String[0];
    }
}
