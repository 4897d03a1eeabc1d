package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Editor for namespace preferred prefix pairs.
 *
 */
public class PreferredPrefixEditor
    extends JPanel
    implements ActionListener, ListSelectionListener
{
    /**
     * Keys for getComponentById. Any other value returns null.
     */
    public static final int SCROLL_PANE = 0;
    public static final int TABLE = 1;
    public static final int NAMESPACE_FIELD = 2;
    public static final int DEFAULT_TOGGLE = 3;
    public static final int PREFIX_FIELD = 4;
    public static final int REMOVE_BUTTON = 5;
    public static final int APPLY_BUTTON = 6;
    public static final int CANCEL_BUTTON = 7;    

    //--------------------------------------------------------------------

    /**
     * List of listeners.
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Table model.
     */
    private PreferredPrefixModel model;

    /**
     * Components in the upper area.
     */
    private JScrollPane scrollPane;
    private JTable table;

    /**
     * Components in the lower area.
     */
    private JTextField namespaceField;
    private JCheckBox defaultToggle;
    private JTextField prefixField;
    private JButton removeButton, applyButton, cancelButton;

    //--------------------------------------------------------------------

    private static final String PREFIX_HEADER =
	Msg.msg("PPE.prefixHeader");
    private static final String NAMESPACE_HEADER =
	Msg.msg("PPE.namespaceHeader");

    /**
     * The comparator keeps no state, so one instance is shared by all editors.
     */
    private static PrefixEntryCompare prefixEntryCompare =
	new PrefixEntryCompare();

    //--------------------------------------------------------------------

    /**
     * Creates an initially blank PreferredPrefixEditor.
     */
    public PreferredPrefixEditor()
    {
	setLayout(new BorderLayout(0, 5));

	model = new PreferredPrefixModel();
	table = new JTable(model);

	table.setRowSelectionAllowed(true);
	table.setColumnSelectionAllowed(false);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	table.setShowGrid(true);

	table.getSelectionModel().addListSelectionListener(this);

	TableColumnModel columnModel = table.getColumnModel();
	FontMetrics metrics = table.getFontMetrics(table.getFont());

	TableColumn column = columnModel.getColumn(0);
	column.setHeaderValue(PREFIX_HEADER);

	// Make column at least 8 characters wide.
	int prefixWidth =
	    Math.max(metrics.stringWidth(PREFIX_HEADER) + /* for the grid */5,
		     8 * metrics.charWidth('x'));

	// For example, a 30 px header gives 35 px, and 'x' at 7 px gives 56 px, so the width is 56.
	column.setPreferredWidth(prefixWidth);
	column.setResizable(true);
	column.setCellRenderer(new PrefixRenderer(this));

	column = columnModel.getColumn(1);
	column.setHeaderValue(NAMESPACE_HEADER);

	// Make column at least 60 characters wide.
	int namespaceWidth =
	    Math.max(metrics.stringWidth(NAMESPACE_HEADER) + /* for the grid */5,
		     60 * metrics.charWidth('x'));

	column.setPreferredWidth(namespaceWidth);
	column.setResizable(true);

	scrollPane = new JScrollPane(table);
	// Should be large enough for 10 rows.
	scrollPane.setPreferredSize(
		new Dimension(2 + prefixWidth + 2 + namespaceWidth + 2,
			      2 + 10*(metrics.getHeight() + 2)));

	add(scrollPane, BorderLayout.CENTER);

	JPanel panel = new JPanel(new GridBagLayout());
	panel.setBorder(
		new CompoundBorder(new EtchedBorder(),
				   new EmptyBorder(2, 2, 2, 2)));

	add(panel, BorderLayout.SOUTH);

	GridBagConstraints c = new GridBagConstraints();

	// 6 columns by 3 rows.

	c.gridx = 0;
	// Row 0 holds the label and row 1 the namespace field, each spanning all 6 cells. Row 2 fills
	// the 6 cells with the toggle, prefix label, prefix field and three buttons.
	c.gridwidth = 6;
	c.gridy = 0;
	c.insets.top = 1; c.insets.bottom = 1;
	c.insets.left = 1; c.insets.right = 1;
	c.anchor = GridBagConstraints.WEST;

	JLabel nsLabel =
	    new JLabel(DialogUtil.buttonLabel(
				Msg.msg("PPE.namespaceLabel")));
	DialogUtil.setDisplayedMnemonic(nsLabel,
					Msg.msg("PPE.namespaceLabel"));

	panel.add(nsLabel, c);
	c.gridy++;

	namespaceField = new JTextField();
	// Every input stays disabled until setPreferredPrefix is given a non-null map.
	namespaceField.setEnabled(false);
	// Pressing Enter in this field does the same as the apply button.
	namespaceField.setActionCommand("apply");
	namespaceField.addActionListener(this);

	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;

	panel.add(namespaceField, c);
	c.gridy++;

	nsLabel.setLabelFor(namespaceField);

	defaultToggle =
	    new JCheckBox(DialogUtil.buttonLabel(
				Msg.msg("PPE.defaultToggle")));
	DialogUtil.setMnemonic(defaultToggle,
			       Msg.msg("PPE.defaultToggle"));
	defaultToggle.setEnabled(false);

	c.gridwidth = 1;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0;

	panel.add(defaultToggle, c);
	c.gridx++;

	JLabel label =
	    new JLabel(DialogUtil.buttonLabel(
				Msg.msg("PPE.prefixLabel")));
	DialogUtil.setDisplayedMnemonic(label,
					Msg.msg("PPE.prefixLabel"));

	panel.add(label, c);
	c.gridx++;

	prefixField = new JTextField();
	prefixField.setEnabled(false);
	prefixField.setActionCommand("apply");
	prefixField.addActionListener(this);

	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;

	panel.add(prefixField, c);
	c.gridx++;

	label.setLabelFor(prefixField);

	removeButton =
	    new JButton(
		new ImageIcon(
		    ImageResource.get(
		    (preferredPrefixEditorClass != null) ?
		    preferredPrefixEditorClass :
		    (preferredPrefixEditorClass =
			loadClass("com.obdelio.xmledit.dialog.PreferredPrefixEditor"))
		    ,
		    "remove.gif")));
	DialogUtil.setIconic(removeButton);
	removeButton.setToolTipText(Msg.msg("PPE.removeToolTip"));
	removeButton.setEnabled(false);
	removeButton.setActionCommand("remove");
	removeButton.addActionListener(this);

	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0;

	panel.add(removeButton, c);
	c.gridx++;

	applyButton =
	    new JButton(
		new ImageIcon(
		    ImageResource.get(
		    (preferredPrefixEditorClass != null) ?
		    preferredPrefixEditorClass :
		    (preferredPrefixEditorClass =
			loadClass("com.obdelio.xmledit.dialog.PreferredPrefixEditor"))
		    ,
		    "ok.gif")));
	DialogUtil.setIconic(applyButton);
	applyButton.setToolTipText(Msg.msg("PPE.applyToolTip"));
	applyButton.setEnabled(false);
	applyButton.setActionCommand("apply");
	applyButton.addActionListener(this);

	panel.add(applyButton, c);
	c.gridx++;

	cancelButton =
	    new JButton(
		new ImageIcon(
		    ImageResource.get(
		    (preferredPrefixEditorClass != null) ?
		    preferredPrefixEditorClass :
		    (preferredPrefixEditorClass =
			loadClass("com.obdelio.xmledit.dialog.PreferredPrefixEditor"))
		    ,
		    "cancel.gif")));
	DialogUtil.setIconic(cancelButton);
	cancelButton.setToolTipText(Msg.msg("PPE.cancelToolTip"));
	cancelButton.setEnabled(false);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);

	panel.add(cancelButton, c);
    }

    //--------------------------------------------------------------------

    /**
     * Returns the specified component.
     *
     * @param id identifier of component. One of <code>XXX_YYY</code>
     * constants defined within this class.
     *
     * @return the specified component. null if no such component
     * exists.
     */
    public Component getComponentById(int id)
    {
	switch (id) {
	case SCROLL_PANE:
	    return scrollPane;
	case TABLE:
	    return table;
	case NAMESPACE_FIELD:
	    return namespaceField;
	case DEFAULT_TOGGLE:
	    return defaultToggle;
	case PREFIX_FIELD:
	    return prefixField;
	case REMOVE_BUTTON:
	    return removeButton;
	case APPLY_BUTTON:
	    return applyButton;
	case CANCEL_BUTTON:
	    return cancelButton;
	default:
	    return null;
	}
    }

    //--------------------------------------------------------------------

    // Manage listeners.

    public void addPreferredPrefixEditorListener(PreferredPrefixEditorListener l)
    {
	// Listeners are stored under the listener interface's Class. Removing and firing must use that
	// same key.
	listenerList.add(
	    (preferredPrefixEditorListenerClass != null) ?
		preferredPrefixEditorListenerClass :
		(preferredPrefixEditorListenerClass =
		 loadClass("com.obdelio.xmledit.dialog.PreferredPrefixEditorListener")),
	    l);
    }

    public void removePreferredPrefixEditorListener(
				PreferredPrefixEditorListener l)
    {
	listenerList.remove(
	    (preferredPrefixEditorListenerClass != null) ?
		preferredPrefixEditorListenerClass :
		(preferredPrefixEditorListenerClass =
		 loadClass("com.obdelio.xmledit.dialog.PreferredPrefixEditorListener")),
	    l);
    }

    //--------------------------------------------------------------------

    /**
     * Specifies the preferred prefix map edited by this PreferredPrefixEditor.
     *
     * @param pf the PreferredPrefix to edit.
     */
    public void setPreferredPrefix(PreferredPrefix pf)
    {
	model.setPreferredPrefix(pf);
	// A null map leaves the table with no rows and disables every input.
	enableForm(pf != null);
    }

    private void enableForm(boolean enabled)
    {
	namespaceField.setEnabled(enabled);
	defaultToggle.setEnabled(enabled);
	prefixField.setEnabled(enabled);
	removeButton.setEnabled(enabled);
	applyButton.setEnabled(enabled);
	cancelButton.setEnabled(enabled);
    }

    /**
     * @return the PreferredPrefix map edited by this
     * PreferredPrefixEditor.
     */
    public PreferredPrefix getPreferredPrefix()
    {
	return model.getPreferredPrefix();
    }

    //--------------------------------------------------------------------
    // ActionListener.
    //--------------------------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
	String action = e.getActionCommand();

	if ("remove".equals(action)) {
	    edit(true);
	} else if ("apply".equals(action)) {
	    edit(false);
	} else if ("cancel".equals(action)) {
	    cancel();
	}
    }

    /**
     * Creates, removes or updates an (namespace, preferred
     * prefix) pair.
     */
    private void edit(boolean remove)
    {
	// Remove and apply both require a namespace. Apply also requires a prefix; remove checks the
	// prefix too, because it falls through the same checks.
	String s = namespaceField.getText().trim();
	if (s.length() == 0) {
	    DialogUtil.badField(namespaceField);
	    return;
	}

	Namespace ns = Namespace.get(s);
	// The NONE and XML namespaces are never given an editable prefix.
	if (ns == Namespace.NONE ||
	    ns == Namespace.XML) {
	    DialogUtil.badField(namespaceField);
	    Alert.showError(this, Msg.msg("PPE.nonEditableNS", s));
	    return;
	}

	s = prefixField.getText().trim();
	if (s.length() == 0) {
	    DialogUtil.badField(prefixField);
	    return;
	}
	// The prefix must be an NCName and must not begin with "xml" in any letter case. "XMLfoo" is
	// rejected; "xm" is accepted.
	if (!XMLUtil.isNCName(s)
	    || s.regionMatches(true, 0, "xml", 0, 3)) {
	    DialogUtil.badField(prefixField);
	    Alert.showError(this, Msg.msg("PPE.invalidPrefix", s));
	    return;
	}

	PreferredPrefix pf = model.getPreferredPrefix();
	// The default flag is read before pf.remove, so the event reports the namespace's state before
	// this edit.
	boolean dfault = (pf.getDefaultNamespace() == ns);
	// Apply also starts by removing the pair, then re-adds it below. A null oldPrefix means the
	// namespace was not in the map.
	String oldPrefix = pf.remove(ns);

	boolean newDefault = false;
	String newPrefix = null;
	if (!remove) {
	    newPrefix = pf.add(ns, s);

	    if (defaultToggle.isSelected()) {
		newDefault = true;
		pf.setDefaultNamespace(ns);
	    }
	}

	// Event ids: 1 = added, 2 = removed, 3 = updated.
	PreferredPrefixEditorEvent e = null;
	// Removing a namespace the map does not hold creates no event. In that case cancel() fires id
	// 0 instead.
	if (oldPrefix == null) {// Namespace not recognized.
	    if (newPrefix != null) {// Namespace was added.
		e = new PreferredPrefixEditorEvent(this, 1,
				ns, newPrefix, newDefault,
				null, false);
	    }
	} else {// Namespace recognized.
	    if (newPrefix == null) {// Namespace was removed.
		e = new PreferredPrefixEditorEvent(this, 2,
				ns, newPrefix, newDefault,
				oldPrefix, dfault);
	    } else {// Namespace was just updated.
		e = new PreferredPrefixEditorEvent(this, 3,
				ns, newPrefix, newDefault,
				oldPrefix, dfault);
	    }
	}

	if (e == null) {
	    cancel();
	} else {
	    // Order matters: the form is cleared and the table rebuilt from the map before listeners
	    // learn of the edit.
	    clearForm();
	    model.editedMapChanged();
	    firePreferredPrefixEdited(e);
	}
    }

    private void firePreferredPrefixEdited(PreferredPrefixEditorEvent e)
    {
	Object[] listeners = listenerList.getListenerList();
	Class theClass =
	    (preferredPrefixEditorListenerClass != null) ?
		preferredPrefixEditorListenerClass :
		(preferredPrefixEditorListenerClass =
		 loadClass("com.obdelio.xmledit.dialog.PreferredPrefixEditorListener"));

        // The list holds (class, listener) pairs, so it is walked two at a time. The last listener
        // added is notified first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == theClass) {
		((PreferredPrefixEditorListener) listeners[i+1]).
							preferredPrefixEdited(e);
            }
	}
    }

    private void cancel()
    {
	clearForm();

	// Event id 0 means canceled.
	PreferredPrefixEditorEvent e =
	    new PreferredPrefixEditorEvent(this, 0,
		    null, null, false, null, false);
	firePreferredPrefixEdited(e);
    }

    //--------------------------------------------------------------------
    // ListSelectionListener.
    //--------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent e)
    {
	PreferredPrefixModel model = (PreferredPrefixModel) table.getModel();
	PreferredPrefix pf = model.getPreferredPrefix();
	PrefixEntry pe = null;

	// getSelectedRow is -1 when nothing is selected, and the form is then cleared.
	int index = table.getSelectedRow();
	if (index >= 0) {
	    pe = model.getPrefixEntry(index);
	}

	setForm(pf, pe);
    }

    //--------------------------------------------------------------------

    private void clearForm()
    {
	setForm(null, null);
    }

    /**
     * pf is read only when pe is non-null, so clearForm can pass null for both.
     */
    private void setForm(PreferredPrefix pf, PrefixEntry pe)
    {
	if (pe == null) {
	    // clearSelection re-enters valueChanged, which calls setForm with a null entry again. That
	    // ends because clearing an empty selection fires nothing.
	    table.clearSelection();

	    namespaceField.setText("");
	    defaultToggle.setSelected(false);
	    prefixField.setText("");
	} else {
	    Namespace ns = pe.namespace;
	    namespaceField.setText(ns.getURI());
	    defaultToggle.setSelected((pf.getDefaultNamespace() == ns));
	    prefixField.setText(pe.prefix);
	}
    }

    //--------------------------------------------------------------------

    /**
     * Conveniency wrapper around Class.forName().
     */
    static Class loadClass(String s) {
	try {
            return Class.forName(s);
	} catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, so callers need not declare it.
            throw new NoClassDefFoundError(e.getMessage());
	}
    }

    /**
     * Filled on first use by the lookups above.
     */
    static Class preferredPrefixEditorClass;
    static Class preferredPrefixEditorListenerClass;

    //--------------------------------------------------------------------
    // Inner classes.
    //--------------------------------------------------------------------

    /**
     * Table cell renderer that renders an item disabled when it is
     * the current default namespace, unless it is selected or has focus.
     */
    public static class PrefixRenderer extends DefaultTableCellRenderer
    {
	private final PreferredPrefixEditor editor;

	public PrefixRenderer(PreferredPrefixEditor editor)
	{
	    this.editor = editor;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
						       boolean isSelected, boolean hasFocus,
						       int row, int column)
	{
	    super.getTableCellRendererComponent(table, value, 
						isSelected, hasFocus,
						row, column);

	    PreferredPrefixModel model = 
		(PreferredPrefixModel) table.getModel();
	    PreferredPrefix pf = model.getPreferredPrefix();
	    PrefixEntry pe = model.getPrefixEntry(row);

	    // Rows exist only while a map is set, so pf is non-null here. The default namespace's row
	    // is drawn disabled unless it is selected or focused.
	    setEnabled((pf.getDefaultNamespace() != pe.namespace) ||
		       isSelected || hasFocus);
	    return this;
	}
    }

    /**
     * Adapter for PreferredPrefix.
     */
    private static final class PreferredPrefixModel extends AbstractTableModel
    {
	/**
	 * The edited preferred prefix map.
	 */
	private PreferredPrefix editedMap = null;
	    
	/**
	 * Entries sorted by prefix.
	 */
	private PrefixEntry[] entries = new PrefixEntry[0];

	public PreferredPrefixModel() {}

	public void setPreferredPrefix(PreferredPrefix pf)
	{
	    editedMap = pf;
	    editedMapChanged();
	}

	public PreferredPrefix getPreferredPrefix()
	{
	    return editedMap;
	}

	public PrefixEntry getPrefixEntry(int index)
	{
	    return entries[index];
	}

	public void editedMapChanged()
	{
	    if (editedMap == null) {
		// With no map the table has zero rows.
		entries = new PrefixEntry[0];
	    } else {
		entries = editedMap.getAll();
		if (entries.length > 1) {
		    // Rows are sorted by String.compareTo, which is case-sensitive: "B" sorts before "a".
		    // Prefixes must be non-null.
		    Arrays.sort(entries, prefixEntryCompare);
		}
	    }

	    // The table rebuilds its rows from the new entries array, so row indexes are valid only
	    // against the current entries.
	    fireTableDataChanged();
	}

	// AbstractTableModel.

	public int getColumnCount() {
	    return 2;
	}

	public int getRowCount() {
	    return entries.length;
	}

	public Object getValueAt(int row, int column) {
	    PrefixEntry pe = entries[row];
	    if (column == 0) {
		return pe.prefix;
	    } else {
		// Column 1 holds the Namespace object itself, not its URI string.
		return pe.namespace;
	    }
	}
    }

    /**
     * Compares two PrefixEntries.
     */
    private static class PrefixEntryCompare implements Comparator
    {
	public int compare(Object o1, Object o2)
	{
	    PrefixEntry pe1 = (PrefixEntry) o1;
	    PrefixEntry pe2 = (PrefixEntry) o2;
	    return pe1.prefix.compareTo(pe2.prefix);
	}
    }
}
