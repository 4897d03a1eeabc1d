package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog which asks the user to type in a URL.
 * The URL can be selected from the attached browse dialog.
 */
public class PromptDialog extends DialogBase
{
    private JLabel promptLabel;
    private JTextField valueField;
    private BrowseButton browseButton;
    
    private URL baseURL;
    private boolean allowEmptyString;

    // result
    
    private String result = null;

    /**
     * Constructor.
     */
    public PromptDialog(Dialog owner)
    {
	this(owner, false);
    }
    
    /**
     * Constructor.
     */
    public PromptDialog(Dialog owner, boolean onlyFiles)
    {
	super(owner, "", true);
	initialize(owner, onlyFiles);
    }

    /**
     * Constructor.
     */
    public PromptDialog(Component owner)
    {
	this(owner, false);
    }

    /**
     * Constructor.
     */
    public PromptDialog(Component owner, boolean onlyFiles)
    {
	super(owner, "", true);
	initialize(owner, onlyFiles);
    }

    protected void initialize(Component owner, boolean onlyFiles)
    {
	// DialogBase option bits
	int bits = 26;
	// The option bits are interpreted by DialogBase. onlyFiles reaches it only through 0x40.
	if (onlyFiles) {
	    bits |= 0x40;
	}
	super.initialize(owner, bits);
    }

    protected Component createForm()
    {
	JPanel panel;
	GridBagLayout layout;
	GridBagConstraints cn;
	
	layout = new GridBagLayout();
	panel = new JPanel(layout);
	
	// One constraints object is reused for every cell, so each value carries over to later cells
	// until changed. For example, the field and the browse button share row 1 and top inset 1.
	cn = new GridBagConstraints();
	cn.anchor = GridBagConstraints.WEST;

	promptLabel = new JLabel("???");
	cn.gridx = 0;
	cn.gridy = 0;
	cn.gridwidth = 2; // 2 colspan
	cn.insets.top = 5;
	cn.insets.left = 5;
	panel.add(promptLabel, cn);
	
	valueField = new JTextField(60);

	cn.gridy++;
	cn.gridwidth = 1; // 1 colspan
	// The field takes all extra width while the button keeps its natural size.
	cn.fill = GridBagConstraints.HORIZONTAL;
	cn.weightx = 1.0;
	cn.insets.top = 1;
	cn.insets.bottom = 5;
	panel.add(valueField, cn);

	browseButton = new BrowseButton();
	browseButton.setActionCommand("browse");
	browseButton.addActionListener(this);

	cn.gridx++;
	cn.fill = GridBagConstraints.NONE;
	cn.weightx = 0.0;
	cn.insets.left = 2;
	cn.insets.right = 5;
	panel.add(browseButton, cn);

	return panel;
    }

    public void ok()
    {
	// The result is stored trimmed. When it is empty and that is not allowed, the dialog stays
	// open with the field flagged.
	result = valueField.getText().trim();

	if (result.length() == 0  &&  ! allowEmptyString) {
	    DialogUtil.badField(valueField);
	} else {
	    setVisible(false);
	    dispose();
	}
    }

    public void cancel()
    {
	// null tells the caller of getValue that the prompt was cancelled.
	result = null;
	setVisible(false);
	dispose();
    }

    public void browse()
    {
	String value = browseButton.getSelection(this, baseURL);
	// Null means nothing was chosen, so the current text is kept.
	if (value == null) {
	    return;
	}

	valueField.setText(value);
    }

    /**
     * Prompt the user to type in a URL.
     * @param title
     * @param prompt
     * @param value initial URL.
     * @param base base URL.
     * @param allowEmpty
     */
    public String getValue(
	String title,
	String prompt,
	String value,
	URL base,
	boolean allowEmpty)
    {
	baseURL = base;
	allowEmptyString = allowEmpty;
	
	// A null title keeps the current title.
	if (title != null) {
	    setTitle(title);
	}
	promptLabel.setText(prompt);
	valueField.setText(value != null ? value : "");
	// Selecting all lets typing replace the initial value.
	valueField.selectAll();

	getRootPane().setDefaultButton(dialogButtons[0]);

        setLocationRelativeTo(dialogAnchor);
	pack();

	valueField.requestFocus();
	// result is read after setVisible returns, so this relies on setVisible(true) blocking until
	// ok or cancel hides the dialog.
	setVisible(true);

	return result;
    }
}
