package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.CharacterDialog;
import com.obdelio.xmledit.dialog.CharacterPane;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Opens a dialog from which "special" characters can be inserted in the
 * document.
 *
 * <p>The static boolean <code>dialogHasHelp</code> indicates whether this
 * dialog has a help button or not.</p>
 *
 * <p>Output: <em>none</em></p>
 *
 * @see #prepareCommand
 * @see #doExecuteCommand
 */
public class InsertSpecialChars extends RecordableCommand
{
    /**
     * Static, so the setting applies to every instance of this command.
     */
    private static boolean dialogHasHelp = false;

    public static void setDialogHasHelp(boolean value)
    {
        dialogHasHelp = value;
    }

    public static boolean getDialogHasHelp()
    {
        return dialogHasHelp;
    }

    private CharacterPane characterPane;
    private int firstDisplayedChar;

    /**
     * True if the dot is not null and the optional parameter, if any, is a
     * valid character.
     *
     * @return <code>true</code> if <code>doExecuteCommand()</code> may be safely
     * invoked.
     *
     * @see #doExecuteCommand
     */
    public boolean prepareCommand(Gadget gadget, String param, int selectStart,
        int selectEnd)
    {
    	MarkManager markMgr = ((DocumentView)gadget).getMarkManager();
    	if (markMgr == null) {
    		return false;
    	}
    	
        if (markMgr.getDot() == null) {
            return false;
        }

        // -1 means no starting character was requested.
        firstDisplayedChar = -1;

        if (param != null) {
            String s = param.trim();
            if (s.length() > 0) {
                // A negative result means the text could not be parsed as a character, which
                // refuses the command. A blank parameter is accepted and ignored.
                firstDisplayedChar = CharacterPane.parseChar(s);
                if (firstDisplayedChar < 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * If <code>prepareCommand()</code> returned <code>true</code>, then
     * opens the character dialog for the document view.
     *
     * @param docv the document view.
     * @param param the command parameter.
     *
     * @see #prepareCommand
     */
    protected Object doExecuteCommand(DocumentView docv, String param, 
        int x0, int x1)
    {
        // The pane is created once per command instance and reused on every execution.
        if (characterPane == null) {
            characterPane = new CharacterPane();
        }
        // The pane is attached to this view only for the duration of the dialog and detached once
        // open() returns.
        characterPane.setDocumentView(docv);

        if (firstDisplayedChar >= 0) {
            characterPane.setFirstDisplayedChar((char)firstDisplayedChar);
        }

        new CharacterDialog(docv.getPanel(), Msg.msg("ISC.title"), dialogHasHelp,
            characterPane).open(9);

        characterPane.setDocumentView(null);
        
        return null;
    }
}
