package com.obdelio.xmledit.command;

import com.obdelio.xmledit.dialog.CheckValidityDialog;
import com.obdelio.xmledit.dialog.DiagnosticsPane;
import com.obdelio.xmledit.dialog.DiagnosticsUtil;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Checks whether the current document is valid or not (and if it is not,
 * displays the list of {@link com.obdelio.xmledit.doctype.Diagnostic
 * diagnostics}).
 */
public class CheckValidity extends RecordableCommand
{
    /**
     * Static, so the setting applies to every CheckValidity instance.
     */
    private static boolean dialogHasHelp = false;

    private DiagnosticsPane diagnosticsPane = null;

    public static void setDialogHasHelp(boolean yes)
    {
        dialogHasHelp = yes;
    }

    public static boolean getDialogHasHelp()
    {
        return dialogHasHelp;
    }

    public CheckValidity()
    {
    }

    ////////////////////////////////////////////////////////////////////////
    // Command
    ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean prepareCommand(Gadget gadget, 
                                  String command, int startParam, int endParam)
    {
        DocumentView view = (DocumentView) gadget;
        Document doc = view.getDocument();
        if (doc == null) {
            return false;
        }

        // Also not applicable when the document cannot be checked.
        return DiagnosticsUtil.canCheckDocument(doc);
    }

    @Override
    protected Object doExecuteCommand(DocumentView view, 
                                      String command,
                                      int startParam, int endParam)
    {
        Diagnostic[] diagnostics = DiagnosticsUtil.checkDocument(view.getDocument());
        // A null result means no check was done: nothing is shown and null is returned.
        if (diagnostics == null) {
            return null;
        }

        if (diagnostics.length == 0) {
            ShowStatus.showStatus(Msg.msg("CV.validDocument"));
        } else {
            // One pane is created on first use and reused by the later dialogs of this instance.
            if (diagnosticsPane == null) {
                diagnosticsPane = new DiagnosticsPane();
            }

            CheckValidityDialog d =
                new CheckValidityDialog(view.getPanel(), 
                                        Msg.msg("CV.title"), 60, 15,
                                        dialogHasHelp, diagnosticsPane);
            d.showDiagnostics(diagnostics, view, 9);
        }
        
        // The diagnostics array is the command's result. It is empty when the document is valid.
        return diagnostics;
    }
}
