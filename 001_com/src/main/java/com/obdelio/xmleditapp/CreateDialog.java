/*
 * Lets the user pick the template for a new document in a modal dialog. A list shows the history
 * entries, and a text field holds the candidate, which a click on an entry, the Browse button or
 * typing can set. getTemplateName fills both from the caller's Vector, shows the dialog and
 * returns once ok() or cancel hides it. ok() turns the field text into a URL, falling back to
 * treating it as a file name, and stores the URL's external form in result. The Vector is kept in
 * templateNames, so Remove edits the caller's own history.
 */
package com.obdelio.xmleditapp;

import com.obdelio.swingutil.FileChooserUtil;
import com.obdelio.xmledit.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Chooses the template of a new document: an entry of the template history, or a URL or a file
 * name typed in or browsed for. Entries can be removed from the history.
 */
public class CreateDialog extends JDialog implements ActionListener {
    private Frame frame;
    private JList list = new JList();
    private JTextField field = new JTextField(40);
    /**
     * The caller's Vector, kept so that Remove deletes from it directly; every getTemplateName
     * call sets it anew.
     */
    private Vector templateNames;
    /**
     * Set only by ok(); stays null when the dialog closes by Cancel, Escape or the window frame.
     */
    private String result;

    public CreateDialog(Frame frame) {
        super(frame, App.msg("createDialog.title"), true);
        this.frame = frame;

        JPanel workArea = (JPanel)getContentPane();
        workArea.setLayout(new BorderLayout(5, 5));
        workArea.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Escape sends the same "cancel" command as the Cancel button, from whichever child has
        // the focus.
        workArea.registerKeyboardAction
            (this, "cancel",
             KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
             JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(8);
        // A click copies the entry to the field, a double click also accepts it.
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Object selected = list.getSelectedValue();
                if (selected != null) {
                    // The text must be in the field before ok() runs on a double click, because
                    // ok() reads the field, not the list.
                    field.setText((String)selected);
                    if (e.getClickCount() == 2) {
                        ok();
                    }
                }
            }
        });
        workArea.add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel bottom = new JPanel(new BorderLayout(5, 5));
        bottom.add(field, BorderLayout.NORTH);
        field.setActionCommand("ok");
        field.addActionListener(this);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        String[] names = { "browse", "remove", "ok", "cancel" };
        for (int i = 0; i < names.length; ++i) {
            JButton button = new JButton(App.msg("createDialog." + names[i]));
            button.setActionCommand(names[i]);
            button.addActionListener(this);
            buttons.add(button);
        }
        bottom.add(buttons, BorderLayout.SOUTH);
        workArea.add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Blocks until the modal dialog closes. Returns the URL of the chosen template, or null on
     * cancel. Entries removed by the user are removed from templateNames, even on cancel.
     */
    public String getTemplateName(Vector templateNames) {
        this.templateNames = templateNames;
        list.setListData(templateNames);
        // Proposes the first history entry; an empty history leaves the field empty.
        field.setText(templateNames.isEmpty() ? "" : (String)templateNames.elementAt(0));
        // Cleared before showing, so a cancel never returns a result left over from an earlier use
        // of the dialog.
        result = null;

        pack();
        setLocationRelativeTo(frame);
        field.requestFocus();
        // Modal: this call returns only after ok() or cancel hides the dialog.
        setVisible(true);
        return result;
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        if (command.equals("ok")) {
            ok();
        } else if (command.equals("cancel")) {
            setVisible(false);
        } else if (command.equals("browse")) {
            String fileName = FileChooserUtil.getOpenFile(frame, null, null, false);
            URL url;
            // The field changes only when a file name came back and FileUtil.fileToURL converted
            // it; otherwise its text is kept.
            if (fileName != null && (url = FileUtil.fileToURL(fileName)) != null) {
                field.setText(url.toExternalForm());
            }
        } else if (command.equals("remove")) {
            int index = list.getSelectedIndex();
            if (index >= 0) {
                templateNames.removeElementAt(index);
                // Setting the data again makes the list show the shorter Vector; with no
                // selection, Remove does nothing.
                list.setListData(templateNames);
            }
        }
    }

    /**
     * A text that is not a URL is taken as a file name.
     */
    private void ok() {
        String text = field.getText().trim();
        URL url;
        try {
            // A text with a protocol, such as a file: or http: URL, is used as is; text like
            // templates/memo.xml throws here and goes to the file-name branch.
            url = new URL(text);
        } catch (MalformedURLException notAURL) {
            url = (text.length() == 0) ? null : FileUtil.fileToURL(text);
        }

        // Empty text, or a name FileUtil.fileToURL returns null for, beeps and keeps the dialog
        // open for another try.
        if (url == null) {
            getToolkit().beep();
            return;
        }

        result = url.toExternalForm();
        setVisible(false);
    }
}
