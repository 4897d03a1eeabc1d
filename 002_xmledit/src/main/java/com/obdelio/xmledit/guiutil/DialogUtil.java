package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Helpers for dialog boxes. A label may mark its mnemonic with an ampersand placed before the
 * letter, e.g. "&amp;Replace all"; "&amp;&amp;" stands for an ampersand.
 */
public final class DialogUtil
{
    /**
     * Returns the label without its mnemonic mark: "&amp;Replace all" gives "Replace all".
     */
    public static String buttonLabel(String label)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < label.length(); ++i) {
            char c = label.charAt(i);
            if (c == '&' && i + 1 < label.length()) {
                c = label.charAt(++i);
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Returns the index in buttonLabel(label) of the mnemonic letter, or -1.
     */
    private static int mnemonicIndex(String label)
    {
        int removed = 0;
        for (int i = 0; i + 1 < label.length(); ++i) {
            if (label.charAt(i) == '&') {
                if (label.charAt(i + 1) != '&') {
                    return i - removed;
                }
                ++i;
                ++removed;
            }
        }
        return -1;
    }

    public static void setMnemonic(AbstractButton button, String label)
    {
        int index = mnemonicIndex(label);
        if (index >= 0) {
            String text = buttonLabel(label);
            button.setMnemonic(KeyEvent.getExtendedKeyCodeForChar(text.charAt(index)));
            button.setDisplayedMnemonicIndex(index);
        }
    }

    public static void setDisplayedMnemonic(JLabel label, String text)
    {
        int index = mnemonicIndex(text);
        if (index >= 0) {
            label.setDisplayedMnemonic(buttonLabel(text).charAt(index));
            label.setDisplayedMnemonicIndex(index);
        }
    }

    /**
     * Makes a button showing only an icon compact.
     */
    public static void setIconic(AbstractButton button)
    {
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setFocusPainted(false);
    }

    /**
     * Signals a field holding a value that cannot be accepted: beeps, selects its text and gives
     * it the focus.
     */
    public static void badField(JComponent field)
    {
        field.getToolkit().beep();
        if (field instanceof JTextComponent) {
            ((JTextComponent) field).selectAll();
        }
        field.requestFocus();
    }

    public static void setOKText(JButton button)
    {
        setText(button, "ok");
    }

    public static void setCancelText(JButton button)
    {
        setText(button, "cancel");
    }

    public static void setCloseText(JButton button)
    {
        setText(button, "close");
    }

    public static void setHelpText(JButton button)
    {
        setText(button, "help");
    }

    private static void setText(JButton button, String key)
    {
        String label = Msg.msg(key);
        button.setText(buttonLabel(label));
        setMnemonic(button, label);
    }

    /**
     * Makes the help button show that no help is available for the topic helpId (the editor has
     * no help system).
     */
    public static void setHelpButton(final JButton button, final String helpId)
    {
        button.addActionListener(e ->
            JOptionPane.showMessageDialog(AWTUtil.getDialogAnchor(button),
                                          Msg.msg("noHelp", helpId)));
    }

    /**
     * Shows the menu below the component.
     */
    public static void showMenu(JPopupMenu menu, Component component)
    {
        menu.show(component, 0, component.getHeight());
    }
}
