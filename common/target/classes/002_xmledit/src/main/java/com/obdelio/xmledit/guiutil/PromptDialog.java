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
 * This class prompts the user for a string.
 * 
 */
public class PromptDialog extends DialogBase {

    protected boolean addBrowseButton;
    protected JLabel promptLabel;
    protected JTextField valueField;
    protected BrowseButton browseButton;

    protected URL baseURL;
    protected boolean allowAnyString;
    
    protected String result = null;

    public PromptDialog(Dialog owner) { this(owner, true, false); }

    public PromptDialog(Dialog owner,
			boolean addBrowseButton, boolean editable) {
	super(owner, "", true);
	initialize(owner, addBrowseButton, editable);
    }
    
    public PromptDialog(Component owner) {	
	this(owner, true, false);
    }

    public PromptDialog(Component owner,
			boolean addBrowseButton, boolean editable) {
	super(owner, "", true);
	initialize(owner, addBrowseButton, editable);
    }

    protected void initialize(Component owner,
			      boolean addBrowseButton, boolean editable) {
	// Dialog button flags passed to DialogBase.
	int buttons = 26;
	if (editable)
	    buttons |= 0x40;

	// createForm reads this flag to decide on the browse button and its insets.
	this.addBrowseButton = addBrowseButton;
	
	super.initialize(owner, buttons);
    }
  
    protected Component createForm() {
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gb = new GridBagConstraints();
	gb.anchor = GridBagConstraints.WEST;

	// ---

	promptLabel = new JLabel("???");

	gb.gridx = 0;
	gb.gridy = 0;
	gb.gridwidth = 2;
	gb.insets.top = 5;
	gb.insets.left = 5;
	form.add(promptLabel, gb);

	// ---

	HintLabel hint = createHint();

	valueField = new JTextField(60);

	gb.gridy++;
	gb.gridwidth = 1;
	gb.fill = GridBagConstraints.HORIZONTAL;
	gb.weightx = 1.0;
	gb.insets.top = 1;
	// The bottom inset is added only when no hint row follows. The right inset is added only when
	// no browse button sits to the right.
	if (hint == null)
	    gb.insets.bottom = 5;
	if (! addBrowseButton)
	    gb.insets.right = 5;
	form.add(valueField, gb);

	if (addBrowseButton) {
	    browseButton = new BrowseButton();
	    browseButton.setActionCommand("browse");
	    browseButton.addActionListener(this);

	    // The browse button goes in column 1 of the field's row, without stretching.
	    gb.gridx++;
	    gb.fill = GridBagConstraints.NONE;
	    gb.weightx = 0.0;
	    gb.insets.left = 2;
	    gb.insets.right = 5;
	    form.add(browseButton, gb);
	}

	if (hint != null) {
	    // The hint takes a third row, in column 0 only.
	    gb.gridx = 0;
	    gb.gridy++;
	    gb.fill = GridBagConstraints.NONE;
	    gb.weightx = 0.0;
	    gb.insets.right = 5;
	    gb.insets.bottom = 5;
	    form.add(hint, gb);
	}

	return form;
    }

    protected HintLabel createHint() { return null; }
    
    /**
     * A null result means the value was rejected. The dialog stays open and the field is flagged
     * so the user can correct it.
     */
    public void ok() {
	result = checkValue(valueField.getText());
	
	if (result == null) {
	    DialogUtil.badField(valueField);
	} else {
	    setVisible(false);
	    dispose();
	}
    }

    /**
     * Returns the trimmed value, or null when it is blank. With allowAnyString the value is
     * returned untouched, even when empty.
     */
    protected String checkValue(String value) {
	if (allowAnyString) {
	   return value;
       }

	String str = value.trim();

	if (str.length() > 0)
		return str;
	else
	    return null;
    }

    public void cancel() {
	result = null;
	setVisible(false);
	dispose();
    }
  
    public void browse() {
	String path = browseButton.getSelection(this, baseURL);
	
	if (path == null)
	    return;
	
	valueField.setText(path);
    }

    /**
     * The result is read once setVisible returns. It is null after cancel and the checked value
     * after ok.
     */
    public String getValue(// null means use default title
			   String title,
			   String label,
			   // Default string.
			   String str,
			   // Where to start browsing.
			   URL baseURL,
			   // True means: accept any string as is (ie do not
			   // trim it nor reject it when blank).
			   boolean allowAnyString) {
	this.baseURL = baseURL;
	this.allowAnyString = allowAnyString;

	if (title != null)
	    setTitle(title);
	promptLabel.setText(label);

	valueField.setText((str == null) ? "" : str);
	valueField.selectAll();

	// Enter activates the first dialog button.
	getRootPane().setDefaultButton(dialogButtons[0]);

        setLocationRelativeTo(dialogAnchor);

	pack();
	valueField.requestFocus();
	setVisible(true);

	return result;
    }
}
