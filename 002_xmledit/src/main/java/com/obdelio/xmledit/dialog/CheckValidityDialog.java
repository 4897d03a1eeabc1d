package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.Tool;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
 * Modal dialog box listing the diagnostics of a document check. Selecting a diagnostic selects the
 * element it is about.
 */
public class CheckValidityDialog extends DialogBase
{
    private DiagnosticsPane diagnosticsPane;

    /**
     * @param columns the width of the list, in characters
     * @param rows the number of diagnostics the list shows at a time
     */
    public CheckValidityDialog(Component owner, String title, int columns, int rows,
                               boolean help, DiagnosticsPane diagnosticsPane)
    {
        super(owner, title, true);
        this.diagnosticsPane = diagnosticsPane;
        diagnosticsPane.setVisibleSize(columns, rows);
        initialize(owner, STYLE_MODAL | STYLE_RESIZABLE | STYLE_FORM_MARGINS |
                   STYLE_CLOSE_BUTTON | (help ? STYLE_HELP_BUTTON : 0));
    }

    protected Component createForm()
    {
        return diagnosticsPane;
    }

    /**
     * Shows the diagnostics of the document of view at position (a ToolPosition) until the user
     * closes the dialog box.
     */
    public void showDiagnostics(Diagnostic[] diagnostics, DocumentView view, int position)
    {
        diagnosticsPane.setDiagnostics(diagnostics, view);
        pack();
        Tool.setRelativeLocation(this, dialogAnchor, position);
        setVisible(true);
    }

    public void close()
    {
        diagnosticsPane.setDiagnostics(null, null);
        dispose();
    }
}
