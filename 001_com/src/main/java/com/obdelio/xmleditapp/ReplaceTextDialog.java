/*
 * Shows a modal prompt with a question label and four buttons, so a user can confirm each
 * replacement one match at a time. The first three buttons send their action commands
 * (replaceText, skipText, replaceAllText) to the listener given to the constructor, so the caller
 * decides what each one does. Only the last button, Escape and closing the window hide the dialog
 * from this class. showDialog blocks until the dialog is hidden, and every label comes from a
 * resource bundle or, failing that, from its id.
 */
package com.obdelio.xmleditapp;

import com.obdelio.xmledit.util.StringUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * This class implements the Replace with confirmation feature.
 */
public class ReplaceTextDialog extends JDialog implements ActionListener {
    private Frame frame;

    /**
     * Order matters: the constructor wires only the last entry to this dialog's own listener, and
     * each name serves both as a resource id and as the button's action command.
     */
    private static final String[] buttonNames = {
        "replaceText",
        "skipText",
        "replaceAllText",
        "cancel",
    };

    // Resources
    // ---------------------------------------------------------------------

    private static ResourceBundle resourceBundle = null;
    static {
        try {
            resourceBundle = 
                ResourceBundle.getBundle("com.obdelio.xmleditapp.ReplaceTextDialogRes");
        } catch (MissingResourceException ex) {
            // Messages fall back to their ids.
        }
    }

    /**
     * Returns the id itself when the bundle failed to load (the null bundle throws inside the try)
     * or when the bundle has no such key.
     */
    private static String msg(String id) {
        String msg = null;
        try {
            msg = resourceBundle.getString(id);
        } catch (Exception ex) {
            return id;
        }

        return msg;
    }

    // Constructor
    // ---------------------------------------------------------------------

    public ReplaceTextDialog(Frame frame, 
                             ActionListener actionListener) {
        super(frame, msg("title"), true);
        this.frame = frame;

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        JPanel workArea = (JPanel)getContentPane();
        workArea.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
                           
        // Escape fires the "cancel" command on this dialog, which actionPerformed turns into
        // cancel().
        workArea.registerKeyboardAction
            (this, "cancel", 
             KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
             JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        JLabel label = new JLabel(msg("question"));
        workArea.add(label);

        for (int i = 0; i < buttonNames.length; ++i) {
            String name = buttonNames[i];
            String text = msg(name);

            // An underscore marks the mnemonic: for example a label "_Skip" gives mnemonic 'S' and
            // button text "Skip"; a label without an underscore gets no mnemonic.
            int mnemoPos = text.indexOf('_');
            char mnemo;
            if (mnemoPos < 0) {
                mnemo = '\0';
            } else {
                mnemo = text.charAt(mnemoPos+1);
                text = StringUtil.replaceAll(text, "_", "");
            }

            JButton button = new JButton(text);
            workArea.add(button);

            if (mnemoPos >= 0) {
                button.setMnemonic(mnemo);
            }

            button.setActionCommand(name);
            // Only the last button, cancel, is handled here; the other three reach the caller's
            // listener directly.
            if (i == buttonNames.length - 1) {
                button.addActionListener(this);
            } else {
                button.addActionListener(actionListener);
            }
        }

        pack();
        setResizable(true);
    }

    // Public methods
    // ---------------------------------------------------------------------

    public void showDialog() {
        // Index 1 is the first button, because the label was added at index 0 in the constructor.
        Component replaceButton = getContentPane().getComponent(1);
        replaceButton.requestFocus();

        // Places the dialog at the frame's top-left corner rather than centring it.
        setLocation(frame.getLocation());
        show(); // Blocks until hide() is called.
    }

    // Action listener interface
    // ---------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("cancel")) {
            cancel();
        }
    }

    // Private methods
    // ---------------------------------------------------------------------

    final void cancel() {
	// Hiding the modal dialog releases the blocking show() call in showDialog.
	setVisible(false);
    }
}
