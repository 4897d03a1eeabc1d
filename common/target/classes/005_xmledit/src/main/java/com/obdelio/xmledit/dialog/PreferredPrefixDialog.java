package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;

/**
 * This dialog lets you edit the preferred prefixes associated with
 * namespaces.
 *
 */
public class PreferredPrefixDialog
    extends DialogBase
    implements PreferredPrefixEditorListener
{
    /**
     * The embedded editor.
     */
    private PreferredPrefixEditor editor;

    /**
     * What has changed?
     */
    private boolean changes = false;

    /**
     * Creates an initially invisible dialog.
     *
     * @param owner the owner component.
     * @param title the title.
     */
    public PreferredPrefixDialog(Component owner, String title)
    {
	this(owner, title, false, new PreferredPrefixEditor());
    }

    /**
     * Creates an initially invisible dialog.
     *
     * @param owner the owner component.
     * @param title the title.
     * @param visibleRemoveButton Whether to make visible the
     * remove button.
     */
    public PreferredPrefixDialog(Component owner, String title,
				 boolean visibleRemoveButton)
    {
	this(owner, title, visibleRemoveButton, new PreferredPrefixEditor());
    }

    /**
     * Creates an initially invisible dialog.
     *
     * @param owner the owner component.
     * @param title the title.
     * @param visibleRemoveButton Whether to make visible the
     * remove button.
     * @param editor the editor set into this dialog.
     */
    public PreferredPrefixDialog(Component owner, String title,
				 boolean visibleRemoveButton,
				 PreferredPrefixEditor editor)
    {
	// The third argument is passed as true; edit() relies on setVisible blocking until the dialog
	// is closed, as the "Show dialog (modal)" comment says.
	super(owner, title, true);

	this.editor = editor;
	// Registering this dialog as a listener is what lets preferredPrefixEdited record changes
	// while the dialog is shown.
	editor.addPreferredPrefixEditorListener(this);

	// Mask of the DialogBase buttons to show.
	int buttonIdMask = 47;
	if (visibleRemoveButton) {
	    // The remove button's bit is added to the mask only when the caller asks for it.
	    buttonIdMask |= 0x40;
	}

	// createForm returns editor, so editor is assigned before this call.
	initialize(owner, buttonIdMask);
    }

    //--------------------------------------------------------------------
    // Form.
    //--------------------------------------------------------------------

    protected Component createForm()
    {
	return editor;
    }

    //--------------------------------------------------------------------

    /**
     * Edits the specified map.
     *
     * @param pf the map.
     *
     * @return true if the map has been changed.
     */
    public boolean edit(PreferredPrefix pf)
    {
	editor.setPreferredPrefix(pf);

	JButton okButton = (JButton) editor.getComponentById(
					PreferredPrefixEditor.APPLY_BUTTON);
	getRootPane().setDefaultButton(okButton);

	pack();
	setLocationRelativeTo(dialogAnchor);

	JTable table = (JTable) editor.getComponentById(
					PreferredPrefixEditor.TABLE);
	table.requestFocus();

	// Show dialog (modal).
	changes = false;
	setVisible(true);
	return changes;
    }

    public void close()
    {
	setVisible(false);
	dispose();
    }

    public void preferredPrefixEdited(PreferredPrefixEditorEvent e)
    {
	// Id 0 means the edit was canceled.
	if (e.getId() != 0) {
	    // Ids 1 to 3 (added, removed, updated) all count as a change, even if the map ends up
	    // holding the same pair as before.
	    changes = true;
	}
    }
}
