package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.PreferredPrefixDialog;
import com.obdelio.xmledit.dialog.PreferredPrefixEditor;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;

/**
 * Concrete subclass of {@link RecordableCommand
 * RecordableCommand}. Lets the user edit the preferred namespace
 * prefixes of the document being edited.
 *
 * <p>This command requires the document being edited to have a
 * <code>"NAMESPACE_PREFIX_MAP"</code> property holding a
 * <code>PreferredPrefix</code>.</p>
 */
public class DeclareNamespace extends RecordableCommand
{
    /**
     * Static, so one setting applies to every instance of this command.
     */
    private static boolean dialogHasHelp = false;

    /**
     * Created on first execution and reused by every later dialog of this command.
     */
    private PreferredPrefixEditor preferredPrefixEditor;
    private PreferredPrefix editedMap;

    /**
     * Constructor.
     */
    public DeclareNamespace() {
    }

    /**
     * Sets whether or not the "Namespace Prefixes" dialog has help.
     * @param hasHelp true or false.
     */
    public static void setDialogHasHelp(boolean hasHelp) {
        dialogHasHelp = hasHelp;
    }

    /**
     * Tests whether or not the "Namespace Prefixes" dialog has help.
     * @return true or false.
     */
    public static boolean getDialogHasHelp() {
        return dialogHasHelp;
    }

    /**
     * {@inheritDoc}
     *
     * <p>prepareCommand returns true if the document being edited has a
     * <code>"NAMESPACE_PREFIX_MAP"</code> property holding a
     * <code>PreferredPrefix</code>.</p>
     *
     * @param gadget the source document must be displayed in this
     * <code>DocumentView</code>.
     * @param param the command parameter.
     */
    public boolean prepareCommand(Gadget gadget, String param,
        int keyCode, int mod)
    {
        Document document = ((DocumentView)gadget).getDocument();
        if(document == null) {
            return false;
        }

        Object map = document.getProperty("NAMESPACE_PREFIX_MAP");
        // The property must hold a PreferredPrefix; any other value disables the command.
        if(map == null || !(map instanceof PreferredPrefix)) {
            return false;
        }

        // The dialog edits this map in place.
        editedMap = (PreferredPrefix)map;
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * <p>The dialog uses a <code>PreferredPrefixEditor</code> owned by
     * this command.</p>
     */
    protected Object doExecuteCommand(DocumentView view, String param,
        int keyCode, int mod)
    {
        if(preferredPrefixEditor == null) {
            preferredPrefixEditor = new PreferredPrefixEditor();
        }

        PreferredPrefixDialog dialog = new PreferredPrefixDialog(
            view.getPanel(),
            Msg.msg("DN.title"),
            dialogHasHelp,
            preferredPrefixEditor);

        boolean changes = dialog.edit(editedMap);
        // The editor outlives the dialog. Removing the dialog as listener keeps the editor from
        // holding closed dialogs.
        preferredPrefixEditor.removePreferredPrefixEditorListener(dialog);

        if(changes) {
            Document document = view.getDocument();
            // Other parts of the document are told about prefix changes only when the dialog
            // reports some.
            DocumentUtil.prefixesChanged(document);
        }

        return null;
    }
}
