package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.Tool;

import java.awt.Component;

/**
 * Modal dialog box holding a CharacterPane, from which the user inserts characters.
 */
public class CharacterDialog extends DialogBase
{
    private CharacterPane characterPane;

    public CharacterDialog(Component owner, String title, boolean help,
                           CharacterPane characterPane)
    {
        super(owner, title, true);
        this.characterPane = characterPane;
        initialize(owner, STYLE_MODAL | STYLE_RESIZABLE | STYLE_FORM_MARGINS |
                   STYLE_CLOSE_BUTTON | (help ? STYLE_HELP_BUTTON : 0));
    }

    protected Component createForm()
    {
        return characterPane;
    }

    /**
     * Shows the dialog box at position (a ToolPosition) until the user closes it.
     */
    public void open(int position)
    {
        pack();
        Tool.setRelativeLocation(this, dialogAnchor, position);
        setVisible(true);
    }

    public void close()
    {
        dispose();
    }
}
