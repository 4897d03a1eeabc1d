package com.obdelio.xmledit.search;

import com.obdelio.xmledit.guiutil.DialogUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Search and replace fields, option check boxes and direction buttons on a grid bag. The replace
 * and smart mode rows are added only when the constructor flags ask for them.
 */
public class SearchReplaceForm extends JPanel implements ItemListener
{
    public static class Info
    {
	public String searched;
	public String replacement;
	public boolean ignoreCase;
	public boolean wholeWord;
	public boolean regularExpression;
	public boolean smartMode;
	public boolean backwards;
    }

    public SearchReplaceForm()
    {
	this(true, true);
    }

    public SearchReplaceForm(boolean replace, boolean smart)
    {
	super(new GridBagLayout());

	hasReplace = replace;
	hasSmartMode = smart;

	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets.top = 2;
	constraints.insets.left = 2;
	constraints.insets.right = 2;

	// anchor = WEST
	constraints.anchor = GridBagConstraints.WEST;

	// Three columns match the direction row (label, up, down), so every row above spans it.
	constraints.gridwidth = 3/*span*/;

	String searchedTitle = Msg.msg("SRF.searched");
	JLabel searchedLabel = new JLabel(DialogUtil.buttonLabel(searchedTitle));
	DialogUtil.setDisplayedMnemonic(searchedLabel, searchedTitle);
	constraints.gridx = 0;
	constraints.gridy = 0;
	add(searchedLabel, constraints);

	// fill = HORIZONTAL
	// weigthx = 1
	searched = new JComboBox();
	searched.setEditable(true);
	getSearchedField().setColumns(20);
	constraints.gridy++;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 1.0;
	constraints.insets.top = 1;
	add(searched, constraints);
	searchedLabel.setLabelFor(searched);

	// fill = NONE
	// weigthx = 0
	String replacementTitle = Msg.msg("SRF.replacement");
	// Created even when the replace row is not shown, so the accessors and toggleReplace never see
	// a null component.
	replaceToggle = new JCheckBox(DialogUtil.buttonLabel(replacementTitle));
	DialogUtil.setMnemonic(replaceToggle, replacementTitle);
	if (replace) {
	    replaceToggle.addItemListener(this);
	    constraints.gridy++;
	    constraints.fill = GridBagConstraints.NONE;
	    constraints.weightx = 0.0;
	    constraints.insets.top = 2;
	    add(replaceToggle, constraints);
	}

	// fill = HORIZONTAL
	// weigthx = 1
	replacement = new JComboBox();
	replacement.setEditable(true);
	getReplacementField().setColumns(20);
	if (replace) {
	    constraints.gridy++;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.weightx = 1.0;
	    constraints.insets.top = 1;
	    add(replacement, constraints);
	}

	// fill = NONE
	// weigthx = 0
	String ignoreCaseTitle = Msg.msg("SRF.ignoreCase");
	ignoreCase = new JCheckBox(DialogUtil.buttonLabel(ignoreCaseTitle));
	DialogUtil.setMnemonic(ignoreCase, ignoreCaseTitle);
	constraints.gridy++;
	constraints.fill = GridBagConstraints.NONE;
	constraints.weightx = 0.0;
	constraints.insets.top = 2;
	add(ignoreCase, constraints);

	String wholeWordTitle = Msg.msg("SRF.wholeWord");
	wholeWord = new JCheckBox(DialogUtil.buttonLabel(wholeWordTitle));
	DialogUtil.setMnemonic(wholeWord, wholeWordTitle);
	constraints.gridy++;
	add(wholeWord, constraints);

	String regularExpressionTitle = Msg.msg("SRF.regularExpression");
	regularExpression = 
	    new JCheckBox(DialogUtil.buttonLabel(regularExpressionTitle));
	DialogUtil.setMnemonic(regularExpression, regularExpressionTitle);
	constraints.gridy++;
	add(regularExpression, constraints);

	String smartModeTitle = Msg.msg("SRF.smartMode");
	smartMode = new JCheckBox(DialogUtil.buttonLabel(smartModeTitle));
	DialogUtil.setMnemonic(smartMode, smartModeTitle);
	// smartMode exists even when not shown, so setInfo and getInfo still write and read it.
	if (smart) {
	    constraints.gridy++;
	    add(smartMode, constraints);
	}

	String directionTitle = Msg.msg("SRF.direction");
	JLabel directionLabel = new JLabel(directionTitle);
	constraints.gridy++;
	// gridwidth = 1
	constraints.gridwidth = 1;
	// inset.right = 0
	constraints.insets.right = 0;
	constraints.insets.bottom = 2;
	add(directionLabel, constraints);

	String upTitle = Msg.msg("SRF.up");
	directionUp = new JRadioButton(DialogUtil.buttonLabel(upTitle));
	DialogUtil.setMnemonic(directionUp, upTitle);
	constraints.gridx++;
	add(directionUp, constraints);

	String downTitle = Msg.msg("SRF.down");
	directionDown = new JRadioButton(DialogUtil.buttonLabel(downTitle));
	directionDown.setSelected(true);
	DialogUtil.setMnemonic(directionDown, downTitle);
	constraints.gridx++;
	constraints.insets.right = 2;
	add(directionDown, constraints);

	// The group keeps exactly one direction selected; down is selected at start.
	directionGroup = new ButtonGroup();
	directionGroup.add(directionUp);
	directionGroup.add(directionDown);
    }

