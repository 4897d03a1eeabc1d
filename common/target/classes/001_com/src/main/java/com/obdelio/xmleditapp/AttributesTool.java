package com.obdelio.xmleditapp;

import com.obdelio.attedit.JAttributesPane;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;

public class AttributesTool extends Tool implements ActionListener
{
    private JAttributesPane attrPane;

    /**
     * Stays null when the bundle is missing, and msg() then falls back to the id.
     */
    private static ResourceBundle resourceBundle = null;
    static {
	try {
	    String bundleName = "com.obdelio.xmleditapp.AttributesToolRes";
	    resourceBundle = ResourceBundle.getBundle(bundleName);
	} catch (MissingResourceException e) {}
    }

    /**
     * Returns the id itself when the bundle or key is absent, so msg("close") gives "close".
     */
    private static String msg(String id)
    {
	String message = null;

	try {
	    message = resourceBundle.getString(id);
	} catch (Exception e) {
	    message = id;
	}

	return message;
    }

    public AttributesTool(Frame frame)
    {
	super(frame, msg("title"), true, true);

	JPanel workArea = (JPanel) getContentPane();
	workArea.setLayout(new GridBagLayout());

	// Constraints for upper area.
	GridBagConstraints csts = new GridBagConstraints();
	csts.insets.top = 5;
	csts.insets.left = 5;
	csts.insets.right = 5;
	csts.insets.bottom = 5;
	csts.gridx = 0;
	csts.gridy = 0;

	attrPane = new JAttributesPane();

	csts.fill = GridBagConstraints.BOTH;
	csts.weightx = 1.0;
	csts.weighty = 1.0;
	workArea.add(attrPane, csts);

	// The same constraints are reused, so the button goes one row below the pane in column 0.
	++csts.gridy;

	// Create lower area.
	JButton closeButton = new JButton(msg("close"));
	// With no top inset, only the pane's 5-pixel bottom inset separates the two.
	csts.insets.top = 0;

	// NONE with zero weights keeps the button at its preferred size, centered, while the pane
	// takes all extra space.
	csts.fill = GridBagConstraints.NONE;
	csts.weightx = 0.0;
	csts.weighty = 0.0;
	workArea.add(closeButton, csts);
	closeButton.addActionListener(this);
	// The mnemonic is the label's first character, so it follows the translated text.
	closeButton.setMnemonic(closeButton.getText().charAt(0));

	pack();
	setResizable(true);
    }

    public void actionPerformed(ActionEvent e)
    {
	// We have a single button: Close.
	close();
    }

    /**
     * Clears the element before hiding, so the pane and the title drop the old element.
     */
    protected void close()
    {
	setElement(null);
	setVisible(false);
    }

    public void setDocument(DocumentModel document)
    {
	attrPane.setDocument(document);
    }

    public DocumentModel getDocument()
    {
	return attrPane.getDocument();
    }

    /**
     * The title keeps at most one " : name" suffix. For example, "Attributes : para" becomes
     * "Attributes : title" for a new element and "Attributes" for null.
     */
    public void setElement(ElementModel element)
    {
	attrPane.setElement(element);

	String title = getTitle();
	int pos = title.indexOf(" : ");
	if ( pos >= 0 ) {
	    // Remove existing element name.
	    title = title.substring(0, pos);
	}

	if ( element != null ) {
	    // Display new element name.
	    StringBuffer buffer = new StringBuffer();
	    buffer.append(title);
	    buffer.append(" : ");
	    buffer.append(element.getElementTypeName());
	    title = buffer.toString();
	}

	setTitle(title);
    }

    public ElementModel getElement()
    {
	return attrPane.getElement();
    }
}
