package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.AutoCompletion;
import com.obdelio.xmledit.guiutil.BrowseButton;
import com.obdelio.xmledit.guiutil.Clipboard;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.EditText;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.guiutil.MultiLineJLabel;
import com.obdelio.xmledit.guiutil.ThinBorder;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDREFType;
import com.obdelio.xmledit.xsd.datatype.IDType;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class AttributeEditor extends JPanel
    implements TableModelListener, CellEditorListener, ListSelectionListener,
	       FocusListener, ActionListener, MouseListener
{
    private JButton cancelButton;
    private JButton okButton;
    private JTextField nameField;
    private AutoCompletion nameAutoCompletion;
    private NameChoices nameChoices;
    /*package*/ JButton removeButton;
    private JTextField valueField;
    private AutoCompletion valueAutoCompletion;
    private JButton listButton;
    private BrowseButton browseButton;
    private JTextField valueTypeField;
    private JTextField defaultValueField;
    private AttributeTableModel attributeTableModel;
    private JTable table;
    private JScrollPane scrollPane;

    private EventListenerList listenerList = new EventListenerList();

    private JPopupMenu popupMenu = null;
    private String form2FilledFor = null;

    /* Used when a value may contain spaces: only Ctrl+Space appends. */
    private static final AWTKeyStroke keyStrokes1[] = {
	AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,
				     KeyEvent.CTRL_MASK)
    };

    /**
     * Here both Ctrl+Space and a plain space append.
     */
    private static final AWTKeyStroke keyStrokes2[] = {
	AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,
				     KeyEvent.CTRL_MASK),
	AWTKeyStroke.getAWTKeyStroke(' ')
    };

    private static final String requiredLabel = Msg.msg("AE.required");
    private static final String fixedLabel = Msg.msg("AE.fixed");

    public AttributeEditor()
    {
	this(true);
    }

    public AttributeEditor(boolean stacked)
    {
	setLayout(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 2;
	gbc.insets.left = 2;
	gbc.insets.right = 2;

	attributeTableModel = new AttributeTableModel();
	attributeTableModel.addTableModelListener(this);

	table = new Table(attributeTableModel);
	table.setRowSelectionAllowed(true);
	table.setColumnSelectionAllowed(false);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
	table.setShowGrid(true);
	table.getSelectionModel().addListSelectionListener(this);
	table.addMouseListener(this);

	TableColumnModel tcm = table.getColumnModel();
	FontMetrics fm = table.getFontMetrics(table.getFont());
	// Widths derive from the width of 12 digits. The attribute column is w wide, the value column
	// 2w, and the scroll pane 3 * (w + 5) wide and 21 text lines high.
	int w = fm.stringWidth("123456789012");

	TableColumn tc1 = tcm.getColumn(0);
	tc1.setHeaderValue(Msg.msg("AE.attributeHeader"));
	tc1.setPreferredWidth(w);
	tc1.setResizable(true);

	AttributeCellRenderer acr = new AttributeCellRenderer();
	tc1.setCellRenderer(acr);
	AttributeCellEditor ace = new AttributeCellEditor();
	tc1.setCellEditor(ace);
	ace.addCellEditorListener(this);

	TableColumn tc2 = tcm.getColumn(1);
	tc2.setHeaderValue(Msg.msg("AE.valueHeader"));
	tc2.setPreferredWidth(2 * w);
	tc2.setResizable(true);
	tc2.setCellRenderer(acr);
	tc2.setCellEditor(ace);

	scrollPane = new JScrollPane(table);
	scrollPane.setPreferredSize(new Dimension(3 * (w + 5),
						  21 * fm.getHeight()));

	// When stacked, the table takes row 0, above the button row, the value row and the information
	// fields. Otherwise those take rows 0 to 2 and the table goes to row 3.
	gbc.gridx = 0;
	if (stacked) 
	    gbc.gridy = 0;
	else {
	    gbc.gridy = 3;
	    gbc.insets.bottom = 2;
	}
	gbc.gridwidth = 2;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 3.0;
	gbc.weighty = 1.0;
	add(scrollPane, gbc);

	////////////////////////////////////////////////////////////////////////

	JPanel p1 = new JPanel(new GridBagLayout());
	if (stacked) 
	    gbc.gridy++;
	else {
	    gbc.gridy = 0;
	    gbc.insets.bottom = 0;
	}
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weighty = 0.0;
	add(p1, gbc);

	JPanel p2 = new JPanel(new GridBagLayout());
	gbc.gridy++;
	add(p2, gbc);

	Color bg = getBackground();
	Color fg = MultiLineJLabel.getLabelForeground();
	Font f = MultiLineJLabel.getLabelFont();
	// Information text is two points smaller but never below 10. For example, 12 becomes 10, and
	// so does 11.
	f = new Font(f.getFamily(), 
		     f.getStyle(),
		     Math.max(10, f.getSize() - 2));

	valueTypeField = new InformationField(f, fg, bg);
	gbc.gridy++;
	gbc.gridwidth = 1;
	gbc.weightx = 1.0;
	gbc.insets.right = 0;
	if (stacked)
	    gbc.insets.bottom = 2;
	add(valueTypeField, gbc);

	defaultValueField = new InformationField(f, fg, bg);
	gbc.gridx++;
	gbc.weightx = 2.0;
	gbc.insets.right = 2;
	add(defaultValueField, gbc);

	gbc = new GridBagConstraints();

	cancelButton = new JButton(new ImageIcon(ImageResource.get
	    (AttributeEditor.class, "cancel.gif")));

	DialogUtil.setIconic(cancelButton);

	StringBuffer tip = new StringBuffer(Msg.msg("AE.cancelToolTip"));
	tip.append(" [");
	tip.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
	tip.append(']');
	cancelButton.setToolTipText(tip.toString());
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	gbc.gridx = 0;
	gbc.gridy = 0;
	p1.add(cancelButton, gbc);

	okButton = new JButton(new ImageIcon(ImageResource.get
	    (AttributeEditor.class, "ok.gif")));

	DialogUtil.setIconic(okButton);
	
	tip = new StringBuffer(Msg.msg("AE.okToolTip"));
	tip.append(" [");
	tip.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
	tip.append(']');
	okButton.setToolTipText(tip.toString());

	okButton.setActionCommand("ok");
	okButton.addActionListener(this);
	gbc.gridx++;
	gbc.insets.left = 2;
	p1.add(okButton, gbc);

	nameField = new JTextField();
	// Enter in the name field only moves focus to the value field; it does not commit.
	nameField.setActionCommand("set");
	nameField.addActionListener(this);
	gbc.gridx++;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	p1.add(nameField, gbc);

	nameAutoCompletion = new AutoCompletion(nameField);
	nameAutoCompletion.setAppendKeyStrokes(keyStrokes2);

	nameChoices = new NameChoices(attributeTableModel);

	removeButton = new JButton(new ImageIcon
	    (ImageResource.get(AttributeEditor.class, "removecombo.gif")));

	DialogUtil.setIconic(removeButton);

	removeButton.setToolTipText(Msg.msg("AE.removeToolTip"));
	removeButton.setActionCommand("remove");
	removeButton.addActionListener(this);
	gbc.gridx++;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0.0;
	p1.add(removeButton, gbc);
	// A popup trigger on the remove button shows the attribute popup menu.
	removeButton.addMouseListener(new MouseAdapter()
	{
	    public void mousePressed(MouseEvent event)
	    {
		// Press and release are both checked because the popup trigger may come on either,
		// depending on the platform. The menu state comes from a silent check of the typed name.
		if (event.isPopupTrigger())
		    getPopupMenu(validateForm(false, false))
			.show(removeButton, event.getX(), event.getY());
	    }

	    public void mouseReleased(MouseEvent event)
	    {
		if (event.isPopupTrigger())
		    getPopupMenu(validateForm(false, false))
			.show(removeButton, event.getX(), event.getY());
	    }
	});

	gbc = new GridBagConstraints();

	valueField = new JTextField();
	valueField.addFocusListener(this);
	// Enter in the value field commits, like the OK button.
	valueField.setActionCommand("ok");
	valueField.addActionListener(this);
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	p2.add(valueField, gbc);

	valueAutoCompletion = new AutoCompletion(valueField);

	listButton = new JButton(new ImageIcon(ImageResource.get
	    (AttributeEditor.class, "list.gif")));

	DialogUtil.setIconic(listButton);

	listButton.setToolTipText(Msg.msg("AE.listToolTip"));
	listButton.setActionCommand("list");
	listButton.addActionListener(this);
	gbc.gridx++;
	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0.0;
	gbc.insets.left = 2;
	p2.add(listButton, gbc);

	browseButton = new BrowseButton();
	browseButton.setActionCommand("browse");
	browseButton.addActionListener(this);
	gbc.gridx++;
	p2.add(browseButton, gbc);

	enableForm();
    }

    final JPopupMenu getPopupMenu(AttributeInfo ai)
    {
	if (popupMenu == null) {
	    popupMenu = new JPopupMenu();

	    JMenuItem mi;

	    mi = popupMenu.add(Msg.msg("AE.cut"));
	    mi.addActionListener(this);
	    mi.setActionCommand("cut");

	    mi = popupMenu.add(Msg.msg("AE.copy"));
	    mi.addActionListener(this);
	    mi.setActionCommand("copy");

	    mi = popupMenu.add(Msg.msg("AE.paste"));
	    mi.addActionListener(this);
	    mi.setActionCommand("paste");

	    popupMenu.addSeparator();

	    mi = popupMenu.add(Msg.msg("AE.remove"));
	    mi.addActionListener(this);
	    mi.setActionCommand("remove");

	    mi = popupMenu.add(Msg.msg("AE.forceRemove"));
	    mi.addActionListener(this);
	    mi.setActionCommand("forceRemove");
	}

	// Index 3 is the separator, so the two remove items are at 4 and 5.
	JMenuItem mi1 = (JMenuItem) popupMenu.getComponent(0);
	JMenuItem mi2 = (JMenuItem) popupMenu.getComponent(1);
	JMenuItem mi3 = (JMenuItem) popupMenu.getComponent(2);
	JMenuItem mi4 = (JMenuItem) popupMenu.getComponent(4);
	JMenuItem mi5 = (JMenuItem) popupMenu.getComponent(5);

	// Copy needs only a set value, so it stays available even when the form is disabled. Cut and
	// plain remove are also refused for required attributes, while force remove is not.
	boolean fill = (ai != null && ai.value != null);

	mi2.setEnabled(fill);

	if (! formIsEnabled()) {
	    mi1.setEnabled(false);
	    mi3.setEnabled(false);
	    mi4.setEnabled(false);
	    mi5.setEnabled(false);
	} else {
	    boolean enable = (fill && ! ai.required);
	    mi1.setEnabled(enable);

	    mi3.setEnabled(Clipboard.isSet(this));

	    mi4.setEnabled(enable);

	    mi5.setEnabled(fill);
	}

	return popupMenu;
    }

    //--FocusListener-----------------------------------------------------

    public void focusGained(FocusEvent e)
    {
	if (! valueField.isEnabled())
	    return;

	// Refill the value part of the form if it does not match the name.
	if (form2FilledFor == null || 
	    ! form2FilledFor.equals(nameField.getText().trim())) {

	    AttributeInfo ai = validateForm(false, false);

	    if (ai != null)
		fillForm2(ai);
	    else {
		// clearForm2 empties the value field, so the typed value is saved first and put back when
		// the name matches no attribute.
		String value = valueField.getText();
		clearForm2(); // valueField.setText("") !
		valueAutoCompletion.setEntry(value);
	    }
	}
    }

    public void focusLost(FocusEvent e) {}

    //--ActionListener----------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
	String command = e.getActionCommand();

	if (command.equals("set"))
	    setAction();
	else if (command.equals("ok"))
	    okAction();
	else if (command.equals("cancel"))
	    cancelAction();
	else if (command.equals("remove"))
	    removeAction(false);
	else if (command.equals("forceRemove"))
	    removeAction(true);
	else if (command.equals("list"))
	    listAction();
	else if (command.equals("browse"))
	    browseAction();
	else if (command.equals("cut"))
	    cutAction();
	else if (command.equals("copy"))
	    copyAction();
	else if (command.equals("paste"))
	    pasteAction();
    }

    //--TableModelListener------------------------------------------------

    public void tableChanged(TableModelEvent e)
    {
	// The rows may no longer match the form, so the form is cleared and its enabled state
	// recomputed.
	clearForm();
        enableForm();
    }

    //--CellEditorListener------------------------------------------------

    public void editingStopped(ChangeEvent e)
    {
	AttributeCellEditor ace = (AttributeCellEditor) e.getSource();
	AttributeInfo ai = ace.getEditedAttributeInfo();
	String oldValue = ace.getInitialAttributeValue();

	ElementEditor ee = attributeTableModel.getElementEditor();
	Element element = ee.getEditedElement();

	// Event kind 1, with false as the last argument for table edits. The form's own actions pass
	// true.
	fireAttributeEdited(new AttributeEditorEvent
			    (this, 1, element, ai.name, 
			     oldValue, ai.value, false));
    }

    public void editingCanceled(ChangeEvent e)
    {
	ElementEditor ee = attributeTableModel.getElementEditor();
	Element element = ee.getEditedElement();

	fireAttributeEdited(new AttributeEditorEvent
			    (this, 0, element, null, 
			     null, null, false));
    }

    //--ListSelectionListener---------------------------------------------

    public void valueChanged(ListSelectionEvent e) 
    {
	// Act only on the final event of a selection change.
	if (e.getValueIsAdjusting())
	    return;

	AttributeInfo ai;
	int row = table.getSelectedRow();
	int column = table.getSelectedColumn();
	// getValueAt may return null for a cell, which clears the form just as no selection does.
	if (row >= 0 && column >= 0 && 
	    (ai = (AttributeInfo) attributeTableModel.getValueAt(row, 
						  column)) != null)
	    fillForm(ai);
	else
	    clearForm();
    }

    //--MouseListener-----------------------------------------------------

    public void mousePressed(MouseEvent e) 
    {
	showPopupMenu(e);
    }

    public void mouseReleased(MouseEvent e) 
    {
	showPopupMenu(e);
    }

    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    private void showPopupMenu(MouseEvent e)
    {
	if (e.isPopupTrigger()) {
	    Point pt = e.getPoint();
	    int row = table.rowAtPoint(pt);
	    if (row < 0)
		return;

	    // Select the clicked row first so the form shows the attribute the menu acts on.
	    if (table.getSelectedRow() != row)
		table.changeSelection(row, 0, false, false);

	    AttributeInfo ai = (AttributeInfo) 
		attributeTableModel.getValueAt(row, 0);

	    JPopupMenu menu = getPopupMenu(ai);
	    menu.show(table, pt.x, pt.y);
	}
    }
    
    //--Events------------------------------------------------------------

    public void addAttributeEditorListener(AttributeEditorListener l)
    {
	listenerList.add(AttributeEditorListener.class, l);
    }

    public void removeAttributeEditorListener(AttributeEditorListener l)
    {
	listenerList.remove(AttributeEditorListener.class, l);
    }

    private void fireAttributeEdited(AttributeEditorEvent event)
    {
	Object listeners[] = listenerList.getListenerList();
	// The listener list holds class and listener pairs. Walking it backwards notifies the most
	// recently added listener first.
	for (int i = listeners.length-2; i >= 0; i -= 2) {
	    if (listeners[i] == AttributeEditorListener.class) 
		((AttributeEditorListener) listeners[i+1]).
		    attributeEdited(event);
	}
    }

    public JButton getOKButton()
    {
	return okButton;
    }

    public JTextField getNameTextField()
    {
	return nameField;
    }

    public void setDocument(Document doc)
    {
        attributeTableModel.setDocument(doc);
    }

    public Document getDocument()
    {
        return attributeTableModel.getDocument();
    }

    public void setElement(Element element)
    {
        attributeTableModel.setElement(element);
    }

    public void resetElement()
    {
	attributeTableModel.resetElement();
    }

    public Element getElement()
    {
        return attributeTableModel.getElement();
    }

    public void setEditable(boolean editable) 
    { 
        attributeTableModel.setEditable(editable);
	enableForm();
    }

    public boolean isEditable() 
    { 
        return attributeTableModel.isEditable();
    }

    private void enableForm()
    {
	boolean enable = formIsEnabled();
	
	cancelButton.setEnabled(enable);
	okButton.setEnabled(enable);

	nameField.setEnabled(enable);
	nameAutoCompletion.setChoices(enable ? nameChoices : null);

	removeButton.setEnabled(enable);

	valueField.setEnabled(enable);
	listButton.setEnabled(enable);
	browseButton.setEnabled(enable);
    }

    /**
     * The form is usable only when the model is editable and the element editor allows editing the
     * element.
     */
    private boolean formIsEnabled()
    {
        return (attributeTableModel.isEditable() &&
	    attributeTableModel.getElementEditor().canEditElement());
    }

    private void clearForm()
    {
	// Cancel any editing first so that a pending cell edit is dropped, not committed.
	TableCellEditor editor = table.getCellEditor();
	if (editor != null)
	    editor.cancelCellEditing();

	table.clearSelection();
	ensureRowIsVisible(table, 0);

	nameAutoCompletion.setEntry("");
	clearForm2();
    }

    private final static void ensureRowIsVisible(JTable table, int row)
    {
	Rectangle r = table.getCellRect(row, 0, true);
	// Force at least 1x1 so that a zero-sized cell rectangle still scrolls the table to the top.
	if (r.width <= 0) r.width = 1;
	if (r.height <= 0) r.height = 1;
	table.scrollRectToVisible(r); 
    }

    private void clearForm2()
    {
	form2FilledFor = null;

	valueAutoCompletion.setChoices(null);
	valueAutoCompletion.setEntry("");
	valueTypeField.setText("");
	defaultValueField.setText("");
    }

    private void fillForm(AttributeInfo ai)
    {
        nameAutoCompletion.setEntry(ai.label);
        fillForm2(ai);
    }

    /**
     * Records ai's label so that focusGained can tell whether the value part still matches the
     * name field.
     */
    private void fillForm2(AttributeInfo ai)
    {
	form2FilledFor = ai.label;

        AttributeType at = ai.type;
        DataType dt = at.getAttributeDataType();

	Element element = attributeTableModel.getElement();

	AutoCompletion.MinimalChoices choices = null;
        Data values[] = dt.getEnumeratedValues();
        if (values != null) {
            EnumChoices ec = new EnumChoices(values, element);
	    choices = ec;
	    // If any enumerated value contains a space, only Ctrl+Space appends a choice, so a plain
	    // space can still be typed.
	    valueAutoCompletion.setAppendKeyStrokes(ec.containWhitespaces() ?
						    keyStrokes1 : keyStrokes2);
	} else if (dt instanceof IDREFType ||
		   dt instanceof IDType ||
		   dt instanceof IDREFSType) {
	    DocumentType docType = DocumentTypeUtil.getDocumentType(element);

	    // ID choices are offered only for constrained document types; otherwise there is no
	    // completion list.
	    if (DocumentTypeUtil.isConstrainedDocumentType(docType)) {
		Document doc = element.getDocument();
		choices = new IDChoices(doc, docType);
		// IDREFS values are space-separated lists, so a plain space must stay typeable there.
		valueAutoCompletion.setAppendKeyStrokes
		    (dt instanceof IDREFSType ? keyStrokes1 : keyStrokes2);
	    }
	}

	valueAutoCompletion.setChoices(choices);

        boolean isBase64 = (dt instanceof Base64BinaryType ||
			    dt instanceof HexBinaryType);

	// Binary values are never shown in the field.
	if (ai.value != null && ! isBase64) {
            valueAutoCompletion.setEntry(ai.value);
            valueField.selectAll();
        } else {
            valueAutoCompletion.setEntry("");
        }

        String label = dt.getDataTypeLabel(element);
        if (label != null && label.length() != 0) {
            valueTypeField.setText(label);
            valueTypeField.setCaretPosition(0);
        } else {
            valueTypeField.setText("");
        }

        StringBuffer sb = new StringBuffer();
        if (ai.required)
            sb.append(requiredLabel);

        // A fixed value takes precedence, and the default value is looked up only when there is
        // none. The text reads as the required label, then the fixed label, then the quoted value,
        // each part only when present.
        Data fixed = at.getAttributeFixedValue();
        if (fixed != null) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(fixedLabel);
        } else
            fixed = at.getAttributeDefaultValue();

        if (fixed != null) {
            if (sb.length() > 0)
                sb.append(' ');

            sb.append('"');

            label = fixed.formatData(element);
            // Long values are cut to 1020 characters plus " ...". For example, a 3000-character
            // default shows as 1024 characters between the quotes.
            if (label.length() > 1024)
                sb.append(label.substring(0, 1020)).append(" ...");
            else
                sb.append(label);

            sb.append('"');
        }

        defaultValueField.setText(sb.toString());
        if (sb.length() != 0)
            defaultValueField.setCaretPosition(0);
    }

    /**
     * Resolves the name field to an attribute entry. When validateValue is set, it also normalizes
     * and checks the value field into that entry. Returns null on any failure; reportError only
     * decides whether the bad field is flagged and an alert shown.
     */
    final AttributeInfo validateForm(boolean validateValue,
				     boolean reportError)
    {
	String name = nameField.getText().trim();

	if (name.length() == 0) {
	    if (reportError)
		DialogUtil.badField(nameField);
	    return null;
	}

	AttributeInfo ai = null;
	AttributeInfo list[] = attributeTableModel.getAttributeInfo();
	int exists = attributeTableModel.getRowCount();

	for (int i = 0; i < exists; ++i) {
	    AttributeInfo ai2 = list[i];
	    if (ai2.label.equals(name)) {
		// Work on a copy so that setting name, type or value below leaves the model's entries
		// unchanged.
		ai = ai2.copy();
		break;
	    }
	}

	String message = null;

	// Entries from getRowCount() up are wildcard entries. The typed name is matched against each
	// one's name class, and it is parsed only once and only if such entries exist.
	if (ai == null) {
	    // Not a listed attribute: try the remaining (wildcard) entries.

	    Name name2 = null;

	    for (int i = exists; i < list.length; ++i) {
		AttributeInfo ai2 = list[i];

		if (name2 == null) {
		    Element element = attributeTableModel.getElement();
		    name2 = Name.parse(name, true, element);

		    // A name that does not parse as a qualified name is still taken as a plain name, but
		    // only when the element is not namespace-aware and the text is a valid XML name.
		    if (name2 == null) {
			if (DocumentTypeUtil.isNamespaceAware(element) ||
			    ! XMLUtil.isName(name)) {
			    message = Msg.msg("AE.malformedQName", name);
			    break;
			} else {
			    name2 = Name.get(name);
			}
		    }
		}

		if (ai2.field.getFieldNameClass().containsName(name2)) {
		    ai = ai2.copy();
		    ai.name = name2;
		    ai.type = attributeTableModel.getElementEditor().
			getAttributeType(ai.field, ai.name);
		    break;
		}
	    } // for

	    if (name2 != null && ai == null)
		message = Msg.msg("AE.notMatchedByAWildcard", name);
	}

	if (ai == null) {
	    if (reportError) {
		DialogUtil.badField(nameField);
		if (message != null)
		    Alert.showError(this, message);
	    }

	    return null;
	}

	if (validateValue) {
	    DataType dt = ai.type.getAttributeDataType();

	    String value = valueField.getText();
	    value = dt.normalizeWhiteSpace(value);

	    // Binary values cannot be typed. Only an empty field passes, and any other text is
	    // rejected.
	    if (dt instanceof Base64BinaryType ||
		dt instanceof HexBinaryType) {
		
		message = (value.length() == 0) ? null :
		    Msg.msg("AE.cannotTypeBinaryValue");
	    } else {
		message = attributeTableModel.
		    getElementEditor().checkAttributeValue(ai.type, value);
	    }

	    if (message != null) {
		if (reportError) {
		    DialogUtil.badField(valueField);
		    Alert.showError(this, message);
		}

		return null;
	    }

	    ai.value = value;
	}

	return ai;
    }

    private void setAction()
    {
	valueField.requestFocus();
    }

    /**
     * Also reached when OK or remove changes nothing. It reports event kind 0 with no name or
     * values.
     */
    private void cancelAction()
    {
	clearForm();

	fireAttributeEdited(new AttributeEditorEvent(
	    this, 0,
	    attributeTableModel.getElementEditor().getEditedElement(),
	    null, null, null, true));
    }

    private void okAction()
    {
	AttributeInfo ai = validateForm(true, true);
	if (ai == null)
	    return;
	
	doOKAction(ai);
    }

    private void doOKAction(AttributeInfo ai)
    {
	// If already equal don't call
	// attributeTableModel.getElementEditor().putAttribute().

	ElementEditor ee = attributeTableModel.getElementEditor();
	String oldValue = ee.getAttribute(ai.name);

	// An unchanged value, including both values being null, is handled as a cancel. No edit event
	// is reported and putAttribute is not called.
	if ((ai.value == null && oldValue == null) ||
	    (ai.value != null && ai.value.equals(oldValue))) {
	    cancelAction();
	    return;
	}

	ee.putAttribute(ai.name, ai.value);

	fireAttributeEdited(new AttributeEditorEvent(
	    this, 1,
	    ee.getEditedElement(), ai.name, 
	    oldValue, ai.value, true));
    }

    private void removeAction(boolean force)
    {
	AttributeInfo ai = validateForm(false, true);
	if (ai == null)
	    return;

	doRemoveAction(ai, force);
    }

    private void doRemoveAction(AttributeInfo ai, boolean force)
    {
	ElementEditor ee = attributeTableModel.getElementEditor();

	// force skips the canRemoveAttribute check. The event kind is 3 for a forced removal and 2
	// otherwise.
	if (! force &&
	    ! ee.canRemoveAttribute(ai.name)) {
	    String message = ai.name.format
		(true, attributeTableModel.getElement());
	    message = Msg.msg("AE.mandatoryAttribute", message);

	    getToolkit().beep();
	    Alert.showError(this, message);
	    return;
	}

	String oldValue = ee.removeAttribute(ai.name);

	// A null old value means the attribute was not set, which is handled as a cancel.
	if (oldValue == null) {
	    cancelAction();
	    return;
	}
	
	fireAttributeEdited(new AttributeEditorEvent(
	    this, force ? 3 : 2,
	    ee.getEditedElement(), ai.name, 
	    oldValue, null, true));
    }	

    private void listAction()
    {
	AttributeInfo ai = validateForm(false, true);
	if (ai == null)
	    return;

	DataType dt = ai.type.getAttributeDataType();
        boolean isBase64 = (dt instanceof Base64BinaryType ||
			    dt instanceof HexBinaryType);

	Element element = attributeTableModel.getElement();
	String value0;

	// For binary types the field is kept empty, so the starting value is the attribute's current
	// value from the copied entry, not the field text. An empty start falls back to the formatted
	// default value.
	if (SetAttributeValue.canSetValue(element, dt)) {
	    value0 = isBase64 ? ai.value : 
		valueField.getText().trim();

	    if (value0 == null || value0.length() == 0) {
                Data dv = ai.type.getAttributeDefaultValue();
                if (dv != null)
                    value0 = dv.formatData(element);
            }

	    value0 = 
		SetAttributeValue.setValue(this, element, ai.name, 
					   value0, dt);
	} else {
	    value0 = valueField.getText().trim();

	    if (value0.length() == 0) {
                Data dv = ai.type.getAttributeDefaultValue();
                if (dv != null)
                    value0 = dv.formatData(element);
            }

	    String title = Msg.msg("AE.valueOfAttribute", 
				   ai.name.format(true, element));
	    value0 = EditText.editText(this, title, value0, false, 5,
				       80
				       );
	}

        if (value0 == null)
            return;

	// A binary value cannot pass through the value field, whose check rejects any non-empty binary
	// text. It is therefore normalized and checked here and then committed directly.
	if (isBase64) {
	    value0 = dt.normalizeWhiteSpace(value0);
	    String message = attributeTableModel.getElementEditor().
		checkAttributeValue(ai.type, value0);

	    if (message != null)
		Alert.showError(this, message);
	    else {
		ai.value = value0;
		doOKAction(ai);
	    }
	} else {
	    // Other values go through the field, so okAction validates them like typed text.
	    valueAutoCompletion.setEntry(value0);
	    okAction();
	}
    }

    private void browseAction()
    {
	AttributeInfo ai = validateForm(false, true);
	if (ai == null)
	    return;

	DataType dt = ai.type.getAttributeDataType();
        boolean isBase64 = (dt instanceof Base64BinaryType ||
			    dt instanceof HexBinaryType);
	// Binary values cannot be set from a browsed selection.
	if (isBase64)
	    return;
	
	Element element = attributeTableModel.getElement();
	URL context = (element == null) ? null : element.getLocation();

	String value0 = browseButton.getSelection(this, context);
	if (value0 == null)
	    return;

	valueAutoCompletion.setEntry(value0);
	okAction();
    }

    private void copyAction()
    {
	AttributeInfo ai = validateForm(false, true);
	if (ai == null)
	    return;
	
	doCopyAction(ai);
    }

    private boolean doCopyAction(AttributeInfo ai)
    {
        if (ai.value != null && ai.value.length() != 0) {
            Clipboard.put(this, ai.value);
            return true;
        }

	return false;
    }

    private void cutAction()
    {
	AttributeInfo ai = validateForm(false, true);
	if (ai == null)
	    return;

	// Remove only when something was copied, so an empty or unset value is left alone. The removal
	// is not forced, so a mandatory attribute is copied but its removal is refused with an error.
	if (doCopyAction(ai))
	    doRemoveAction(ai, false);
    }

    private void pasteAction()
    {
	String value = Clipboard.get(this);
	if (value == null || value.length() == 0)
	    return;

	// Clipboard text starting with an XML declaration is not pasted as a value.
	if (value.startsWith("<?xml")) {
	    return;
	}

	AttributeInfo ai = validateForm(false, true);
	if (ai == null)
	    return;

	DataType dt = ai.type.getAttributeDataType();
        boolean isBase64 = (dt instanceof Base64BinaryType ||
			    dt instanceof HexBinaryType);
	// Binary values cannot be set from pasted text.
	if (isBase64)
	    return;

	valueAutoCompletion.setEntry(value);
	okAction();
    }

    private static final class EnumChoices
	extends AutoCompletion.MinimalChoices
    {
	private boolean containWhitespaces = false;

	public EnumChoices(Data values[], Element element)
	{
	    super(null);
	    String array[] = new String[values.length];
	    for (int i = 0; i < values.length; ++i) {
		String value = values[i].formatData(element);
		array[i] = value;
		// Only the space character is tested, not other whitespace.
		if (! containWhitespaces && value.indexOf(' ') >= 0)
		    containWhitespaces = true;
	    }

	    if (array.length > 1)
		Arrays.sort(array);

	    list = array;
	}

	public boolean containWhitespaces()
	{
	    return containWhitespaces;
	}
    }

    private static final class IDChoices extends AutoCompletion.MinimalChoices
    {
	private Document doc;
	private DocumentType docType;

	public IDChoices(Document doc, DocumentType docType)
	{
	    // list will be initialized lazily.
	    super(null);
	    this.doc = doc;
	    this.docType = docType;
	}

	public Object[] getAll()
	{
	    // The ids are collected on first use and then kept. fillForm2 makes a new instance each
	    // time, so each fill sees the current ids.
	    if (list == null) {
		String ids[] = DocumentTypeUtil.getIds(doc, docType);
		if (ids.length > 1)
		    Arrays.sort(ids);

		list = ids;
	    }

	    return list;
	}
    }

    public static final class NameChoices implements AutoCompletion.Choices 
    {
	private AttributeTableModel attributeTableModel;

	public NameChoices(AttributeTableModel attributeTableModel)
	{
	    this.attributeTableModel = attributeTableModel;
	}

	public void getChoices(String entry, AutoCompletion.ChoiceList cl)
	{
	    // Existing attributes whose label starts with entry, followed,
	    // when entry is a valid name, by all the remaining entries.

	    AttributeInfo choices[] = 
		attributeTableModel.getAttributeInfo();

	    // An empty entry offers every entry, with none preselected.
	    if (entry.length() == 0) {
		cl.list = choices;
		cl.first = -1;
		return;
	    }

	    int exists = attributeTableModel.getRowCount();

	    // Sized for the worst case, where every entry is kept, then trimmed to count.
	    AttributeInfo temporary[] = new AttributeInfo[choices.length];
	    int count = 0;

	    for (int i = 0; i < exists; ++i) {
		AttributeInfo x = choices[i];
		if (x.label.startsWith(entry))
		    temporary[count++] = x;
	    }

	    // Wildcard entries are appended whole after the prefix matches, but only when entry is a
	    // valid XML name.
	    if (exists < choices.length && XMLUtil.isName(entry)) {
		for (int i = exists; i < choices.length; ++i) {
		    AttributeInfo x = choices[i];
		    temporary[count++] = x;
		}
	    }

	    if (count != temporary.length) {
		AttributeInfo x[] = new AttributeInfo[count];
		System.arraycopy(temporary, 0, x, 0, count);
		temporary = x;
	    }

	    cl.list = temporary;
	    cl.first = (count > 0 ? 0 : -1);
	}

	public boolean choiceListDependsOnPrefix()
	{
	    return true;
	}
    }

    private static class Table extends JTable
    {
	public Table(AttributeTableModel model)
	{
	    super(model);
	}

	public boolean editCellAt(int row, int column, EventObject e)
	{
	    TableCellEditor editor = getCellEditor();

	    if (editor != null) {
		// An editor whose cell was not changed is cancelled before another cell is edited, so
		// merely moving reports a cancel instead of an edit.
		if (! ((AttributeCellEditor) editor).cellHasBeenEdited())
		    editor.cancelCellEditing();
	    }
	
	    return super.editCellAt(row, column, e);
	}
    }

    private static class InformationField extends JTextField
    {
	public InformationField(Font f, Color fg, Color bg)
	{
	    setEditable(false);
	    setFocusable(false);

	    setFont(f);
	    setForeground(fg);
	    setBorder(new ThinBorder(bg, false));
	    // A non-null tool tip text registers the field with the tool tip manager, so
	    // getToolTipText below is called.
	    setToolTipText(""); // registerForToolTips
	}

	// No tooltip for texts of at most 10 chars, the text itself up to
	// 40 chars, else the text word-wrapped as HTML.

	public String getToolTipText(MouseEvent event)
	{
	    String text = getText();

	    int n = text.length();
	    if (n <= 10) {
		return null;
	    }

	    if (n <= 40) {
		return text;
	    }

	    StringBuffer formatted = new StringBuffer("<html>");
	    String lines[] = StringUtil.wordWrap(text, 40);

	    for (int i = 0; i < lines.length; ++i) {
		if (i > 0) {
		    formatted.append("<br>\n");
		}

		// Each line is XML-escaped so that its text is not read as HTML markup.
		XMLUtil.escapeXML(lines[i], formatted);
	    }

	    return formatted.toString();
	}
    }
}
