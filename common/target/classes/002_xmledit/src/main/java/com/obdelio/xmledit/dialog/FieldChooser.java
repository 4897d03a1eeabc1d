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
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

/**
 * The FieldChooser is a panel with a one-line text entry, an auto-completion
 * list, an OK button and a Cancel button.
 *
 * <p>
 * A FieldChooserEvent is fired to the registered FieldChooserListeners
 * whenever a field choice is confirmed (RETURN in the entry, OK button or a
 * click in the auto-completion list) or whenever the chooser is cancelled
 * (Cancel button). In the latter case, the event carries no choice.
 *
 * @see com.obdelio.xmledit.guiutil.AutoCompletion
 */
public class FieldChooser extends JPanel
    implements ActionListener, MouseListener
{
    private JTextField entry;
    private JList list;
    private JButton okButton;
    private JButton cancelButton;
    private AutoCompletion autoCompletion;
    private EventListenerList listenerList = new EventListenerList();

    private Element context = null;

    /**
     * Creates a FieldChooser with 15 visible rows and 20 columns in the entry.
     */
    public FieldChooser()
    {
	this(15, 20);
    }

    /**
     * Creates a FieldChooser with visibleRowCount visible rows and columns
     * columns in the entry.
     */
    public FieldChooser(int visibleRowCount, int columns)
    {
	// The same GridBagConstraints is reused for every cell, so each gridx, fill, weight and inset
	// change carries over to the cells added after it.
	super(new GridBagLayout());
	GridBagConstraints c;
	StringBuffer buf;

	c = new GridBagConstraints();

	// Column 0

	cancelButton = new JButton(
	    new ImageIcon(ImageResource.get(FieldChooser.class, "cancel.gif")));
	buf = new StringBuffer(Msg.msg("FC.cancelToolTip"));
	buf.append(" [");
	buf.append(java.awt.event.KeyEvent.getKeyText(KeyEvent.VK_ESCAPE)); // Not I18N.
	buf.append(']');
	cancelButton.setToolTipText(buf.toString());
	DialogUtil.setIconic(cancelButton);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	c.gridx = 0;  c.gridy = 0;
	c.insets.top = 2;  c.insets.left = 2;
	this.add(cancelButton, c);

	okButton = new JButton(
	    new ImageIcon(ImageResource.get(FieldChooser.class, "ok.gif")));
	buf = new StringBuffer(Msg.msg("FC.okToolTip"));
	buf.append(" [");
	buf.append(java.awt.event.KeyEvent.getKeyText(KeyEvent.VK_ENTER)); // Not I18N.
	buf.append(']');
	okButton.setToolTipText(buf.toString());
	DialogUtil.setIconic(okButton);
	okButton.setActionCommand("ok");
	okButton.addActionListener(this);
	++c.gridx;
	c.insets.left = 2;
	this.add(okButton, c);

	// Column 1 (remaining space).

	entry = new JTextField(columns);
	// RETURN in the entry sends the same "ok" command as the OK button, so both go through ok().
	entry.setActionCommand("ok");
	entry.addActionListener(this);
	++c.gridx;
	c.fill = GridBagConstraints.HORIZONTAL;
	// Only the entry gets horizontal weight, so it takes all the width left over by the two icon
	// buttons.
	c.weightx = 1;
	c.insets.right = 2;
	this.add(entry, c);

	// Row 1+ (Column 0 and 1).

	list = new JList();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	list.setVisibleRowCount(visibleRowCount);
	list.setCellRenderer(new RendererImpl());
	list.addMouseListener(this);

	JScrollPane scrollableList = new JScrollPane(list);
	c.gridx = 0;  ++c.gridy;
	// Spans the cancel button, the OK button and the entry, which sit in columns 0 to 2.
	c.gridwidth = 3;
	c.fill = GridBagConstraints.BOTH;
	c.weighty = 1;
	c.insets.top = 2;  c.insets.left = 2;  c.insets.bottom = 2;
	this.add(scrollableList, c);

	// It must not be possible to tab to the scrollable list.
	{
	    // With the list unfocusable, Tab moves only between the buttons and the entry. The list is
	    // still driven through the entry's auto-completion and by mouse clicks.
	    AWTUtil.setFocusable(scrollableList, false);
	}

	autoCompletion = new AutoCompletion(entry);
	autoCompletion.setList(list);

	// Ctrl+Space and a plain space are the keystrokes that make the auto-completion append to the
	// entry.
	AWTKeyStroke[] keyStrokes = {
	    AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK),
	    AWTKeyStroke.getAWTKeyStroke(' ')
	};

	autoCompletion.setAppendKeyStrokes(keyStrokes);
    }

    public void actionPerformed(ActionEvent e)
    {
	String cmd = e.getActionCommand();

	if ( "ok".equals(cmd) ) // Not I18N.
	    ok();
	else if ( "cancel".equals(cmd) ) // Not I18N.
	    cancel();
    }

    public void mouseClicked(MouseEvent e)
    {
	// A single click confirms at once. JList.locationToIndex returns -1 only when the list is
	// empty, and a click below the last row maps to the nearest cell.
	if ( e.getClickCount() == 1 ) {
	    Point p = e.getPoint();
	    int m = list.locationToIndex(p);
	    if ( m >= 0 ) {
		Object choice = list.getModel().getElementAt(m);
		String str = AutoCompletion.toString(choice);

		// Items with no string form are ignored rather than confirmed.
		if ( str != null ) {
		    autoCompletion.setEntry(str);
		    ok();
		}
	    }
	}
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Resolves the entry text to a field choice. Regular choices match by label prefix. Failing
     * that, the text must parse as a qualified name, resolved against the container element, and
     * belong to a wildcard's name class. On failure the entry is flagged and the chooser stays
     * open.
     */
    private void ok()
    {
	String name = entry.getText().trim();
	if ( name.length() == 0 ) {
	    DialogUtil.badField(entry);
            return;
        }

	FieldChoice choice = null;
	String reason = null;

        // Relies on fillForm having installed a ChoicesBase. getAll returns the full list, not the
        // filtered one shown.
        FieldChoice[] allFields = (FieldChoice[])
	    ((ChoicesBase) autoCompletion.getChoices()).getAll();
        // After the loop, k indexes the first wildcard, or equals allFields.length when there is
        // none.
        int k = 0; 

        for ( ; k < allFields.length; ++k ) {
            FieldChoice field = allFields[k];

            if ( field.wildcard )
                // Wildcards are always listed last.
                break;

            // For convenience, we accept incomplete names here.
            if ( field.label.startsWith(name) ) {
                choice = field;
                break; // for
	    }
	}

        // Wildcards are only tried when no regular label matched and at least one wildcard exists.
        if ( choice == null && k < allFields.length ) {
            Name qname = Name.parse(name, false, context);

            if ( qname != null ) {
                // Though qname belongs to a wildcard create a copy of the
                // corresponding field choice :-)

                for ( ; k < allFields.length; ++k ) {
                    FieldChoice field = allFields[k];
                    NameClass nc = field.field.getFieldNameClass();

                    if ( nc != null && nc.containsName(qname) ) {
                        // The shared wildcard choice is copied so that setting its name leaves the
                        // list entry unchanged.
                        choice = field.copy();
                        choice.name = qname;
                        break; // for
                    }
                }

                if ( choice == null )
                    reason = Msg.msg("FC.notMatchedByAWildcard", name);
	    }
            else
                reason = Msg.msg("FC.malformedQName", name);
        }

	if ( choice == null ) {
	    DialogUtil.badField(entry);

	    // With no wildcards, reason stays null, so only the entry is flagged and no alert is
	    // shown.
	    if ( reason != null )
		Alert.showError(this, reason);

	    return;
	}

	done(choice);
    }

    private void cancel()
    {
	done(null);
    }

    // A choice == null means cancelled.

    private void done(FieldChoice choice)
    {
	// The form is cleared and disabled before listeners run, so a listener may call fillForm again
	// without it being undone.
	clearForm();

	FieldChooserEvent event = new FieldChooserEvent(this, choice);
	fireFieldSelected(event);
    }

    private void fireFieldSelected(FieldChooserEvent e)
    {
	Object[] listeners = listenerList.getListenerList();

	// EventListenerList stores (class, listener) pairs. Walking backward from the last pair
	// notifies the most recently added listener first.
	for ( int i = listeners.length - 2; i >= 0; i -= 2 ) {
	    if ( listeners[i] == FieldChooserListener.class ) {
		((FieldChooserListener) listeners[i+1]).fieldSelected(e);
	    }
	}
    }

    /**
     * Returns the OK button in this field chooser.
     */
    public JButton getOKButton()
    {
	return okButton;
    }

    /**
     * Returns the entry text field in this field chooser.
     */
    public JTextField getTextField()
    {
	return entry;
    }

    /**
     * Adds a FieldChooserListener to this field chooser.
     *
     * @param l the FieldChooserListener to add
     */
    public void addFieldChooserListener(FieldChooserListener l)
    {
	listenerList.add(FieldChooserListener.class, l);
    }

    /**
     * Removes a FieldChooserListener from this field chooser.
     *
     * @param l the FieldChooserListener to remove
     */
    public void removeFieldChooserListener(FieldChooserListener l)
    {
	listenerList.remove(FieldChooserListener.class, l);
    }

    /**
     * Enables every control, which clearForm disabled, and installs the choice list. The
     * auto-completion preference picks between the filtered and the full list.
     */
    public void fillForm(FieldChoice[] choices, Element containerElem)
    {
	context = containerElem;

	cancelButton.setEnabled(true);
	okButton.setEnabled(true);

	entry.setEnabled(true);
	entry.setEditable(true);
	entry.setText("");

	list.setEnabled(true);

	ChoicesBase c;
	if ( AutoCompletion.getPreferMinimalChoices() )
	    c = new MinimalChoices(choices);
	else
	    c = new SimpleChoices(choices);

	autoCompletion.setChoices(c);

	// A single choice is pre-filled and selected, so typing replaces it and RETURN confirms it.
	if ( choices.length == 1 && choices[0].isPossibleChoice() ) {
	    // Almost always useful (the only choice is selected automatically in
	    // autoCompletion.suggest()).

	    autoCompletion.setEntry(choices[0].label);
	    entry.selectAll();
	}

	autoCompletion.suggest();
    }

    public void clearForm()
    {
	context = null;

	autoCompletion.setChoices(null);

	list.setListData(NO_DATA);
	list.setEnabled(false);

	entry.setText("");
	entry.setEditable(false);
	entry.setEnabled(false);

	okButton.setEnabled(false);
	cancelButton.setEnabled(false);
    }

    // A choice list which always contains all the field choices. Typing a
    // prefix only selects the first matching field choice.

    private static final class SimpleChoices extends ChoicesBase
    {
	public SimpleChoices(FieldChoice[] list)
	{
	    super(list);
	}

	public boolean choiceListDependsOnPrefix()
	{
	    return false;
	}

	public void getChoices(String prefix, AutoCompletion.ChoiceList result)
	{
	    result.list = list;
	    // first is an index into result.list, and -1 means no row is selected.
	    result.first = -1; // Nothing selected to start with.

	    if ( prefix.length() == 0 ) {
		// Optim.
		return;
	    }

	    int k = 0;

	    for ( ; k < list.length; ++k ) {
		FieldChoice field = list[k];

		if ( field.wildcard )
		    // Wildcards are always listed last.
		    break;

		if ( field.label.startsWith(prefix) ) {
		    result.first = k;
		    return;
		}
	    }

	    // A wildcard is selected only when no label matched and the prefix is a valid XML name.
	    if ( k < list.length && XMLUtil.isName(prefix) ) {
		// Select the first wildcard.
		result.first = k;
		return;
	    }
	}
    }

    // A choice list which only contains the field choices whose label starts
    // with the typed prefix, followed by all the wildcards when this prefix is
    // a valid XML name.

    private static final class MinimalChoices extends ChoicesBase
    {
	public MinimalChoices(FieldChoice[] list)
	{
	    super(list);
	}

	public boolean choiceListDependsOnPrefix()
	{
	    // In order to display a minimal choice list.
	    return true;
	}

	public void getChoices(String prefix, AutoCompletion.ChoiceList result)
	{
	    if ( prefix.length() == 0 ) {
		result.list = list;
		result.first = -1; // Nothing selected

		return;
	    }

	    int k = 0;
	    // Sized for the worst case and trimmed below. With 5 choices of which 2 match, n is 2 and
	    // a 2-element array is returned.
	    FieldChoice[] minimalList = new FieldChoice[list.length];
	    int n = 0;

	    for ( ; k < list.length; ++k ) {
		FieldChoice field = list[k];

		if ( field.wildcard )
		    // Wildcards are always listed last.
		    break;

		if ( field.label.startsWith(prefix) )
		    minimalList[n++] = field;
	    }

	    if ( k < list.length && XMLUtil.isName(prefix) ) {
		// All the wildcards are candidates.
		for ( ; k < list.length; ++k )
		    minimalList[n++] = list[k];
	    }

	    if ( n != minimalList.length ) {
		FieldChoice[] tmpList = new FieldChoice[n];
		System.arraycopy(minimalList, 0, tmpList, 0, n);
		minimalList = tmpList;
	    }

	    result.list = minimalList;
	    // The first remaining entry is preselected.
	    result.first = (n > 0) ? 0 : -1; // Nothing selected if minimalList empty.
	}
    }

    // Common functionality for the above 2 choice list implementations.

    private abstract static class ChoicesBase implements AutoCompletion.Choices
    {
	// Actual content of the list. Not sorted.
	protected FieldChoice[] list;

	protected ChoicesBase(FieldChoice[] list)
	{
	    this.list = list;
	}

	// Returns all the field choices specified at construction time.
	public Object[] getAll()
	{
	    return list;
	}
    }

    private static final class RendererImpl extends DefaultListCellRenderer
    {
	private Font normalFont = null;
	private Font boldFont = null;
	private Font italicFont = null;

	public Component getListCellRendererComponent(JList list,
	    Object value, int index, boolean isSelected, boolean hasFocus)
	{
	    super.getListCellRendererComponent(
		list, value, index, isSelected, hasFocus);

	    FieldChoice choice = (FieldChoice) value;
	    // Wildcards are drawn disabled, because they stand for any matching name rather than one
	    // selectable field.
	    this.setEnabled(!choice.wildcard);

	    // Fonts are derived once, from the list's font at the first paint.
	    if ( normalFont == null ) {
		Font font = list.getFont();

		normalFont = new Font(font.getFamily(), Font.PLAIN, font.getSize());
		boldFont = new Font(font.getFamily(), Font.BOLD, font.getSize());
		italicFont = new Font(font.getFamily(), Font.ITALIC, font.getSize());
	    }

	    Font f;
	    if ( choice.text || choice.wildcard )
		f = boldFont;
	    else if ( choice.template != null )
		f = italicFont;
	    else
		f = normalFont;

	    this.setFont(f);
	    return this;
	}
    }

    private static final Object[] NO_DATA = new Object[0];
}
