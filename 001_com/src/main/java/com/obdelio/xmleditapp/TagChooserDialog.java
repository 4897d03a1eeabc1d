/*
 * Asks for an element name in a modal dialog that pairs a text field with a sorted list of
 * candidate names. selectTag builds the candidates, either the allowed names alone or, with no
 * document type, those plus the remembered tagHistory, then blocks until accept() or cancel hides
 * the dialog. While the user types, the DocumentListener methods select the first candidate that
 * starts with the text. OK, Enter and a double click all pass through accept(), which checks the
 * name with isAllowed. tagHistory outlives each call, so names accepted in free entry are offered
 * again next time.
 */
package com.obdelio.xmleditapp;

import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import fr.bravitec.util.QuickSort;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Chooses the element name of an insert, replace or convert command. With a document type only
 * the allowed names can be chosen. Without one, any XML name can be typed, and the names already
 * used are offered.
 */
public class TagChooserDialog extends JDialog
    implements ActionListener, DocumentListener {
    private Frame frame;
    private JList list = new JList();
    private JTextField field = new JTextField(20);
    private String[] names;
    /**
     * True when there is no document type: any valid XML name is then accepted, not just the
     * listed ones.
     */
    private boolean freeEntry;
    private String[] tagHistory = StringUtil.EMPTY_LIST;
    private String result;

    public TagChooserDialog(Frame frame) {
        super(frame, "", true);
        this.frame = frame;

        JPanel workArea = (JPanel)getContentPane();
        workArea.setLayout(new BorderLayout(5, 5));
        workArea.setBorder(new EmptyBorder(5, 5, 5, 5));
        workArea.registerKeyboardAction
            (this, "cancel",
             KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
             JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Typing selects the first name starting with the typed text; Enter accepts it.
        field.getDocument().addDocumentListener(this);
        field.setActionCommand("ok");
        field.addActionListener(this);
        workArea.add(field, BorderLayout.NORTH);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(12);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Object selected = list.getSelectedValue();
                if (selected != null && e.getClickCount() == 2) {
                    accept((String)selected);
                }
            }
        });
        workArea.add(new JScrollPane(list), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        String[] commands = { "ok", "cancel" };
        for (int i = 0; i < commands.length; ++i) {
            JButton button = new JButton(App.msg("tagChooser." + commands[i]));
            button.setActionCommand(commands[i]);
            button.addActionListener(this);
            buttons.add(button);
        }
        workArea.add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Sets the names offered when there is no document type; null forgets them.
     */
    public void setTagHistory(String[] namesOrNull) {
        // Null becomes the empty list, so the loops over tagHistory need no null check.
        tagHistory = (namesOrNull == null) ? StringUtil.EMPTY_LIST : namesOrNull;
    }

    /**
     * Blocks until the modal dialog closes. Returns the chosen name, or null on cancel.
     * allowedNames may be null when hasDocType is false.
     */
    public String selectTag(String title, String[] allowedNames,
                            boolean hasDocType) {
        freeEntry = !hasDocType;
        names = (allowedNames == null) ? StringUtil.EMPTY_LIST : allowedNames;
        if (freeEntry) {
            for (int i = 0; i < tagHistory.length; ++i) {
                // Skipping names already present keeps the list free of duplicates.
                if (!StringUtil.contains(names, tagHistory[i])) {
                    names = StringUtil.append(names, tagHistory[i]);
                }
            }
        }
        // Copy before sorting, so the caller's allowedNames array is never reordered.
        names = names.clone();
        // Sorted order makes the first prefix match in insertUpdate the alphabetically first one.
        QuickSort.sort(names);

        setTitle(title);
        list.setListData(names);
        field.setText("");
        // With the field empty, every name matches the empty prefix, so this selects the first
        // name, if there is one.
        insertUpdate(null);
        result = null;

        pack();
        setLocationRelativeTo(frame);
        field.requestFocus();
        setVisible(true);
        return result;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("ok")) {
            String name = field.getText().trim();
            Object selected = list.getSelectedValue();
            // An incomplete name stands for the selected name it begins.
            if (!isAllowed(name) && selected != null &&
                ((String)selected).startsWith(name)) {
                name = (String)selected;
            }
            accept(name);
        } else {
            // Any other command, from the Cancel button or Escape, closes the dialog with result
            // still null.
            setVisible(false);
        }
    }

    private boolean isAllowed(String name) {
        // In free entry, names also holds the history; XMLUtil.isName then admits names never used
        // before.
        return StringUtil.contains(names, name) ||
            (freeEntry && XMLUtil.isName(name));
    }

    private void accept(String name) {
        if (!isAllowed(name)) {
            getToolkit().beep();
            return;
        }

        // Names chosen under a document type are not added to the history, and a name already
        // there isn't added twice.
        if (freeEntry && !StringUtil.contains(tagHistory, name)) {
            tagHistory = StringUtil.append(tagHistory, name);
        }
        result = name;
        setVisible(false);
    }

    // DocumentListener implementation: follows the typed text in the list.

    public void insertUpdate(DocumentEvent e) {
        String typed = field.getText().trim();
        // Cleared first, so text that starts no name leaves nothing selected, and OK then needs an
        // exact allowed name.
        list.clearSelection();
        for (int i = 0; i < names.length; ++i) {
            if (names[i].startsWith(typed)) {
                list.setSelectedIndex(i);
                list.ensureIndexIsVisible(i);
                break;
            }
        }
    }

    public void removeUpdate(DocumentEvent e) {
        // Deleting text runs the same prefix search again.
        insertUpdate(e);
    }

    /**
     * Attribute changes don't alter the text, so there is nothing to follow.
     */
    public void changedUpdate(DocumentEvent e) {
    }
}
