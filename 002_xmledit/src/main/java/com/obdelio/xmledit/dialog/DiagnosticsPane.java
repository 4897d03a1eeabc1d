/*
 * Shows an array of Diagnostic objects in a single-selection list, each rendered through label as
 * its severity, an optional element name and its message. Selecting an entry asks the current
 * DocumentView to select and show the diagnosed element. setDiagnostics replaces the list data and
 * the view together, and setVisibleSize sizes the scrolled list.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The list of the diagnostics of a document. Selecting one selects, in the document view, the
 * element it is about.
 */
public class DiagnosticsPane extends JPanel
{
    private JList list = new JList();
    /**
     * Null while the list data is being replaced and whenever no view was given; the selection
     * listener then does nothing.
     */
    private DocumentView view;

    public DiagnosticsPane()
    {
        super(new BorderLayout());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only Diagnostic values are turned into their label; other values, such as the String
        // prototype cell set by setVisibleSize, are rendered as they are.
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object value, int index,
                                                          boolean selected, boolean focus)
            {
                if (value instanceof Diagnostic) {
                    value = label((Diagnostic) value);
                }
                return super.getListCellRendererComponent(l, value, index, selected, focus);
            }
        });
        list.addListSelectionListener(e -> {
            Diagnostic d = (Diagnostic) list.getSelectedValue();
            // Acts only once the selection has settled, and skips diagnostics that name no
            // element.
            if (!e.getValueIsAdjusting() && d != null && view != null &&
                d.getDiagnosedElement() != null) {
                view.selectShowNode(d.getDiagnosedElement());
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /**
     * Sets the size of the list: columns characters wide, rows diagnostics high.
     */
    public void setVisibleSize(int columns, int rows)
    {
        // The prototype sets each cell's width and height: for 30 columns, the width of thirty "m"
        // characters.
        list.setPrototypeCellValue("m".repeat(columns));
        list.setVisibleRowCount(rows);
    }

    /**
     * Lists diagnostics, whose elements belong to the document of view.
     */
    public void setDiagnostics(Diagnostic[] diagnostics, DocumentView view)
    {
        // Clearing the view first stops selection events fired while the list data changes from
        // reaching the old view.
        this.view = null;
        list.setListData((diagnostics == null) ? new Diagnostic[0] : diagnostics);
        this.view = view;
    }

    /**
     * "error: para: message", for example.
     */
    static String label(Diagnostic d)
    {
        // Severities up to SEVERITY_SEMANTIC_WARNING count as warnings, and higher ones as errors.
        String severity = Msg.msg((d.getDiagnosticSeverity() <= Diagnostic.SEVERITY_SEMANTIC_WARNING)
                                  ? "DP.warning" : "DP.error");
        Element element = d.getDiagnosedElement();
        return (element == null) ? Msg.msg("DP.diagnostic", severity, d.getDiagnosticMessage())
            : Msg.msg("DP.elementDiagnostic", severity, element.getName().format(false, element),
                      d.getDiagnosticMessage());
    }
}
