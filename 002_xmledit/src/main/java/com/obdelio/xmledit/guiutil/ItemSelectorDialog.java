/*
 * A modal dialog that lets the user pick one item from a list, typing with auto-completion or
 * clicking. selectItem sorts a copy of the items by their string form and gives them to an
 * AutoCompletion that links the text field and the list. It then shows the dialog, which blocks
 * until ok or cancel hides it, and returns the field result. ok accepts the first item whose text
 * starts with the typed entry. When any entry is allowed, ok accepts whatever checkedValue returns
 * instead. Cancelling, pressing Escape or closing the window yields null.
 */
package com.obdelio.xmledit.guiutil;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Component used to display a sorted/direct-select list of strings and
 * ask the user to choose one of them.
 * <br>
 * An initial selection can be specified.
 * <br>
 * The selected string can be the result of editing the initial selection.
 * <br>
 * Matching is performed on a case-sensitive basis.
 */
public class ItemSelectorDialog extends JDialog
    implements ActionListener, MouseListener {

    /**
     * Component that the dialog is centred on each time selectItem shows it.
     */
    protected Component dialogAnchor;
    protected JButton okButton;
    protected JTextField field;
    protected JList list;
    protected AutoCompletion autoCompletion;
    protected boolean singleClick;
    protected boolean pressSpaceToAppend;
    protected boolean allowAny;
    /**
     * Set by ok and cleared by cancel; selectItem returns this value.
     */
    protected Object result;

    /**
     * One shared comparator that orders items by their toString text.
     */
    protected static final CompareItemsByString compareItemsByString = 
                                        new CompareItemsByString();

    public ItemSelectorDialog(Dialog parent, String title,
                              int visibleRows, int columns) {
        super(parent, title, true); // modal

        initialize(parent, visibleRows, columns);
    }

    public ItemSelectorDialog(Component parent, String title,
                              int visibleRows, int columns) {
        // The owner frame is the one found by AWTUtil for parent, and the dialog is modal.
        super(AWTUtil.getFrame(parent), title, true); // modal

        initialize(parent, visibleRows, columns);
    }

    /**
     * Should the selection be made with a single or a double click?<br>
     * By default, false.
     */
    public void setSingleClick(boolean value) {
        singleClick = value;
    }

    public boolean isSingleClick() {
        return singleClick;
    }

    /**
     * Should pressing SPACE or CONTROL-SPACE "accept" the currently
     * selected choice?<br>
     * By default, false.
     */
    public void setPressSpaceToAppend(boolean value) {
        // Control-Space always appends the selected choice. A plain space is added as a second
        // append key only when value is true.
        pressSpaceToAppend = value;
        AWTKeyStroke keyStrokes[];

        if (value) {
            keyStrokes = new AWTKeyStroke[] {
                AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
                AWTKeyStroke.getAWTKeyStroke(' ')
            };
        } else {
            keyStrokes = new AWTKeyStroke[] {
                AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK)
            };
        }
        // Requires autoCompletion to exist already, which is why initialize calls this only after
        // creating it.
        autoCompletion.setAppendKeyStrokes(keyStrokes);
    }

    public boolean getPressSpaceToAppend() {
        return pressSpaceToAppend;
    }

    protected void initialize(Component parent, int visibleRows, int columns) {
        dialogAnchor = AWTUtil.getDialogAnchor(parent);

        // Closing the window goes through cancel, so selectItem returns null.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event) {
                    cancel();
                }
            });

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new GridBagLayout());
        // Escape anywhere in the dialog sends the "cancel" command to actionPerformed.
        contentPane.registerKeyboardAction(this, 
                                           "cancel", 
                                           KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
                                                                  0),
                                           JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints con = new GridBagConstraints();

        JButton b = null;
        StringBuffer sb = null;

        // Row 0 holds the cancel button, the OK button and then the text field, which stretches
        // horizontally.
        b = new JButton(new ImageIcon(ImageResource.get(ItemSelectorDialog.class,
                                                        "cancel.gif")));
        sb = new StringBuffer(DialogUtil.buttonLabel(Msg.msg("cancel")));
        sb.append(" [");
        sb.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
        sb.append(']');
        b.setToolTipText(sb.toString());
        DialogUtil.setIconic(b);

		b.setActionCommand("cancel");
        b.addActionListener(this);

        con.gridx = 0;
        con.gridy = 0;
        con.insets.top = 5;
        con.insets.left = 5;
        contentPane.add(b, con);

        okButton = new JButton(new ImageIcon(ImageResource.get(ItemSelectorDialog.class,
                                                               "ok.gif")));
        sb = new StringBuffer(DialogUtil.buttonLabel(Msg.msg("ok")));
        sb.append(" [");
        sb.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
        sb.append(']');
        okButton.setToolTipText(sb.toString());
        DialogUtil.setIconic(okButton);

		okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        ++con.gridx;
        con.insets.left = 2;
        contentPane.add(okButton, con);

        field = new JTextField(columns);
        // Pressing Enter in the field triggers ok, the same as the OK button.
        field.setActionCommand("ok");
        field.addActionListener(this);

        ++con.gridx;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.weightx = 1.0;
        con.insets.right = 5;
        contentPane.add(field, con);

        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(visibleRows);
        list.addMouseListener(this);

        JScrollPane scrollPane = new JScrollPane(list);

        con.gridx = 0;
        ++con.gridy;
        // The list spans all three columns of row 1 and takes the spare vertical space.
        con.gridwidth = 3;
        con.fill = GridBagConstraints.BOTH;
        con.weighty = 1.0;
        con.insets.top = 2;
        con.insets.left = 5;
        con.insets.bottom = 5;
        contentPane.add(scrollPane, con);

        AWTUtil.setFocusable(scrollPane, false);

        // AutoCompletion connects the field and the list. ok and selectItem rely on the choices
        // that selectItem installs in it.
        autoCompletion = new AutoCompletion(field);
        autoCompletion.setList(list);

        setPressSpaceToAppend(false);

        pack();
        setResizable(true);
    }

    public void actionPerformed(ActionEvent event) {
        String action = event.getActionCommand();

        if ("ok".equals(action)) {
            ok();
        } else if ("cancel".equals(action)) {
            cancel();
        }
    }

    public void mouseClicked(MouseEvent event) {
        int count = event.getClickCount();

        // Any single click copies the clicked item into the field. In a double click, the first
        // click fills the field and the second click accepts it.
        if (count == 1) {
            int index = list.locationToIndex(event.getPoint());

            if (index >= 0) {
                Object item = list.getModel().getElementAt(index);
                autoCompletion.setEntry(item.toString());
            }
        }

        // With singleClick false, only a click count of 2 calls ok. With it true, one click
        // selects and accepts at once.
        if (count == (singleClick ? 1 : 2)) {
            ok();
        }
    }

    public void mousePressed(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void ok() {
        // The cast relies on selectItem having installed a MinimalChoices or SimpleChoices
        // instance.
        AutoCompletion.ChoicesBase choices =
            (AutoCompletion.ChoicesBase) autoCompletion.getChoices();
        Object[] model = choices.getAll();
        String newEntry = field.getText().trim();

        // An empty or blank entry keeps the dialog open, with the field selected and focused
        // again.
        if (newEntry.length() == 0) {
            field.selectAll();
            field.requestFocus();
            return;
        }

        // Items are sorted, so the first prefix match wins. With {"apple","apricot"} and the entry
        // "ap", the result is "apple". Matching is case-sensitive.
        if (!allowAny) {
            for (int i = 0; i < model.length; ++i) {
                if (model[i].toString().startsWith(newEntry)) {
                    result = model[i];
                    break;
                }
            }
        } else {
            // Subclasses can validate or convert the typed text. A null return keeps the dialog
            // open.
            result = checkedValue(model, newEntry);
        }

        if (result == null) {
            field.selectAll();
            field.requestFocus();
            return;
        }

        // Hiding the modal dialog returns control to the setVisible(true) call in selectItem.
        setVisible(false);
        dispose();
    }

    /**
     * By default, any typed text is accepted unchanged.
     */
    protected Object checkedValue(Object[] model, String newEntry) {
        return newEntry;
    }

    public void cancel() {
        result = null;
        setVisible(false);
        dispose();
    }

    public Object selectItem(Object[] model, boolean any, Object initial) {
        allowAny = any;

        // Sorting a clone leaves the caller's array in its original order. Arrays of zero or one
        // item need no sorting.
        if (model.length > 1) {
            model = model.clone();
            Arrays.sort(model, compareItemsByString);
        }

        AutoCompletion.ChoicesBase choices;

        // Which kind of choices is used depends on a setting held by AutoCompletion, not on this
        // dialog.
        if (AutoCompletion.getPreferMinimalChoices()) {
            choices = new AutoCompletion.MinimalChoices(model);
        } else {
            choices = new AutoCompletion.SimpleChoices(model);
        }

        autoCompletion.setChoices(choices);
        // A null initial value starts the dialog with an empty field.
        if (initial == null) {
            initial = "";
        }
        autoCompletion.setEntry(initial.toString());

        field.selectAll();
        autoCompletion.suggest();

        // Makes Enter activate the OK button.
        getRootPane().setDefaultButton(okButton);

        pack();
        setLocationRelativeTo(dialogAnchor);

        field.requestFocus();
        // Cleared before showing, so a leftover value from an earlier call is never returned.
        // Because the dialog is modal, setVisible blocks here until ok or cancel hides it.
        result = null;
        setVisible(true); // Wait for user.

        return result;
    }

    protected static final class CompareItemsByString implements Comparator {
        public int compare(Object o1, Object o2) {
            // Uses String.compareTo, so the order is case-sensitive: "B" sorts before "a".
            return o1.toString().compareTo(o2.toString());
        }
    }
}
