/*
 * Collects the text to find, an optional replacement and the search options in a modal dialog, and
 * returns them as an Info record. getInfo loads the widgets from the caller's Info and blocks in
 * show() until ok() or cancel() hides the dialog. It then returns the result field those methods
 * set, which is null after a cancel. ok() validates the input, compiles a regular expression when
 * that option is checked, and passes the record to remember(), which keeps most-recently-used
 * lists that refill both combo boxes. Picking an earlier search from the list restores the options
 * stored with it, through itemStateChanged.
 */
package com.obdelio.xmleditapp;

import fr.bravitec.util.RE;
import fr.bravitec.util.REFactoryImpl;
import fr.bravitec.util.RESyntaxException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * This class implements the Find/Replace feature: a modal dialog used
 * to enter the searched text, the replacement text and the search
 * options.
 */
public class SearchTextDialog extends JDialog implements ActionListener,
                                                         ItemListener {
    private Frame frame;

    // Widgets
    // ---------------------------------------------------------------------

    private JComboBox searched;
    private JCheckBox ignoreCase;
    private JCheckBox wholeWord;
    private JCheckBox regularExpression;
    private JComboBox replacement;
    private ButtonGroup directionGroup;
    private JRadioButton directionUp;
    private JRadioButton directionDown;

    // State
    // ---------------------------------------------------------------------

    private static class SearchInfo {
	public String searched;
	public boolean ignoreCase;
	public boolean wholeWord;
	public boolean regularExpression;

	public SearchInfo() {
	}

	public SearchInfo(String searched, 
                          boolean ignoreCase, 
                          boolean wholeWord, 
                          boolean regularExpression) {
	    this.searched = searched;
	    this.ignoreCase = ignoreCase;
	    this.wholeWord = wholeWord;
	    this.regularExpression = regularExpression;
	}

	/**
	 * Two entries are equal when their search strings match, whatever their options, so remember()
	 * drops an older entry for the same text together with its old options.
	 */
	public boolean equals(Object other) {
	    if (other != null && other instanceof SearchInfo) {
		return searched.equals(((SearchInfo)other).searched);
	    } else {
		return false;
	    }
	}
    }

    // (Search) info structure with public fields.
    public static class Info extends SearchInfo {
	/**
	 * Null means find only: getInfo disables the replacement box, and ok() then leaves this null;
	 * otherwise ok() sets at least an empty string.
	 */
	public String replacement;
	/**
	 * True when the Up radio button was chosen.
	 */
	public boolean backward;

        // Non-null if regularExpression=true. 
        public RE searchedRE;
    }

    /**
     * Most recently used first; entry k holds the options for item k of the searched combo box,
     * which remember() rebuilds in the same order, and itemStateChanged relies on that match.
     */
    private Vector searchedList = new Vector();
    /**
     * Plain replacement strings, most recently used first, mirrored in the replacement combo box.
     */
    private Vector replacementList = new Vector();

    /**
     * Set by ok() and cleared by cancel(); getInfo reads it once show() returns.
     */
    private Info result;

    // Resources
    // ---------------------------------------------------------------------

    private static ResourceBundle resourceBundle = null;
    static {
        try {
            resourceBundle = 
                ResourceBundle.getBundle("com.obdelio.xmleditapp.SearchTextDialogRes");
        } catch (MissingResourceException ex) {
            // Messages fall back to their ids.
        }
    }

    /**
     * Falls back to the id when the bundle is missing (the null bundle throws inside the try) or
     * lacks the key.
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

    /**
     * Same fallback, but a found message is passed through MessageFormat with the argument filling
     * its {0} placeholder; invalidRE gets the rejected pattern this way.
     */
    private static String msg(String id, Object arg) {
        String msg = null;
        try {
            msg = resourceBundle.getString(id);
        } catch (Exception ex) {
            return id;
        }

        return MessageFormat.format(msg, arg);
    }

    // Constructor
    // ---------------------------------------------------------------------

    public SearchTextDialog(Frame frame) {
        super(frame, msg("title"), true);
        this.frame = frame;

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });

        JPanel workArea = (JPanel)getContentPane();
        workArea.setLayout(new GridBagLayout());

        // Escape sends "cancel" to actionPerformed.
        workArea.registerKeyboardAction
            (this, "cancel", 
             KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
             JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;

        gbc.anchor = GridBagConstraints.WEST;

        final Font font = new Font("Dialog", Font.PLAIN, 12);

        // Find group.
        // ------------------------------------------------------------------

        JPanel searchFrame = new JPanel(new GridBagLayout());
        searchFrame.setBorder(new TitledBorder(msg("search")));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        workArea.add(searchFrame, gbc);

        GridBagConstraints gbcGrp = new GridBagConstraints();

        gbcGrp.insets.top = 5;
        gbcGrp.insets.bottom = 5;
        gbcGrp.insets.left = 5;
        gbcGrp.insets.right = 5;

        searched = new JComboBox();
        searched.setFont(font);
        searched.setEditable(true);

        // Pretend that the searched string can be 30 characters long.
        Dimension dim = searched.getPreferredSize();
        FontMetrics metrics = searched.getFontMetrics(searched.getFont());
        dim.width = metrics.stringWidth("mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm");
        searched.setPreferredSize(dim);

        gbcGrp.gridx = 0;
        // Spans three columns of the search panel's grid.
        gbcGrp.gridwidth = 3;
        gbcGrp.gridy = 0;
        gbcGrp.fill = GridBagConstraints.HORIZONTAL;
        gbcGrp.weightx = 1.0;
        searchFrame.add(searched, gbcGrp);
        searched.addItemListener(this);

	// Hitting Enter in either combo box editor validates the dialog.
	ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Deferred so the combo box first finishes handling the same Enter event, which
                // commits the typed text as its selected item, before ok() reads
                // getSelectedItem().
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ok();
                        }
                    });
            }
        };
        searched.getEditor().addActionListener(actionListener);

        JPanel replaceFrame = new JPanel(new GridBagLayout());
        replaceFrame.setBorder(new TitledBorder(msg("replace")));
        gbc.gridx = 0;
        gbc.gridy = 1;
        // From the second row on, the top inset stays 0, so rows are separated only by the
        // previous row's bottom inset.
        gbc.insets.top = 0;
        workArea.add(replaceFrame, gbc);

        replacement = new JComboBox();
        replacement.setFont(font);
        replacement.setEditable(true);
        // The same dim object sized for the search box is reused, so both boxes get the same
        // width.
        replacement.setPreferredSize(dim);

        gbcGrp.gridx = 0;
        gbcGrp.gridwidth = 1;
        gbcGrp.gridy = 0;
        gbcGrp.fill = GridBagConstraints.HORIZONTAL;
        gbcGrp.weightx = 1.0;
        replaceFrame.add(replacement, gbcGrp);

	replacement.getEditor().addActionListener(actionListener);

        // Options group.
        // ------------------------------------------------------------------

        JPanel optionsFrame = new JPanel(new GridBagLayout());

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE; 
        gbc.weightx = 0.0;
        workArea.add(optionsFrame, gbc);

        ignoreCase = new JCheckBox(msg("ignoreCase"));
        ignoreCase.setFont(font);
        gbcGrp.gridx = 0;
        gbcGrp.gridy = 0;
        // Options and direction rows use zero vertical insets inside their panels; gbcGrp keeps
        // these settings for every later widget.
        gbcGrp.insets.top = 0;
        gbcGrp.insets.bottom = 0;
        optionsFrame.add(ignoreCase, gbcGrp);

        wholeWord = new JCheckBox(msg("wholeWord"));
        wholeWord.setFont(font);
        gbcGrp.gridx = 1;
        gbcGrp.gridy = 0;
        optionsFrame.add(wholeWord, gbcGrp);

        regularExpression = new JCheckBox(msg("regularExpression"));
        regularExpression.setFont(font);
        gbcGrp.gridx = 2;
        gbcGrp.gridy = 0;
        optionsFrame.add(regularExpression, gbcGrp);

        // Direction group.
        // ------------------------------------------------------------------

        JPanel directionFrame = new JPanel(new GridBagLayout());
        gbc.gridx = 0;
        gbc.gridy = 3;
        workArea.add(directionFrame, gbc);

        JLabel label = new JLabel(msg("direction"));
        gbcGrp.gridx = 0;
        gbcGrp.gridy = 0;
        directionFrame.add(label, gbcGrp);

        directionUp = new JRadioButton(msg("up"));
        directionUp.setFont(font);
        gbcGrp.gridx = 1;
        gbcGrp.gridy = 0;
        directionFrame.add(directionUp, gbcGrp);

        directionDown = new JRadioButton(msg("down"));
        directionDown.setFont(font);
        gbcGrp.gridx = 2;
        gbcGrp.gridy = 0;
        directionFrame.add(directionDown, gbcGrp);

        // Grouping makes Up and Down mutually exclusive; getInfo always selects exactly one of
        // them.
        directionGroup = new ButtonGroup();
        directionGroup.add(directionUp);
        directionGroup.add(directionDown);

        // OK or Cancel buttons.
        // ------------------------------------------------------------------

        JPanel buttons = new JPanel(new GridLayout(1, 2, 10, 0));
        gbc.gridx = 0;
        gbc.gridy = 4;
        gbc.anchor = GridBagConstraints.CENTER;
        workArea.add(buttons, gbc);

	JButton button = new JButton(msg("ok"));
	button.setActionCommand("ok");
	button.addActionListener(this);
        buttons.add(button);
        // Default button: pressing Enter elsewhere in the dialog also runs ok().
        getRootPane().setDefaultButton(button);

        button = new JButton(msg("cancel"));
        button.setActionCommand("cancel");
        button.addActionListener(this);
        buttons.add(button);

        pack();
        setResizable(true);
    }

    // Public methods
    // ---------------------------------------------------------------------

    public Info getInfo(Info in) {
        // The check boxes are set after this, so the caller's options override any remembered
        // options that selecting a listed string restores through itemStateChanged.
        searched.setSelectedItem
            ((in.searched == null) ? "" : in.searched);
	ignoreCase.setSelected(in.ignoreCase);
	wholeWord.setSelected(in.wholeWord);
	regularExpression.setSelected(in.regularExpression);

        // A null replacement marks a find-only request.
        boolean replace = (in.replacement != null);

        // Make it look more logical.
        comboBoxEditor(replacement).setBackground
            (replace ? comboBoxEditor(searched).getBackground() :
             getBackground());

	// The disabled box is emptied; ok() checks isEnabled() to choose between a null and a string
	// replacement.
	replacement.setSelectedItem
            (replace ? in.replacement : "");
	replacement.setEnabled(replace);

	directionUp.setSelected(in.backward);
	directionDown.setSelected(!in.backward);

	searched.requestFocus();

        setLocationRelativeTo(frame);
	show(); // Blocks until hide() is called.

        // Null after Cancel, Escape or closing the window; otherwise the Info built by ok().
        return result;
    }

    /**
     * Returns the editor's component, whose background getInfo changes to show whether the
     * replacement field is active.
     */
    private final static Component comboBoxEditor(JComboBox comboBox) {
        return comboBox.getEditor().getEditorComponent();
    }

    // Action listener interface
    // ---------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("ok")) {
            ok();
        } else if (command.equals("cancel")) {
            cancel();
        }
    }

    // Item listener interface 
    // ---------------------------------------------------------------------

    public void itemStateChanged(ItemEvent e) {
	// Each change of selection also fires a DESELECTED event for the previous item, which would
	// otherwise run this twice.
	if (e.getStateChange() != ItemEvent.SELECTED) {
	    // Ignore deselection events.
	    return;
	}

        int i = searched.getSelectedIndex(); 
        // Text typed into the editor that is not a list item gives index -1, so the options stay
        // as they are.
        if (i < 0 || i >= searchedList.size()) {
            return;
        }

        // Use the remembered options for that search string.
        SearchInfo info = (SearchInfo)searchedList.elementAt(i);

	ignoreCase.setSelected(info.ignoreCase);
	wholeWord.setSelected(info.wholeWord);
	regularExpression.setSelected(info.regularExpression);
    }

    // Private methods
    // ---------------------------------------------------------------------

    private void ok() {
        Info info = new Info();

        info.searched = (String)searched.getSelectedItem();
        // An empty or missing search string only beeps and keeps the dialog open.
        if (info.searched == null || info.searched.length() == 0) {
            getToolkit().beep();
            searched.requestFocus();
            return;
        }

	info.ignoreCase = ignoreCase.isSelected();
	info.wholeWord = wholeWord.isSelected();
	info.regularExpression = regularExpression.isSelected();

        if (info.regularExpression) {
            // RE option flags: 2 = extended syntax, 1 = ignore case.
            int options = 2;
            // For example, with ignore case checked the options become 2 | 1 = 3; whole word does
            // not change them.
            if (info.ignoreCase) {
                options |= 1;
            }

            // On a syntax error the user sees the message and the dialog stays open, so nothing is
            // remembered or returned.
            try {
                info.searchedRE = 
                    new REFactoryImpl().createRE(info.searched, options);
            } catch (RESyntaxException ex) {
                getToolkit().beep();

                JOptionPane.showMessageDialog
                    (frame, msg("invalidRE", info.searched),
                     msg("error"), JOptionPane.ERROR_MESSAGE);

                searched.requestFocus();
                return;
            }
        }

	if (replacement.isEnabled()) {
	    info.replacement = (String)replacement.getSelectedItem();
            // An enabled box with nothing selected still yields an empty string, so callers can
            // tell a replace request from a find by null alone.
            if (info.replacement == null) {
                info.replacement = "";
            }
	} else {
	    info.replacement = null;
	}

	// Down, the only other choice, means forward.
	info.backward = directionUp.isSelected();

	// Reached only after every check has passed, so rejected input never enters the history.
	remember(info);

        result = info;
	setVisible(false);
    }

    private void remember(Info info) {
        // Only the search text and its options are stored; the compiled RE, the replacement and
        // the direction are not.
        SearchInfo si = new SearchInfo
            (info.searched, info.ignoreCase, info.wholeWord, 
             info.regularExpression);

        int i;

        // Because equals compares only the text, an older entry for the same text is removed even
        // when its options differ, and the new options take its place.
        i = searchedList.indexOf(si);
        if (i >= 0) {
            searchedList.removeElementAt(i);
        }

        i = searchedList.size();
        // With 11 entries the last one is dropped before the insert, so the list holds at most 11
        // entries: 11 becomes 10, then 11 again.
        if (i > 10) {
            // Remove the least recently used search.
            searchedList.removeElementAt(i - 1);
        }

        // This search is now the most recently used search.
        searchedList.insertElementAt(si, 0);

        // The box is rebuilt from the list so that item indices match list indices for
        // itemStateChanged.
        searched.removeAllItems();
        i = searchedList.size();
        for (int k = 0; k < i; ++k) {
            si = (SearchInfo)searchedList.elementAt(k);
            searched.addItem(si.searched);
        }

        // Null or empty replacements are not remembered, and the replacement box is rebuilt only
        // when a string was added.
        if (info.replacement != null && info.replacement.length() > 0) {
            i = replacementList.indexOf(info.replacement);
            if (i >= 0) {
                replacementList.removeElementAt(i);
            }

            i = replacementList.size();
            // Same cap as the search list: at most 11 strings are kept.
            if (i > 10) {
                // Remove the least recently used replacement.
                replacementList.removeElementAt(i - 1);
            }

            // This replacement is now the most recently used 
            // replacement.
            replacementList.insertElementAt(info.replacement, 0);

            replacement.removeAllItems();
            i = replacementList.size();
            for (int k = 0; k < i; ++k) {
                replacement.addItem((String)replacementList.elementAt(k));
            }
        }
    }

    /**
     * Clearing result makes getInfo return null.
     */
    final void cancel() {
        result = null;
	setVisible(false);
    }
}
