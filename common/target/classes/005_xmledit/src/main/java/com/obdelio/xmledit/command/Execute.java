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
   Execute a command by its name.
*/
public class Execute
   extends RecordableCommand
   implements CommandHistoryListener
{
   /**
    * Only an open document is required, because the command to run is not known until the dialog
    * returns.
    */
   public boolean prepareCommand(Gadget gadget, String parameter, 
                                 int x, int y)
   {
      DocumentView view = (DocumentView) gadget;

      return (view.getDocument() != null);
   }
    
   protected Object doExecuteCommand(
      DocumentView view, String parameter, int x, int y)
   {
      // A new dialog is built on each execution, because ok() and cancel() both dispose it.
      Dialog dialog = new Dialog(view.getPanel());

      String commandLine = dialog.getCommandLine(view);
      if(commandLine == null) {
         // Canceled.
         return Command.EXECUTION_FAILED;
      }

      // split is a field reused on every call, so its two slots are read at once and not kept. For
      // example, "insert after para" gives "insert" and "after para"; "undo" gives "undo" and
      // null.
      splitCommandLine(commandLine, split);
      String commandName = split[0];
      String commandParameter = split[1];

      // fullCommand is used only in the status message shown when the command cannot execute.
      String fullCommand = commandName;
      if(commandParameter != null) {
         fullCommand += (' ' + commandParameter);
      }

      Command command = Commands.getCommand(commandName);

      if(command == null) {
         ShowStatus.showStatus(Msg.msg("E.commandNotFound", commandName));
         return Command.EXECUTION_FAILED;
      }

      boolean isRecordable = false;
      Object status = null;

      // Passing -1 for x and y means the command runs without a pointer position.
      if(command.prepareCommand(view, commandParameter, -1, -1)) {
         CommandHistory history = view.getCommandHistory();

         if(history != null) {
            // Must determine if command has been recorded in the
            // command history...
            expectedSerialNumber = history.getNextSerialNumber();
            // Cleared so that an entry reported during an earlier execution cannot count as one
            // added by this command.
            addedCommandEntry = null;
            // The listener is registered only around executeCommand and is removed in the finally
            // block, so an exception cannot leave this command listening to the history.
            history.addCommandHistoryListener(this);
         }

         try {
            // Might result in a call to commandAdded.
            status = command.executeCommand(view, commandParameter, -1, -1);
         } finally {
            if(history != null) {
               history.removeCommandHistoryListener(this);
            }
         }

         // If command can execute but it has not been recorded, then it
         // must be recorded automatically.
         isRecordable = true;

         if(history != null) {
            // Only the last entry reported during execution is kept. The command counts as
            // self-recorded only when that entry carries the serial number predicted before it
            // ran; otherwise Execute records it here.
            isRecordable =
               ((addedCommandEntry == null) ||
                (addedCommandEntry.getSerialNumber() != expectedSerialNumber));

            // These are the values the two fields hold outside an execution.
            addedCommandEntry = null;
            expectedSerialNumber = -1;
         }

         // A failed execution is never recorded, and nothing is recorded when the view has no
         // history.
         if(isRecordable && status != Command.EXECUTION_FAILED &&
            history != null) {
            history.addCommand(command, commandParameter, null);
            // Listeners are notified after the history changes, so they see the new entry.
            view.notifyContextChangeListeners();
         }
      } else {
         ShowStatus.showStatus(Msg.msg("E.cannotExecute", fullCommand));
         status = Command.EXECUTION_FAILED;
      }
      
      return status;
   }

   /**
    * This is reached only while this command is registered, that is, during executeCommand in
    * doExecuteCommand.
    */
   public void commandAdded(CommandHistoryEvent ev)
   {
      addedCommandEntry = ev.getEntry();
   }

   private long expectedSerialNumber = -1;
   private CommandEntry addedCommandEntry = null;

   private String[] split = new String[2];

   /**
    * The split is made at the first space and the parameter is trimmed. With no space, the
    * parameter is null. For example, "a b c" gives "a" and "b c".
    */
   private static final void splitCommandLine(String commandLine,
                                              String[] split)
   {
      int space = commandLine.indexOf(' ');
      if(space < 0) {
         split[0] = commandLine;
         split[1] = null;
      } else {
         split[0] = commandLine.substring(0, space);
         split[1] = commandLine.substring(space+1).trim();
      }
   }
   
   // Inner classes.

   public static final class Dialog
      extends DialogBase
      implements ListSelectionListener,
                 MouseListener
   {
      public Dialog(Component parent)
      {
         super(parent, Msg.msg("E.executeCommand"), 27);
      }

      private JTextField commandField;
      private AutoCompletion commandAutoCompletion;

      private JTextField parameterField;
      private AutoCompletion parameterAutoCompletion;

      private JList historyList;

      protected Component createForm()
      {
         JPanel form = new JPanel(new GridBagLayout());

         GridBagConstraints constraints = new GridBagConstraints();
         constraints.anchor = GridBagConstraints.WEST;
         constraints.insets.left = 5;

         String str;
         JLabel label;

         str = Msg.msg("E.command");
         label = new JLabel(DialogUtil.buttonLabel(str));
         DialogUtil.setDisplayedMnemonic(label, str);
         constraints.gridx = 0;
         constraints.gridy = 0;
         constraints.insets.top = 5;
         form.add(label, constraints);

         commandField = new JTextField(20);
         // Pressing Enter in this field fires an action event with command "ok", and the dialog is
         // the listener.
         commandField.addActionListener(this);
         commandField.setActionCommand("ok");
         constraints.gridx = 0;
         constraints.gridy = 1;
         constraints.fill = GridBagConstraints.HORIZONTAL;
         constraints.weightx = 2;
         constraints.insets.top = 2;
         form.add(commandField, constraints);

         label.setLabelFor(commandField);

         commandAutoCompletion = new AutoCompletion(commandField);

         // In the command field, a plain space is an append keystroke like Ctrl+Space, because
         // command names hold no space. The parameter field below keeps only Ctrl+Space, because
         // parameters may contain spaces.
         AWTKeyStroke[] keyStrokes = {
            AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
            AWTKeyStroke.getAWTKeyStroke(' ')
         };
         commandAutoCompletion.setAppendKeyStrokes(keyStrokes);

         str = Msg.msg("E.parameter");
         label = new JLabel(DialogUtil.buttonLabel(str));
         DialogUtil.setDisplayedMnemonic(label, str);
         constraints.gridx = 1;
         constraints.gridy = 0;
         constraints.fill = GridBagConstraints.NONE;
         constraints.weightx = 0;
         constraints.insets.top = 5;
         constraints.insets.right = 5;
         form.add(label, constraints);

         parameterField = new JTextField(30);
         parameterField.addActionListener(this);
         parameterField.setActionCommand("ok");
         constraints.gridx = 1;
         constraints.gridy = 1;
         constraints.fill = GridBagConstraints.HORIZONTAL;
         constraints.weightx = 3;
         constraints.insets.top = 2;
         form.add(parameterField, constraints);

         label.setLabelFor(parameterField);

         parameterAutoCompletion = new AutoCompletion(parameterField);
         keyStrokes = new AWTKeyStroke[] {
            AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK)
         };
         parameterAutoCompletion.setAppendKeyStrokes(keyStrokes);

         str = Msg.msg("E.commandHistory");
         label = new JLabel(DialogUtil.buttonLabel(str));
         DialogUtil.setDisplayedMnemonic(label, str);
         constraints.gridx = 0;
         constraints.gridy = 2;
         // The history label spans both columns. gridwidth stays 2 for the scroll pane added after
         // it.
         constraints.gridwidth = 2;
         constraints.fill = GridBagConstraints.NONE;
         constraints.weightx = 0;
         constraints.insets.top = 5;
         form.add(label, constraints);

         historyList = new JList();
         historyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         historyList.setVisibleRowCount(15);
         historyList.addListSelectionListener(this);
         historyList.addMouseListener(this);

         label.setLabelFor(historyList);

         JScrollPane scrollPane = new JScrollPane(historyList);
         // Moves down to row 3, directly under the history label.
         ++constraints.gridy;
         constraints.fill = GridBagConstraints.BOTH;
         constraints.weightx = 5;
         constraints.weighty = 1;
         constraints.insets.top = 2;
         constraints.insets.bottom = 5;
         form.add(scrollPane, constraints);

         return form;
      }

      /**
       * This is a separate buffer, because Dialog is a static nested class and cannot reach the
       * outer instance's split.
       */
      private String[] split = new String[2];

      public void valueChanged(ListSelectionEvent ev)
      {
         // Intermediate events fire while a selection is being dragged. Only the final selection
         // fills the fields.
         if(ev.getValueIsAdjusting()) {
            return;
         }
         
         String selected = (String) historyList.getSelectedValue();

         if(selected != null) {
            // History entries are parsed with the same first-space rule as the command line. An
            // entry with no parameter clears the parameter field.
            splitCommandLine(selected, split);

            commandAutoCompletion.setEntry(split[0]);
            parameterAutoCompletion.setEntry(
               (split[1] == null) ? "" : split[1]);
         }
      }

      public void mouseClicked(MouseEvent ev)
      {
         // The first click of a double click has already selected the item, so valueChanged has
         // filled the fields before ok() runs.
         if(ev.getClickCount() == 2) {
            int position = historyList.locationToIndex(ev.getPoint());

            // locationToIndex returns -1 when the list is empty.
            if(position >= 0) {
               // Double click on a selectable item.
               ok();
            }
         }
      }

      public void mousePressed(MouseEvent ev) { }
      public void mouseReleased(MouseEvent ev) { }
      public void mouseEntered(MouseEvent ev) { }
      public void mouseExited(MouseEvent ev) { }

      /** Prompt the user for a command and its parameter.

          @param view DocumentView associated with the command.
          @return a line specifying the command name and its parameter or
          null if canceled.
       */
      public String getCommandLine(DocumentView view)
      {
         // List of all command names.
         commandAutoCompletion.setEntry("");
         String[] list = Commands.getAllNames();
         AutoCompletion.Choices choices;
         // MinimalChoices or SimpleChoices is chosen by the global AutoCompletion preference.
         if(AutoCompletion.getPreferMinimalChoices()) {
            choices = new AutoCompletion.MinimalChoices(list);
         } else {
            choices = new AutoCompletion.SimpleChoices(list);
         }
         commandAutoCompletion.setChoices(choices);
            
         // List of parameters associated with the current command.
         parameterAutoCompletion.setEntry("");
         // ParameterChoices reads the command field each time it is asked, so the parameter
         // completions follow whatever command is typed.
         choices = new ParameterChoices(
            commandField, view, AutoCompletion.getPreferMinimalChoices());
         parameterAutoCompletion.setChoices(choices);

         // Detailed history.
         String[] items = getHistory(view);
         historyList.setListData(items);
         // Scrolls to the top, where getHistory puts the entry with the highest index.
         historyList.ensureIndexIsVisible(0);

         getRootPane().setDefaultButton(dialogButtons[0]);

         setLocationRelativeTo(dialogAnchor);
         pack();
         commandField.requestFocus();
         // result is read right after setVisible returns. This relies on the dialog blocking until
         // ok() or cancel() closes it.
         setVisible(true);

         // The choices are detached once the dialog closes, so the completions keep no lists
         // between calls.
         commandAutoCompletion.setChoices(null);
         parameterAutoCompletion.setChoices(null);
         
         return result;         
      }

      private String[] getHistory(DocumentView view)
      {
         String[] items = null;

         CommandHistory history = view.getCommandHistory();
         if(history != null) {
            items = new String[history.getCommandCount()];

            int index = 0;

            // Items are listed in reverse index order, so the entry at the highest index comes
            // first.
            for(int i = items.length-1; i >= 0; --i) {
               CommandEntry entry = history.getCommand(i);

               items[index++] = entry.toString();
            }
         }

         // Without a history, an empty array is passed to setListData instead of null.
         if(items == null) {
            items = new String[0];
         }

         return items;
      }

      private String result = null;

      public void ok()
      {
         String command = commandField.getText().trim();

         // A blank command name flags the field and leaves the dialog open.
         if(command.length() == 0) {
            DialogUtil.badField(commandField);
            return;
         }

         String parameter = parameterField.getText().trim();
         
         // An empty parameter adds no trailing space, so splitCommandLine yields a null parameter
         // rather than "".
         if(parameter.length() == 0) {
            result = command;
         } else {
            result = command + ' ' + parameter;
         }

         setVisible(false);
         dispose();
      }

      public void cancel()
      {
         // A null result is how getCommandLine reports a cancel.
         result = null;

         setVisible(false);
         dispose();
      }
   }

   public static final class ParameterChoices
      implements AutoCompletion.Choices
   {
      /**
       * Each bound command that has a non-blank parameter gets that parameter as a completion
       * under the command's name. dependsOnPrefix selects filtering mode in getChoices.
       */
      public ParameterChoices(JTextField commandField,
                              DocumentView view, boolean dependsOnPrefix)
      {
         this.commandField = commandField;
         this.dependsOnPrefix = dependsOnPrefix;
         
         commandToParameters = new HashMap();

         Binding[] bindings = view.getBindings();

         for(int i = 0; i < bindings.length; ++i) {
            Binding binding = bindings[i];

            String trimmed, command;
            Command cmd = binding.getCommand();

            if((cmd != null) &&
               ((command = Commands.getName(cmd)) != null) &&
               // Accept only bindings having a non-blank parameter.
               (binding.getParameter() != null) &&
               ((trimmed = binding.getParameter().trim()).length() != 0)) {

               addToMap(command, trimmed);
            }
         }

         // Sort per command.
         Iterator iter = commandToParameters.values().iterator();

         while(iter.hasNext()) {
            String[] list = (String[]) iter.next();

            if(list.length > 1) {
               Arrays.sort(list);
            }
         }
      }
         
      /**
       * The array grows by one per parameter. Duplicates coming from different bindings are kept
       * as separate entries.
       */
      private void addToMap(String command, String parameter)
      {
         String[] list = (String[]) commandToParameters.get(command);
         String[] newList;

         if(list == null) {
            newList = new String[] { parameter };
         } else {
            newList = new String[list.length + 1];

            System.arraycopy(list, 0, newList, 0, list.length);
            newList[list.length] = parameter;
         }
         
         commandToParameters.put(command, newList);
      }

      private JTextField commandField;
      private boolean dependsOnPrefix;
      // String command --> String[] parameter.
      private HashMap commandToParameters;

      public void getChoices(String prefix, AutoCompletion.ChoiceList list)
      {
         // An unknown or empty command name finds no entry and yields the empty list.
         String command = commandField.getText().trim();
         String[] all = (String[]) commandToParameters.get(command);

         if(all == null) {
            list.list = NO_PARAMETERS;
            list.first = -1;
         } else if(dependsOnPrefix) {
            if(prefix.length() == 0) {
               list.list = all;
               list.first = -1;
            } else {
               // Filter.
               String[] onlyMatching = new String[all.length];
               int count = 0;
               
               for(int i = 0; i < all.length; ++i) {
                  if(all[i].startsWith(prefix)) {
                     onlyMatching[count++] = all[i];
                  }
               }

               // The array is copied only when some entries did not match. For example, with 4
               // entries and 1 match, the result holds 1 entry.
               if(count != onlyMatching.length) {
                  String[] array = new String[count];

                  System.arraycopy(onlyMatching, 0, array, 0, count);
                  onlyMatching = array;
               }

               list.list = onlyMatching;
               list.first = (count > 0) ? 0 : -1;
            }
         } else {
            // In the other mode, the full list is always returned, and first points at the first
            // match. For example, with {"after","before","into"} and prefix "b", first is 1. It
            // stays -1 when nothing matches.
            list.list = all;
            list.first = -1;

            if(prefix.length() == 0) {
               // Must show all.
               return;
            }
            
            for(int i = 0; i < all.length; ++i) {
               if(all[i].startsWith(prefix)) {
                  list.first = i;
                  return;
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
