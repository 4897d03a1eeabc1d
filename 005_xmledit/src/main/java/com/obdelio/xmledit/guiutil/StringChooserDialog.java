/*
 * Modal dialog that asks the user for one string, listing the given choices and completing typed
 * text in a field through AutoCompletion. A caller builds the dialog, optionally sets click and
 * space-key behavior, then calls chooseItem. chooseItem loads the sorted choices, shows the dialog
 * and blocks until ok or cancel hides it. It returns the field text that ok accepted, or null
 * after cancel, Escape or closing the window. The OK button, Enter in the field and a click or
 * double-click in the list all go through ok, which keeps the dialog open while the entry is
 * rejected.
 */
package com.obdelio.xmledit.guiutil;

import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.guiutil.AutoCompletion.ChoicesBase;
import com.obdelio.xmledit.guiutil.AutoCompletion.MinimalChoices;
import com.obdelio.xmledit.guiutil.AutoCompletion.SimpleChoices;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class StringChooserDialog extends JDialog implements 
    ActionListener, MouseListener
{
    public StringChooserDialog(Dialog owner, String title, 
        int visibleRows, int columns)
    {
        // Modal, so setVisible(true) in chooseItem blocks until ok or cancel hides the dialog.
        super(owner, title, true);
        initialize(owner, visibleRows, columns);
    }

    public StringChooserDialog(Component owner, String title, 
        int visibleRows, int columns)
    {
        // AWTUtil.getFrame(owner) supplies the frame parent when the owner is an arbitrary
        // component.
        super(AWTUtil.getFrame(owner), title, true);
        initialize(owner, visibleRows, columns);
    }
    
    /**
     * When true, one click on a list row accepts it; otherwise a double-click is needed, as
     * decided in mouseClicked.
     */
    public void setSingleClick(boolean v) { singleClick = v; }

    public boolean isSingleClick() { return singleClick; }

    /**
     * Ctrl+Space is always an append keystroke, and a plain space is added only when v is true.
     * This uses autoCompletion, so it can only run after initialize has created it.
     */
    public void setPressSpaceToAppend(boolean v)
    {
        pressSpaceToAppend = v;

        AWTKeyStroke[] strokes;
        if(pressSpaceToAppend) {
            strokes = new AWTKeyStroke[] {
                AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,
                    KeyEvent.CTRL_MASK),

                AWTKeyStroke.getAWTKeyStroke(' ')
            };
        } else {
            strokes = new AWTKeyStroke[] {
                AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,
                    KeyEvent.CTRL_MASK)
            };
        }

        autoCompletion.setAppendKeyStrokes(strokes);
    }

    public boolean getPressSpaceToAppend() { return pressSpaceToAppend; }

    ///////////////////////////////////////////////////////////////////////
    // private
    
    private void initialize(Component owner, int visibleRows, int columns)
    {
        // Kept so chooseItem can place the dialog relative to the owner each time it is shown.
        dialogAnchor = AWTUtil.getDialogAnchor(owner);

        // Closing the window counts as cancel, which leaves result null.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev)
            {
                cancel();
            }
        });

        JPanel panel = (JPanel)getContentPane();
        panel.setLayout(new GridBagLayout());

        // Escape anywhere in the dialog calls actionPerformed with the command cancel.
        panel.registerKeyboardAction(this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints con = new GridBagConstraints();
        JButton b;

        // The class is loaded once by name and cached in the static ownClass, then passed with the
        // image names to ImageResource.get.
        Class cls = (ownClass != null) ? ownClass :
            (ownClass = loadClass("com.obdelio.xmledit.guiutil." +
                "StringChooserDialog"));  

        b = new JButton(new ImageIcon(ImageResource.get(cls, "cancel.gif")));
        b.setToolTipText(DialogUtil.buttonLabel(Msg.msg("cancel")));
        DialogUtil.setIconic(b);
        b.setActionCommand("cancel");
        b.addActionListener(this);

        // Row 0 holds cancel, ok and the text field. The same constraints object is reused and
        // changed for each cell, so insets set for an earlier cell carry into later ones.
        con.gridx = 0;
        con.gridy = 0;
        con.insets.top = 5;
        con.insets.left = 5;
        panel.add(b, con);

        b = new JButton(new ImageIcon(ImageResource.get(cls, "ok.gif")));
        b.setToolTipText(DialogUtil.buttonLabel(Msg.msg("ok")));
        DialogUtil.setIconic(b);
        b.setActionCommand("ok");
        b.addActionListener(this);

        con.gridx++;
        con.insets.left = 2;
        panel.add(b, con);
        okButton = b;

        JTextField tf = new JTextField(columns);
        // Enter in the field runs ok, the same as the OK button.
        tf.setActionCommand("ok");
        tf.addActionListener(this);

        con.gridx++;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.weightx = 1.0;
        con.insets.right = 5;
        panel.add(tf, con);
        field = tf;

        JList l = new JList();
        l.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        l.setVisibleRowCount(visibleRows);

        l.addMouseListener(this);

        JScrollPane sp = new JScrollPane(l);

        // Row 1 is the list's scroll pane, which spans all three columns and takes the extra
        // height; insets.right is still 5 from the field.
        con.gridx = 0;
        con.gridy++;
        con.gridwidth = 3;
        con.fill = GridBagConstraints.BOTH;
        con.weighty = 1.0;
        con.insets.top = 2;
        con.insets.left = 5;
        con.insets.bottom = 5;
        panel.add(sp, con);
        AWTUtil.setFocusable(sp, false);

        list = l;

        // Ties the field to the list. setPressSpaceToAppend must come after this line because it
        // uses autoCompletion.
        autoCompletion = new AutoCompletion(tf);
        autoCompletion.setList(l);

        setPressSpaceToAppend(false);

        pack();
        setResizable(true);
    }

    // ActionListener //////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent ev)
    {
        String cmd = ev.getActionCommand();
        if("ok".equals(cmd)) {
            ok();
        } else if("cancel".equals(cmd)) {
            cancel();
        }
    }
    
    // MouseListener ///////////////////////////////////////////////////////

    public void mousePressed(MouseEvent ev)
    {
    }

    public void mouseReleased(MouseEvent ev)
    {
    }

    public void mouseEntered(MouseEvent ev) 
    {
    }

    public void mouseExited(MouseEvent ev) 
    {
    }

    public void mouseClicked(MouseEvent ev)
    {
        // A single click copies the clicked row into the entry. locationToIndex gives -1 when
        // there is no row, and that case is skipped.
        int clicks = ev.getClickCount();
        if(clicks == 1) {
            int index = list.locationToIndex(ev.getPoint());
            if(index >= 0) {
                ListModel m = list.getModel();
                String value = (String)m.getElementAt(index);
                autoCompletion.setEntry(value);
            }
        }

        // With singleClick, the same first click also accepts. Otherwise the second click of a
        // double-click accepts, after the first click has already filled the entry.
        if(clicks == (singleClick ? 1 : 2)) {
            ok();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////

    public void ok()
    {
        // The full choice set is read back from autoCompletion to check the entry against it.
        ChoicesBase choices = (ChoicesBase)autoCompletion.getChoices();
        String[] choices_array = (String[])choices.getAll();

        String value = field.getText().trim();
        // Empty text is always rejected, and text outside the choices is rejected unless allowAny
        // is set. A rejection selects the field text and keeps the dialog open, so chooseItem
        // keeps blocking.
        if((value.length() == 0) ||
            ((!allowAny) && (!StringUtil.contains(choices_array, value)))) {

            field.selectAll();
            field.requestFocus();
            return;
        }

        // This value is what chooseItem returns once setVisible(true) comes back.
        result = value;
        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    public String chooseItem(String[] choices, boolean allowAny, String value)
    {
        // Stored for ok, which runs while this call is blocked.
        this.allowAny = allowAny;

        // Sorting a clone leaves the caller's array order untouched; arrays of 0 or 1 elements
        // need no sort.
        if(choices.length > 1) {
            String[] clone = choices.clone();
            Arrays.sort(clone);
            choices = clone;
        }

        ChoicesBase stuff;
        // The global AutoCompletion preference picks which choices implementation backs the
        // completion.
        if(AutoCompletion.getPreferMinimalChoices()) {
            stuff = new MinimalChoices(choices);
        } else {
            stuff = new SimpleChoices(choices);
        }
        autoCompletion.setChoices(stuff);

        // A null initial value becomes an empty entry.
        if(value == null) {
            value = "";
        }
        autoCompletion.setEntry(value);
        // Selecting the initial text lets typing replace it, and suggest then shows matching
        // choices before the dialog appears.
        field.selectAll(); 

        autoCompletion.suggest();
        
        // Enter also triggers the OK button, as the root pane's default button.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(dialogAnchor);
        field.requestFocus();

        // Cleared first so a value from an earlier call is never returned; setVisible(true) then
        // blocks until ok or cancel.
        result = null;
        this.setVisible(true);
        return result;
    }

    ///////////////////////////////////////////////////////////////////////
    // private

    private Component dialogAnchor;

    private JButton okButton;

    private JTextField field;

    private JList list;

    private AutoCompletion autoCompletion;

    private boolean singleClick;

    private boolean pressSpaceToAppend;

    private boolean allowAny;

    private String result;

    static Class ownClass;

    static Class loadClass(String name)
    {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException ex) {
            // A missing class becomes an unchecked NoClassDefFoundError, so callers need no
            // checked handling.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
