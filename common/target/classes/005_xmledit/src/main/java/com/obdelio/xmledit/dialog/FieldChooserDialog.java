package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.guiutil.AWTUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
* The dialog that embeds a FieldChooser.
*
* @hidden internal user
*/
public class FieldChooserDialog extends JDialog 
    implements ActionListener, FieldChooserListener
{
	private Component dialogAnchor;
    private FieldChooser fieldChooser;
    private FieldChoice result = null;

    public FieldChooserDialog(Component parent, String title)
    {
        this(parent, title, new FieldChooser());
    }
    
    public FieldChooserDialog(Component parent, String title, 
	FieldChooser fieldChooser)
    {
        // The dialog is modal, so setVisible(true) in chooseField blocks until done() hides it.
        super(AWTUtil.getFrame(parent), title, true);

	dialogAnchor = AWTUtil.getDialogAnchor(parent);

        // Closing the window counts as cancel and yields null.
        addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e)
	    {
		done(null);
	    }
        });
                
        this.fieldChooser = fieldChooser;
	
	Border border = fieldChooser.getBorder();
	
	// A 3-pixel margin is added only when the chooser has no border of its own.
	if (border == null) {
	    border = new EmptyBorder(3, 3, 3, 3);
	    fieldChooser.setBorder(border);
	}
        
        fieldChooser.addFieldChooserListener(this);
        
        setContentPane(fieldChooser);
	
	// ---
        
        // On ESC close the dialog.
	
	fieldChooser.registerKeyboardAction(this, 
	    "cancel",
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        pack();
        
        setResizable(true);
    }
    
    // ----------------------------------------------------------------
    // FieldChooserListener
    // ----------------------------------------------------------------

    public void fieldSelected(FieldChooserEvent e)
    {
        done(e.getChoice());
    }
    
    /**
     * Only the ESC binding reaches this, so it always cancels.
     */
    public void actionPerformed(ActionEvent e)
    {
        done(null);
    }
    
    /**
     * result must be set before hiding, because hiding makes chooseField return.
     */
    final void done(FieldChoice result)
    {
        this.result = result;
	setVisible(false);
	dispose();
    }
    
    public FieldChoice chooseField(FieldChoice[] choices, Element context)
    {
        fieldChooser.fillForm(choices, context);
        // With OK as the default button, Enter validates from anywhere in the dialog.
        getRootPane().setDefaultButton(fieldChooser.getOKButton());
	
        pack();
        
	setLocationRelativeTo(dialogAnchor);
	fieldChooser.getTextField().requestFocus();

        // Returns null when the user cancelled.
        setVisible(true);
        
        return result;
    }
}
