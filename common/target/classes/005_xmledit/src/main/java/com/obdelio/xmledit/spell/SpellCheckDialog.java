package com.obdelio.xmledit.spell;

import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.Tool;
import com.obdelio.xmledit.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

import javax.swing.border.EmptyBorder;

public class SpellCheckDialog extends DialogBase
    implements ToolPosition
{
    public SpellCheckDialog(Component parent, String title)
    {
        // The shorter constructors each build a new pane, so nothing carries over from an earlier
        // check.
        this(parent, title, false, new SpellCheckPane(true));
    }

    public SpellCheckDialog(Component parent, String title, boolean hasHelp)
    {
        this(parent, title, hasHelp, new SpellCheckPane(true));
    }

    public SpellCheckDialog(Component parent, String title, boolean hasHelp, 
                            SpellCheckPane pane)
    {
        super(parent, title, true);

        spellCheckPane = pane;
        // Only supplies default padding; a border the caller already set on the pane is kept.
        if (spellCheckPane.getBorder() == null) {
            spellCheckPane.setBorder(new EmptyBorder(3, 3, 3, 3));
        }

        // Button flags understood by DialogBase.initialize().
        int buttons = 43;
        if (hasHelp) {
            // Adds the help flag only when help is requested.
            buttons |= 0x40;
        }

        this.initialize(parent, buttons);
    }

    //--------------------------------------------------------------------------
// DialogBase abstract method implementations

    protected Component createForm()
    {
        return spellCheckPane;
    }

    public SpellCheckPane getSpellCheckPane()
    {
        return spellCheckPane;
    }

    public void setDocumentView(DocumentView view)
    {
        spellCheckPane.setDocumentView(view);
    }

    public DocumentView getDocumentView()
    {
        return spellCheckPane.getDocumentView();
    }

    public void open(int anchor)
    {
        // Packed before positioning so the relative location is computed from the final size.
        this.pack();
        Tool.setRelativeLocation(this, this.dialogAnchor, anchor);

        spellCheckPane.getReplacementField().requestFocus();
        this.setVisible(true);
    }

    public void close()
    {
        // The pane is cancelled before the window is hidden and disposed.
        spellCheckPane.cancel();

        this.setVisible(false);
        this.dispose();
    }

    //--------------------------------------------------------------------------

    private SpellCheckPane spellCheckPane;
}
