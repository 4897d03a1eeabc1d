/*
 * Manages the application's structured formats in a modal dialog. edit stores the App and fills
 * the list. updateList copies app.getStructuredFormats() into formats and builds one line per
 * format in the same order, so a list index is also an index into formats. actionPerformed maps
 * each button command onto App calls or, for Parameters, onto a StructFormatParamDialog, and
 * refreshes the list after each add or remove so that the list and the array stay aligned.
 */
package com.obdelio.xmleditapp;

import com.obdelio.structformat.StructuredFormat;
import com.obdelio.xmledit.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Lists the structured formats of the application (all but XML), and adds, removes and
 * configures them. The changes are saved with the preferences when the application quits.
 */
public class StructuredFormatsDialog extends JDialog implements ActionListener {
    private Frame frame;
    private JList list = new JList();
    private App app;
    /**
     * Snapshot taken by updateList; list row i describes formats[i].
     */
    private StructuredFormat[] formats;

    public StructuredFormatsDialog(Frame frame) {
        super(frame, App.msg("structuredFormats.title"), true);
        this.frame = frame;

        JPanel workArea = (JPanel)getContentPane();
        workArea.setLayout(new BorderLayout(5, 5));
        workArea.setBorder(new EmptyBorder(5, 5, 5, 5));
        workArea.registerKeyboardAction
            (this, "close",
             KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
             JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(6);
        workArea.add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        String[] commands = { "add", "remove", "parameters", "close" };
        for (int i = 0; i < commands.length; ++i) {
            JButton button = new JButton(App.msg("structuredFormats." + commands[i]));
            button.setActionCommand(commands[i]);
            button.addActionListener(this);
            buttons.add(button);
        }
        workArea.add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Blocks until the modal dialog closes.
     */
    public void edit(App app) {
        this.app = app;
        updateList();

        pack();
        setLocationRelativeTo(frame);
        setVisible(true);
    }

    private void updateList() {
        formats = app.getStructuredFormats();
        String[] items = new String[formats.length];
        for (int i = 0; i < formats.length; ++i) {
            // Example: a format described as Comma-separated values, with type text/csv and
            // extensions csv and txt, reads Comma-separated values (text/csv; *.csv, *.txt).
            items[i] = formats[i].getDescription() + " (" + formats[i].getMimeType() + "; *." +
                StringUtil.join(formats[i].getFileNameExtensions(), ", *.") + ")";
        }
        list.setListData(items);
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // Read before dispatch; index is -1 when nothing is selected, which makes format null.
        int index = list.getSelectedIndex();
        StructuredFormat format = (index < 0) ? null : formats[index];

        if (command.equals("close")) {
            setVisible(false);
        } else if (command.equals("add")) {
            String className = JOptionPane.showInputDialog(this, App.msg("structuredFormats.className"));
            // A cancelled input dialog gives null and a blank name is ignored, so neither reaches
            // the App.
            if (className != null && className.trim().length() > 0) {
                try {
                    app.addStructuredFormat(className.trim());
                } catch (Exception ex) {
                    showError(App.msg("cannotLoadFormat", className, ex.toString()));
                }
                // Runs even after a failed load, keeping the list in step with whatever the App
                // now holds.
                updateList();
            }
        } else if (format == null) {
            getToolkit().beep();
        } else if (command.equals("remove")) {
            // Formats are removed by class name, then the list is rebuilt so indexes match formats
            // again.
            app.removeStructuredFormat(format.getClass().getName());
            updateList();
        } else if (format.getParameterUsage() == null) {
            getToolkit().beep();
        } else {
            String[] parameters = new StructFormatParamDialog
                (frame, format.getParameterUsage(), format.getParameters()).getParameters();
            // A null answer from the parameter dialog leaves the format untouched.
            if (parameters != null) {
                try {
                    // A rejected parameter set is reported with the exception's message, and this
                    // dialog stays open.
                    format.setParameters(parameters);
                } catch (Exception ex) {
                    showError(App.msg("cannotConfigureFormat", format.getClass().getName(),
                                      ex.getMessage()));
                }
            }
        }
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(this, message, App.msg("error"), JOptionPane.ERROR_MESSAGE);
    }
}
