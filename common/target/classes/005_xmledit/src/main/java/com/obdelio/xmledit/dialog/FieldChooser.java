package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.AutoCompletion;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

/**
* A panel which allows to choose a field in a structured zone edit form.
*
* @hidden internal user
*/
public class FieldChooser extends JPanel
    implements ActionListener, MouseListener
{
    /**
     * Calls to fillForm and clearForm alternate. Listeners are notified once per fillForm, with
     * null on cancel.
     */
    private JButton cancelButton;
    private JButton okButton;
    private JTextField entry;
    private JList list;
    private AutoCompletion autoCompletion;
    private EventListenerList listenerList = new EventListenerList();
	/**
	 * Set by fillForm and cleared by clearForm. ok() uses it to parse a typed qualified name.
	 */
	private Element context = null;
    
    private static final Object[] NO_DATA = new Object[0];

    public FieldChooser()
    {
        this(15, 20);
    }
    
    public FieldChooser(int visibleRows, int columns)
    {
        super(new GridBagLayout());
        
        GridBagConstraints constraints = new GridBagConstraints();
        // x, y, insets.bottom == 0; width, height == 1
        
        cancelButton = new JButton(
            new ImageIcon(
                ImageResource.get(FieldChooser.class, "cancel.gif")));

	// constraints.ipadx and ipady == 0, insets.right == 0
	
	cancelButton.setToolTipText(Msg.msg("FC.cancelToolTip"));
        DialogUtil.setIconic(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        
        constraints.gridx = 0;
        constraints.gridy = 0;
	constraints.insets.top = 2;
        constraints.insets.left = 2;        
        add(cancelButton, constraints);
        
        okButton = new JButton(
            new ImageIcon(ImageResource.get(FieldChooser.class, "ok.gif")));

	okButton.setToolTipText(Msg.msg("FC.okToolTip"));
        DialogUtil.setIconic(okButton);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        
	constraints.gridx++;
	constraints.insets.left = 2;        
        add(okButton, constraints);
        
        entry = new JTextField(columns);
        // Pressing Enter in the text field acts like the OK button.
        entry.setActionCommand("ok");
        entry.addActionListener(this);
        
	constraints.gridx++;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 1;
	constraints.insets.right = 2;        
        add(entry, constraints);
        
        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(visibleRows);
        list.setCellRenderer(new RendererImpl());
	list.addMouseListener(this);
        JScrollPane scroll = new JScrollPane(list);
        
	constraints.gridx = 0;
	constraints.gridy++;
        constraints.gridwidth = 3;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weighty = 1;
	constraints.insets.top = 2;
	constraints.insets.left = 2;        
	constraints.insets.bottom = 2;
        add(scroll, constraints);
        
        // The list cannot take focus, so typing always goes to the entry.
        AWTUtil.setFocusable(scroll, false);
        
        autoCompletion = new AutoCompletion(entry);
        autoCompletion.setList(list);
        
        // Both ctrl-space and a plain space are handed to autoCompletion as its append keystrokes.
        AWTKeyStroke[] keyStrokes = new AWTKeyStroke[]{
            AWTKeyStroke.getAWTKeyStroke(
                KeyEvent.VK_SPACE, InputEvent.CTRL_MASK), // ctrl-space
            AWTKeyStroke.getAWTKeyStroke(' ')}; // space
            
        autoCompletion.setAppendKeyStrokes(keyStrokes);
    }
    
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        
        if ("ok".equals(cmd)) {
            ok();
        } else if ("cancel".equals(cmd)) {
            cancel();
        }
    }
    
    // MouseListener (a single click in list emulates "ok" button)
    public void mouseClicked(MouseEvent e)
    {
	// A single click on a row copies its label into the entry and validates. locationToIndex gives
	// -1 when the list is empty.
	if (e.getClickCount() == 1) {
	    Point pt = e.getPoint();
	    int index = list.locationToIndex(pt);
	    
	    if (index >= 0) {
		ListModel model = list.getModel();
		Object obj = model.getElementAt(index);
		String label = AutoCompletion.toString(obj);
		
		if (label != null) {
		    autoCompletion.setEntry(label);
		    ok();
		}
	    }
	}
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
 
    /**
     * An empty entry is rejected. Otherwise the first non-wildcard in list order whose label
     * starts with the text wins, so a prefix picks the earliest match. Failing that, the text is
     * parsed as a name and matched against the wildcards' name classes.
     */
    private void ok()
    {
        String entryText = entry.getText().trim();
        
        if (entryText.length() == 0) {
            DialogUtil.badField(entry);
            return;
        }
        
        FieldChoice result = null;
	String message = null;
        
        FieldChoice[] possibles = (FieldChoice[])
            ((ChoicesBase) autoCompletion.getChoices()).getAll();
        
        int i;
        for (i = 0; i < possibles.length; ++i) {
            FieldChoice choice = possibles[i];
            if (choice.wildcard) {
                break;
            }
            if (choice.label.startsWith(entryText)) {
                result = choice;
                break;
            }
        }
        
        // i stops short of the end only when the loop stopped at the first wildcard. This depends
        // on wildcards being sorted last.
        if (result == null && i < possibles.length) {
            Name name = Name.parse(entryText, false, context);
            
            if (name != null) {
                for (; i < possibles.length; ++i) {
                    FieldChoice choice = possibles[i];
                    // choice.wildcard == true
                    NameClass nc = choice.field.getFieldNameClass();
                    
                    if (nc != null && nc.containsName(name)) {
                        // Work on a copy so the name is not stored in the shared list entry.
                        result = choice.copy();
                        result.name = name;
                        break;
                    }
                }
		
		if (result == null) {
		    message = Msg.msg(
			"FC.notMatchedByAWildcard", entryText);
		}
            } else {
		message = Msg.msg("FC.malformedQName", entryText);
            }
        }
        
        // If there are no wildcards, message stays null and the field is only flagged, with no
        // alert.
        if (result == null) {
            DialogUtil.badField(entry);

	    if (message != null) {
		Alert.showError(this, message);
	    }

            return;
        }
        
        done(result);
    }
    
    private void cancel()
    {
        done(null);
    }
    
    /**
     * The form is cleared before listeners run. A listener that refills it is therefore not
     * undone.
     */
    private void done(FieldChoice choice)
    {
        clearForm();
        fireFieldSelected(new FieldChooserEvent(this, choice));
    }
    
    private void fireFieldSelected(FieldChooserEvent event)
    {
        Object[] listeners = listenerList.getListenerList();
        
	// !!! The last added listener is notified first.
	
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == FieldChooserListener.class) {
                ((FieldChooserListener) listeners[i + 1]).fieldSelected(event);
            }
        }
    }

    public JButton getOKButton()
    {
	return okButton;
    }

    public JTextField getTextField()
    {
	return entry;
    }
    
    public void addFieldChooserListener(FieldChooserListener l)
    {
        listenerList.add(FieldChooserListener.class, l);
    }
    
    public void removeFieldChooserListener(FieldChooserListener l)
    {
        listenerList.remove(FieldChooserListener.class, l);
    }
    
    /**
     * choices must be sorted with wildcards last, as FieldChoice.list returns them.
     */
    public void fillForm(FieldChoice[] choices, Element context)
    {
	this.context = context;

        cancelButton.setEnabled(true);
        okButton.setEnabled(true);
        entry.setEnabled(true);
        entry.setEditable(true);
        entry.setText("");
        list.setEnabled(true);
        
        ChoicesBase model;
        
        if (AutoCompletion.getPreferMinimalChoices()) {
            model = new MinimalChoices(choices);
        } else {
            model = new SimpleChoices(choices);
        }
        
        autoCompletion.setChoices(model);
        
        // A lone choice is prefilled and selected, unless it is a wildcard, which still needs a
        // name typed.
        if (choices.length == 1 && choices[0].isPossibleChoice()) {
            autoCompletion.setEntry(choices[0].label);
            entry.selectAll();
        }
        
        autoCompletion.suggest();
    }
 
   public void clearForm()
    {
	this.context = null;
        autoCompletion.setChoices(null);
        list.setListData(NO_DATA);
        list.setEnabled(false);
        entry.setText("");
        entry.setEditable(false);
        entry.setEnabled(false);
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }
    
    private static final class MinimalChoices extends ChoicesBase
    {
        public MinimalChoices(FieldChoice[] choices)
        {
            super(choices);
        }

        public void getChoices(String prefix, AutoCompletion.ChoiceList choices)
        {
            // An empty prefix shows the whole list with nothing selected.
            if (prefix.length() == 0) {
                choices.list = list;
                choices.first = -1;
                return;
            }
            
            // All possibles such that
            //
            // (1) if possible.label.startsWith(prefix) -> possible
            // (2) if prefix is a valid XML name -> all wildcards
            
            // NOTE: wildcards must be last in the list `list`.
            
            FieldChoice[] possibles = new FieldChoice[list.length];
            int j = 0;
            
            int i;
            for (i = 0; i < list.length; ++i) {
                FieldChoice choice = list[i];
                
                if (choice.wildcard) {
                    break;
                }
                
                if (choice.label.startsWith(prefix)) {
                    possibles[j] = choice;
                    ++j;
                }
            }
            
            // Wildcards are shown only when the prefix could be an XML name, and then all of them.
            if (i < list.length && XMLUtil.isName(prefix)) {
                while (i < list.length) {
                    possibles[j] = list[i];
                    ++i;
                    ++j;
                }
            }
            
            if (j != possibles.length) {
                FieldChoice[] temp = new FieldChoice[j];
                System.arraycopy(possibles, 0, temp, 0, j);
                possibles = temp;
            }
            
            choices.list = possibles;
            choices.first = j > 0 ? 0 : -1;
        }
	
        public boolean choiceListDependsOnPrefix()
        {
            return true;
        }
    }
    
    private static final class SimpleChoices extends ChoicesBase
    {
        public SimpleChoices(FieldChoice[] choices)
        {
            super(choices);
        }

        /**
         * The whole list is always shown. Only the selection moves: to the first label match, or
         * else to the first wildcard.
         */
        public void getChoices(String prefix, AutoCompletion.ChoiceList choices)
        {
            choices.list = list;
            choices.first = -1;
            
            if (prefix.length() == 0) {
                return;
            }
            
            // If there exists
            //
            // (1) a possible such that possible.label.startsWith(prefix)
            // -> select possible
            // or
            // (2) a wildcard and prefix is a valid XML name
            // -> select first wildcard
            
            int i;
            for (i = 0; i < list.length; ++i) {
                FieldChoice possible = list[i];
                
                if (possible.wildcard) {
                    break;
                }
                
                if (possible.label.startsWith(prefix)) {
                    choices.first = i;
                    return;
                }
            }
            
            if (i < list.length && XMLUtil.isName(prefix)) {
                choices.first = i;
                return;
            }
        }
        
        public boolean choiceListDependsOnPrefix()
        {
            return false;
        }
    }
    
    private static abstract class ChoicesBase implements AutoCompletion.Choices
    {
        protected FieldChoice[] list; // sorted, wildcards last
        
        protected ChoicesBase(FieldChoice[] list)
        {
            this.list = list;
        }

        public Object[] getAll()
        {
            return list;
        }
    }
    
    private static final class RendererImpl 
	extends DefaultListCellRenderer
    {
        private Font normalFont = null;
        private Font boldFont = null;
	private Font italicFont = null;
                
        public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
        {
            super.getListCellRendererComponent(
                list, value, index, isSelected, cellHasFocus);
	    
        	FieldChoice choice = (FieldChoice) value;
            
            // Wildcards are drawn disabled because picking one needs a typed name.
            setEnabled(!choice.wildcard);
	    
	    // ---
            
            if (normalFont == null) {
		Font font = list.getFont();

		normalFont = new Font(
		    font.getFamily(), Font.PLAIN, font.getSize());
		boldFont = new Font(
		    font.getFamily(), Font.BOLD, font.getSize());
		italicFont = new Font(
		    font.getFamily(), Font.ITALIC, font.getSize());
	    }

	    Font f;
	    
	    if (choice.text || choice.wildcard) {
		f = boldFont;
	    } else if (choice.template != null) {
		f = italicFont;
	    } else {
		f = normalFont;
	    }
            
            setFont(f);
            
            return this;
        }
    }
}