    public void itemStateChanged(ItemEvent ev)
    {
	toggleReplace();
    }

    /**
     * Unchecking clears the replacement and gives its field the panel background. Checking gives
     * it the searched field's background again.
     */
    private void toggleReplace()
    {
	JTextField field = 
	    (JTextField) replacement.getEditor().getEditorComponent();

	if (replaceToggle.isSelected()) {
	    field.setBackground(getSearchedField().getBackground());
	    replacement.setEnabled(true);
	} else {
	    replacement.setSelectedItem("");
	    field.setBackground(getBackground());
	    replacement.setEnabled(false);
	}
    }

    public JTextField getSearchedField()
    {
	return (JTextField) searched.getEditor().getEditorComponent();
    }

    public JTextField getReplacementField()
    {
	return (JTextField) replacement.getEditor().getEditorComponent();
    }

    public void addActionListener(ActionListener listener)
    {
	// Only these two fields with an ActionEvent.

	getSearchedField().addActionListener(listener);
	getReplacementField().addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
	// Only these two fields with an ActionEvent.

	getSearchedField().removeActionListener(listener);
	getReplacementField().removeActionListener(listener);
    }

    public void setActionCommand(String actionCommand)
    {
	// Assigned to ActionEvent.getActionCommand()
	// which is produced by pressing Enter in searched or replacement
	// fields.

	getSearchedField().setActionCommand(actionCommand);
	getReplacementField().setActionCommand(actionCommand);
    }

    public void setDirection(boolean backwards)
    {
	if (backwards) {
	    directionUp.setSelected(true);
	} else {
	    directionDown.setSelected(true);
	}
    }

    public void setReplacing(boolean replacing)
    {
	// Without a replace row the toggle always stays off.
	replaceToggle.setSelected(hasReplace? replacing : false);
    }

    public void setInfo(Info info)
    {
	searched.setSelectedItem(info.searched == null? "" : info.searched);

	// A null replacement, or a form without replace, turns replacing off.
	String repl = hasReplace? info.replacement : null;
	if (repl == null) {
	    replaceToggle.setSelected(false);
	    replacement.setSelectedItem("");
	} else {
	    replaceToggle.setSelected(true);
	    replacement.setSelectedItem(repl);
	}
	// Called directly because setSelected fires no event when the state is unchanged, and the
	// listener exists only when the replace row is shown.
	toggleReplace();

	ignoreCase.setSelected(info.ignoreCase);
	wholeWord.setSelected(info.wholeWord);
	regularExpression.setSelected(info.regularExpression);
	smartMode.setSelected(info.smartMode);

	directionUp.setSelected(info.backwards);
	directionDown.setSelected(! info.backwards);
    }

    public Info getInfo()
    {
	Info info = new Info();

	info.searched = getSearchedField().getText();
	// Makes the typed text the selected item; this does not add it to the history list.
	searched.setSelectedItem(info.searched);

	info.replacement = getReplacementField().getText();
	replacement.setSelectedItem(info.replacement);

	// The typed replacement stays the selected item but is reported as null while replace is off.
	if (! replaceToggle.isSelected()) {
	    info.replacement = null;
	}

	info.ignoreCase = ignoreCase.isSelected();
	info.wholeWord = wholeWord.isSelected();
	info.regularExpression = regularExpression.isSelected();
	info.smartMode = smartMode.isSelected();
	// Up means backwards.
	info.backwards = directionUp.isSelected();

	return info;
    }

