package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.FieldChoice;
import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.dialog.FieldChooserDialog;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * Base class for commands whose field is either prepared in advance or chosen by the user in a
 * dialog.
 */
public abstract class ChooseFieldCommand implements Command
{
    private FieldChooser fieldChooser = null;

    public ChooseFieldCommand()
    {
    }

    public Object executeCommand(Gadget gadget, 
                                 String command, int startParam, int endParam)
    {
        DocumentView view = (DocumentView) gadget;

        // A prepared choice skips both the list of choices and the dialog.
        FieldChoice choice = getPreparedFieldChoice();
        if (choice == null) {
            FieldChoices choices = getFieldChoices(view, command,
                                                   true, // forExecute
                                                   true); // includeText
            if (choices == null) {
                // resetCommand runs on every exit path, whether the command failed or succeeded.
                resetCommand();
                return Command.EXECUTION_FAILED;
            }

            choice = chooseField(view, choices);
            if (choice == null) {
                resetCommand();
                return Command.EXECUTION_FAILED;
            }
        }

        executeCommand(view, command, choice);
        resetCommand();
        return null;
    }

    public abstract FieldChoice getPreparedFieldChoice();

    public abstract FieldChoices getFieldChoices(DocumentView view, 
                                                 String command,
                                                 boolean forExecuteCommand,
                                                 boolean includeText);

    public static final class FieldChoices
    {
        public String dialogTitle;
        public com.obdelio.xmledit.dialog.FieldChoice[] choices;
        public Element context;

        public FieldChoices(String dialogTitle,
                            com.obdelio.xmledit.dialog.FieldChoice[] choices, 
                            Element context)
        {
            this.dialogTitle = dialogTitle;
            this.choices = choices;
            this.context = context;
        }
    }

    // In case you need to tweak the fieldChooser or the
    // FieldChooserDialog..
    public FieldChoice chooseField(DocumentView view, 
                                   FieldChoices choices)
    {
        if (fieldChooser == null) {
            fieldChooser = new FieldChooser();
        }

        FieldChooserDialog dialog =
            new FieldChooserDialog(view.getPanel(), choices.dialogTitle, 
                                   fieldChooser);

        FieldChoice choice =
            dialog.chooseField(choices.choices, choices.context);

        // The shared fieldChooser outlives the dialog, so the dialog's listener is removed after
        // use.
        fieldChooser.removeFieldChooserListener(dialog);

        return choice;
    }    

    // ---

    public void executeCommand(DocumentView view,
                               String command, FieldChoice choice)
    {
        // With no command listeners, the command runs directly and any exception propagates to the
        // caller.
        if (!view.hasCommandListeners()) {
            doExecuteCommand(view, command, choice);
            return;
        }

        // 0 = started
        if (!view.notifyCommandListeners(this, command, -1, -1, 0, null)) {
            return;
        }

        int state;
        Object result;

        try {
            doExecuteCommand(view, command, choice);
            state = 3; // finished
            result = null;
        } catch (Exception ex) {
            Bindings.reportCommandError(ex, this, command);
            state = 2; // failed
            result = Command.EXECUTION_FAILED;
        }

        view.notifyCommandListeners(this, command, -1, -1, state, result);
    }

    protected abstract void doExecuteCommand(DocumentView view,
                                             String command, FieldChoice choice);

    public abstract void resetCommand();

    /**
     * Returns pairs of (label, parameter). A leading text choice is separated from the others by
     * an empty pair, e.g. text, para, note gives 8 strings.
     */
    public String[] makeMenuItems(DocumentView view, String command)
    {
        FieldChoices choices = getFieldChoices(view, command,
                                               false, // forExecute
                                               true); // includeText
        if (choices == null) {
            return null;
        }

        ArrayList items = new ArrayList();

        int i = 0;
        if (choices.choices.length > 0 && choices.choices[i].text) {
            items.add(choices.choices[i].label);
            items.add(makeParameter(command, choices.choices[i]));
            ++i;
            if (choices.choices.length > 1) {
                items.add("");
                items.add("");
            }
        }
        while (i < choices.choices.length) {
            items.add(choices.choices[i].label);
            items.add(makeParameter(command, choices.choices[i]));
            ++i;
        }

        String[] _items = new String[items.size()];
        items.toArray(_items);
        return _items;
    }

    protected abstract String makeParameter(String command, FieldChoice choice);

    // ---

    protected static final Field[] NO_FIELDS = new Field[0];
}
