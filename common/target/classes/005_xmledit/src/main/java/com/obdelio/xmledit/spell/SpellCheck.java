package com.obdelio.xmledit.spell;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.view.DocumentView;

public class SpellCheck extends RecordableCommand
{
    /**
     * Static, so it applies to every dialog opened by any SpellCheck instance after it is set.
     */
    private static boolean dialogHasHelp = false;

    public static void setDialogHasHelp(boolean hasHelp)
    {
        dialogHasHelp = hasHelp;
    }

    public static boolean getDialogHasHelp()
    {
        return dialogHasHelp;
    }

    //--------------------------------------------------------------------------

    public SpellCheck()
    {
    }

    //--------------------------------------------------------------------------
// Command implementation

    public boolean prepareCommand(Gadget gadget, String arg,
                                  int numericArg, int activeCount)
    {
        // Assumes the gadget is a DocumentView; any other gadget fails with ClassCastException.
        // The command is enabled only when a dot exists.
        MarkManager markManager = ((DocumentView)gadget).getMarkManager();
        if (markManager == null) {
            return false;
        }

        return markManager.getDot() != null;
    }

    protected Object doExecuteCommand(DocumentView view, String arg,
                                      int numericArg, int activeCount)
    {
        if (spellCheckPane == null) {
            // Created once and reused, so the pane persists across invocations of this command.
            spellCheckPane = new SpellCheckPane(true);
        }
        spellCheckPane.setDocumentView(view);

        if (spellCheckPane.spellCheck()) {
            ShowStatus.showStatus(Msg.msg("SC.noSpellingErrors"));
        } else {
            SpellCheckDialog dialog = new SpellCheckDialog(view.getPanel(),
                                                           Msg.msg("SC.title"),
                                                           dialogHasHelp,
                                                           spellCheckPane);
            dialog.open(9);

            // Detaches the view once the dialog returns, so the retained pane does not keep this
            // document view.
            spellCheckPane.setDocumentView(null); 
        }

        return null;
    }

    //--------------------------------------------------------------------------

    // Kept between successive spell checks.
    private SpellCheckPane spellCheckPane;
}