    public void addToSearchHistory(String what)
    {
	// Null and empty strings are not recorded.
	if (what != null && what.length() != 0) {
	    DefaultComboBoxModel dcbm = (DefaultComboBoxModel) searched.getModel();

	    Object old = dcbm.getSelectedItem();
	    // Removing first moves a repeated entry to the top. With 10 entries and a new string, the
	    // 10th is dropped before inserting, keeping 10. A repeat leaves 9, so nothing more is
	    // removed.
	    dcbm.removeElement(what);
	    int size = dcbm.getSize();
	    if (size == 10) {
		dcbm.removeElementAt(size - 1);
	    }
	    dcbm.insertElementAt(what, 0);
	    // Restore the selection that removing and inserting may have changed.
	    dcbm.setSelectedItem(old);
	}
    }

    public void setSearchHistory(String[] history)
    {
	DefaultComboBoxModel dcbm = (DefaultComboBoxModel) searched.getModel();

	Object old = dcbm.getSelectedItem();
	dcbm.removeAllElements();

	for (int i = 0; i < history.length; i++) {
	    dcbm.addElement(history[i]); 
	}
	dcbm.setSelectedItem(old);
    }

    public String[] getSearchHistory()
    {
	DefaultComboBoxModel dcbm = (DefaultComboBoxModel) searched.getModel();
	int size = dcbm.getSize();
	String[] history = new String[size];

	for (int i = 0; i < size; i++) {
	    // Each element is cast to String, so the history must hold only Strings.
	    history[i] = (String) dcbm.getElementAt(i);
	}

	return history;
    }

    /**
     * Same rules as addToSearchHistory, applied to the replacement list.
     */
    public void addToReplaceHistory(String what)
    {
	if (what != null && what.length() != 0) {
	    DefaultComboBoxModel dcbm = (DefaultComboBoxModel) replacement.getModel();

	    Object old = dcbm.getSelectedItem();
	    dcbm.removeElement(what);
	    int size = dcbm.getSize();
	    if (size == 10) {
		dcbm.removeElementAt(size - 1);
	    }
	    dcbm.insertElementAt(what, 0);
	    dcbm.setSelectedItem(old);
	}
    }

    public void setReplaceHistory(String[] history)
    {
	DefaultComboBoxModel dcbm = (DefaultComboBoxModel) replacement.getModel();

	Object old = dcbm.getSelectedItem();
	dcbm.removeAllElements();

	for (int i = 0; i < history.length; i++) {
	    dcbm.addElement(history[i]); 
	}
	dcbm.setSelectedItem(old);
    }

    public String[] getReplaceHistory()
    {
	DefaultComboBoxModel dcbm = (DefaultComboBoxModel) replacement.getModel();
	int size = dcbm.getSize();
	String[] history = new String[size];

	for (int i = 0; i < size; i++) {
	    history[i] = (String) dcbm.getElementAt(i);
	}

	return history;
    }

    public void setEnabled(boolean enable)
    {
	// Does nothing if enable == isEnabled().

	if (enable != isEnabled()) {
	    super.setEnabled(enable);

	    searched.setEnabled(enable);
	    replaceToggle.setEnabled(enable);
	    // The replacement field stays disabled while the replace toggle is off.
	    replacement.setEnabled(enable && replaceToggle.isSelected());
	    ignoreCase.setEnabled(enable);
	    wholeWord.setEnabled(enable);
	    regularExpression.setEnabled(enable);
	    smartMode.setEnabled(enable);
	    directionUp.setEnabled(enable);
	    directionDown.setEnabled(enable);
	}
    }

    private boolean hasReplace;
    private boolean hasSmartMode;

    private JComboBox searched;
    private JCheckBox replaceToggle;
    private JComboBox replacement;

    private JCheckBox ignoreCase;
    private JCheckBox wholeWord;
    private JCheckBox regularExpression;
    private JCheckBox smartMode;
    private ButtonGroup directionGroup;
    private JRadioButton directionUp;
    private JRadioButton directionDown;

    private static final String[] NO_STRINGS = new String[0];
}
