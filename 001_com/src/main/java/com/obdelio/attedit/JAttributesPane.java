/*
 * Shows one element's attributes in a two-column table backed by an AttributesModel, with an edit
 * form below it made of name and value fields, remove/add/ok/cancel/browse buttons, and type and
 * presence labels. Selecting a cell copies that cell's Attribute into editedAttr and fills the
 * form through fillForm. Buttons and the Enter key in either text field go to actionPerformed,
 * which either applies editedAttr to the model or resets the form. Every model change reaches
 * tableChanged, which calls clearForm, so after each apply the form is empty again. The document,
 * element and editable flag live only in the model, and the pane just forwards them.
 */
package com.obdelio.attedit;

import com.obdelio.xmledit.guiutil.ImageResource;
import com.obdelio.xmledit.guiutil.ThinBorder;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.modeltool.ElementAttributeChecker;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import com.obdelio.xmledit.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Implements ItemChecker so the pane itself can validate each entry typed into the NMTOKENS list
 * editor opened by browse().
 */
public class JAttributesPane extends JPanel
    implements TableModelListener, ListSelectionListener, ActionListener,
               ItemChecker
{
    // Data stored in a attributesModel.

    private AttributesModel attributesModel;

    // GUI components.

    // This component is used to display attributes table.
    private Table table;
    private JScrollPane scrollPane;

    // These components are used to display/edit an attribute.
    private JButton removeButton, addButton, okButton, cancelButton;
    /**
     * Editable only in the cleared state, when a new attribute may be typed; fillForm locks it so
     * an existing attribute keeps its name.
     */
    private JTextField nameField;

    private JButton browseButton;
    private JTextField valueField;

    /**
     * Both labels describe the selected attribute's definition and are blanked by clearForm.
     */
    private JLabel typeLabel;
    private JLabel presenceLabel;

    // The attribute being edited.
    private Attribute editedAttr = new Attribute();

    /**
     * Default constructor.
     */
    public JAttributesPane()
    {
        setLayout(new BorderLayout(0, 2));

        attributesModel = new AttributesModel();
        attributesModel.addTableModelListener(this);

        table = new Table(attributesModel);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setShowGrid(true);
        // Selection changes drive fillForm/clearForm through valueChanged.
        table.getSelectionModel().addListSelectionListener(this);

        TableColumnModel colModel = table.getColumnModel();
        FontMetrics metrics = table.getFontMetrics(table.getFont());
        // About 12 characters per column.
        int colWidth = metrics.stringWidth("123456789012");
        TableColumn col;

        col = colModel.getColumn(0);
        col.setHeaderValue(attributeLabel);
        col.setPreferredWidth(colWidth);
        col.setResizable(true);

        // One renderer and one editor are shared by both columns, since every cell value is an
        // Attribute.
        AttributeRenderer attrRenderer = new AttributeRenderer();
        col.setCellRenderer(attrRenderer);

        AttributeEditor attrEditor = new AttributeEditor();
        col.setCellEditor(attrEditor);
 
        col = colModel.getColumn(1);
        col.setHeaderValue(valueLabel);
        col.setPreferredWidth(colWidth*2);
        col.setResizable(true);

        col.setCellRenderer(attrRenderer);

        col.setCellEditor(attrEditor);

        scrollPane = new JScrollPane(table);
        // Width covers the name column (1 colWidth) plus the value column (2 colWidths) plus 15
        // pixels, e.g. colWidth 84 gives 267; height fits 21 text lines.
        scrollPane.setPreferredSize(new Dimension(3*(colWidth+5), 21 * metrics.getHeight()));
        add(scrollPane, BorderLayout.CENTER);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new CompoundBorder(new EtchedBorder(),
                                          new EmptyBorder(2, 2, 2, 2)));
        add(form, BorderLayout.SOUTH);

        // A single constraints object is reused for every cell, so each step changes only the
        // fields it needs and the order of the gridx/gridy changes sets the layout.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 1;
        constraints.insets.left = 1;
        constraints.insets.right = 1;
        constraints.insets.bottom = 1;

        constraints.gridx = 0;
        constraints.gridy = 0;

        nameField = new JTextField();
        nameField.setEditable(false);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        form.add(nameField, constraints);

        ++constraints.gridx;

        // Enter in the name field sends "ok", the same command as the add and ok buttons.
        nameField.setActionCommand("ok");
        nameField.addActionListener(this);

        removeButton =
            new JButton(new ImageIcon(ImageResource.get(getClass(), "remove.gif")));
        Insets margin = new Insets(1, 1, 1, 1);
        removeButton.setMargin(margin);
        removeButton.setEnabled(false);
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        form.add(removeButton, constraints);

        ++constraints.gridx;

        removeButton.setActionCommand("remove");
        removeButton.addActionListener(this);

        addButton =
            new JButton(new ImageIcon(ImageResource.get(getClass(), "add.gif")));
        addButton.setMargin(margin);
        addButton.setEnabled(false);
        form.add(addButton, constraints);

        ++constraints.gridx;

        // Add and ok share the "ok" command and differ only in when they are enabled: add in the
        // cleared state for a new attribute, ok after a row is selected.
        addButton.setActionCommand("ok");
        addButton.addActionListener(this);

        okButton =
            new JButton(new ImageIcon(ImageResource.get(getClass(), "ok.gif")));
        okButton.setMargin(margin);
        okButton.setEnabled(false);
        form.add(okButton, constraints);

        ++constraints.gridx;

        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        cancelButton =
            new JButton(new ImageIcon(ImageResource.get(getClass(), "cancel.gif")));
        cancelButton.setMargin(margin);
        cancelButton.setEnabled(false);
        form.add(cancelButton, constraints);

        ++constraints.gridy;
        constraints.gridx = 0;

        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        valueField = new JTextField();
        valueField.setEditable(false);
        // The value field spans the four columns under the name, remove, add and ok cells; browse
        // then sits in the fifth column, under cancel.
        constraints.gridwidth = 4;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        form.add(valueField,constraints);
        constraints.gridx += constraints.gridwidth;

        valueField.setActionCommand("ok");
        valueField.addActionListener(this);

        browseButton = 
            new JButton(new ImageIcon(ImageResource.get(getClass(), "list.gif")));
        browseButton.setMargin(margin);
        browseButton.setEnabled(false);
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        form.add(browseButton,constraints);

        ++constraints.gridy;
        constraints.gridx = 0;

        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);

        // The info panel spans all five columns; its own grid restarts at 0,0 while still using
        // the shared constraints object, with insets zeroed.
        JPanel info = new JPanel(new GridBagLayout());
        constraints.gridwidth = 5;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        form.add(info, constraints);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets.top = 0;
        constraints.insets.left = 0;
        constraints.insets.right = 0;
        constraints.insets.bottom = 0;

        constraints.gridx = 0;
        constraints.gridy = 0;

        constraints.gridwidth = 1;

        // The label is built with its widest expected text so its preferred size can be frozen
        // before the text is cleared, which keeps it from resizing as the text changes. The font
        // is two points smaller but at least 8, e.g. 12 becomes 10 and 9 becomes 8.
        typeLabel = new JLabel("ENTITIES");
        Font font = typeLabel.getFont();
        int fontSize = font.getSize();  
        font = new Font(font.getFamily(), 
                                 font.getStyle(),
                                 Math.max(8, fontSize-2));
        typeLabel.setFont(font);
        typeLabel.setBorder(new ThinBorder(getBackground(), false));
        typeLabel.setPreferredSize(typeLabel.getPreferredSize());
        typeLabel.setText("");
        constraints.weightx = 1.0;
        info.add(typeLabel, constraints);

        ++constraints.gridx;

        // Same freezing trick with "#REQUIRED"; weightx 2.0 gives this label twice the type
        // label's share of extra width.
        presenceLabel = new JLabel("#REQUIRED");
        presenceLabel.setFont(font);
        presenceLabel.setBorder(new ThinBorder(getBackground(), false));
        presenceLabel.setPreferredSize(presenceLabel.getPreferredSize());
        presenceLabel.setText("");
        constraints.weightx = 2.0;
        constraints.insets.left = 2;
        info.add(presenceLabel, constraints);
    }

    //
    // Property: "document"
    //

    public void setDocument(DocumentModel doc)
    {
        // The pane keeps no copy of the document, element or editable flag; each accessor reads or
        // writes the model.
        attributesModel.setDocument(doc);
    }

    public DocumentModel getDocument()
    {
        return attributesModel.getDocument();
    }

    //
    // Property: "element"
    //

    public void setElement(ElementModel element)
    {
        attributesModel.setElement(element);
    }

    public ElementModel getElement()
    {
        return attributesModel.getElement();
    }

    //
    // attributesModel
    //

    public void setEditable(boolean editable)
    {
        attributesModel.setEditable(editable);
    }

    public boolean isEditable()
    {
        return attributesModel.isEditable();
    }

    //
    // GUI
    //

    // TableModelListener implementation

    public void tableChanged(TableModelEvent e)
    {
        // Any model change resets the form, including one caused by this pane's own apply(), so
        // the selection is dropped after every edit.
        clearForm();
    }

    // ListSelectionListener implementation. valueChanged() is called
    // whenever the table's selection changes.

    public void valueChanged(ListSelectionEvent e)
    {
        int row = table.getSelectedRow();
        int col = table.getSelectedColumn();

        // A row or column of -1 means nothing is selected; column selection is off, but the lead
        // column still identifies which cell was clicked.
        if (row >= 0 && col >= 0) {
            fillForm(row, col);
        } else {
            clearForm();
        }
    }

    private void clearForm()
    {
        nameField.setText("");
        removeButton.setEnabled(false);
        okButton.setEnabled(false);
        valueField.setText("");
        typeLabel.setText("");
        presenceLabel.setText("");

        // Free entry of a new attribute is allowed only when an element is set and the model
        // reports no document type; otherwise the entry controls are locked.
        if (attributesModel.getDocumentType() == null &&
            attributesModel.getElement() != null) {
            boolean editable = attributesModel.isEditable();

            nameField.setEditable(editable);
            addButton.setEnabled(editable);
            cancelButton.setEnabled(editable);
            valueField.setEditable(editable);
            browseButton.setEnabled(editable);

        } else {
            nameField.setEditable(false);
            addButton.setEnabled(false);
            cancelButton.setEnabled(false);
            valueField.setEditable(false);
            browseButton.setEnabled(false);
        }

        // A cell edit in progress is cancelled so it cannot commit a value after the reset.
        // clearSelection may fire valueChanged, which calls clearForm once more, but clearing an
        // already empty selection fires nothing, so this stops.
        TableCellEditor editor = table.getCellEditor();

        if (editor != null)
          editor.cancelCellEditing();
        table.clearSelection();
        table.requestFocus();
    }

    private void fillForm(int row, int col)
    {
        boolean editable = attributesModel.isEditable();
        // Both columns return the whole Attribute for a row, so the clicked column does not change
        // what is loaded.
        Attribute attr = (Attribute)attributesModel.getValueAt(row, col);

        // Copy attr.

        editedAttr.name = attr.name;
        editedAttr.value = attr.value;
        editedAttr.definition = attr.definition;

        nameField.setText(attr.name);
        nameField.setEditable(false);
        addButton.setEnabled(false);

        okButton.setEnabled(editable);
        cancelButton.setEnabled(editable);

        valueField.setEditable(editable);

        // A null value means the attribute is not set on the element, so there is nothing to
        // remove.
        if (attr.value == null) {
            removeButton.setEnabled(false);
            valueField.setText("");

        } else {
            removeButton.setEnabled(editable);
            valueField.setText(attr.value);
        }

        boolean browse = false;

        if (attr.definition != null) {
            // Attribute type.
            switch (attr.definition.getAttributeType()) {
            case 0:
                browse = false;
                typeLabel.setText("CDATA");
                break;

            case 1:
                browse = editable;
                typeLabel.setText("ID");

                break;
            case 2:
                browse = editable;
                typeLabel.setText("IDREF");

                break;
            case 3:
                browse = editable;
                typeLabel.setText("IDREFS");

                break;
            case 4:
                browse = editable;
                typeLabel.setText("ENTITY");

                break;
            case 5:
                browse = editable;
                typeLabel.setText("ENTITIES");

                break;
            case 6:
                browse = false;
                typeLabel.setText("NMTOKEN");

                break;
            case 7:
                browse = editable;
                typeLabel.setText("NMTOKENS");

                break;
            case 8:
                browse = editable;
                typeLabel.setText("NOTATION "+enumerationLabel);
                break;
 
            case 9:
                browse = editable;
                typeLabel.setText(enumerationLabel);
                break;
 
            default:
                browse = false;
                break;
            }
 
            // Attribute presence.
            switch (attr.definition.getAttributePresence()) {
            // Code 0 shows the localized default label with the default value, e.g. default value
            // yes gives: default "yes".
            case 0:
                presenceLabel.setText(defaultLabel+" \"" +  attr.definition.getAttributeDefaultValue() + '"');
                break;
            case 1:
                // Cannot remove a required attribute.
                removeButton.setEnabled(false);
                presenceLabel.setText("#REQUIRED");
                break;
            case 2:
                presenceLabel.setText("#IMPLIED");
                break;
            case 3:
                presenceLabel.setText("#FIXED \"" + attr.definition.getAttributeDefaultValue() + '"');
                break;
            }
        }

        // Set once after the switch so every path, including a null definition, ends with a
        // defined browse state.
        browseButton.setEnabled(browse);
    }

    // ActionListener implementation

    public void actionPerformed(ActionEvent e)
    {
        // The two if chains test distinct commands, so at most one action runs per event.
        String command = e.getActionCommand();
        
        // For Enter key on textfields + user interaction with buttons.
        if (command.equals("cancel"))
            cancel();
        else if (command.equals("ok")) 
            ok();

        if (command.equals("remove"))
            remove();
        else if (command.equals("browse"))
            browse();
    }

    private void remove()
    {
        // A null value tells apply() to drop the attribute; the resulting model change clears the
        // form, and clearForm is then called again here.
        editedAttr.value = null;
        attributesModel.apply(editedAttr);
        clearForm();
    }

    private void ok()
    {
        // For a selected attribute the name field is read-only, so this re-reads the same name;
        // only in the cleared state can it be new.
        editedAttr.name = nameField.getText();
        editedAttr.value = valueField.getText();

        // A null diagnostic means the attribute passed; on failure nothing is applied and the form
        // keeps the text so the user can correct it.
        ElementAttributeChecker.Diagnostic diagnostic =
            attributesModel.normalizeAndCheck(editedAttr);
        if (diagnostic == null) {
            attributesModel.apply(editedAttr);
            clearForm();

        } else {
            getToolkit().beep();

            // Reason 0 means the attribute name is invalid.
            JTextField field;
            // The field holding the bad text gets focus and is fully selected, so the next
            // keystroke replaces it.
            if (diagnostic.invalidReason == 0) {
                field = nameField;
            } else {
                field = valueField;
            }

            Dialogs.showError(field, diagnostic.message);
            field.selectAll();
            field.requestFocus();
        }
    }

    private void cancel()
    {
        clearForm();
    }

    private void browse()
    {
        String newValue = null;
        // The current value, normalized when not empty, preselects items in the dialogs.
        String currentValue = valueField.getText();

        if (currentValue.length() > 0) {
            currentValue = XMLUtil.normalizeAttributeValue(currentValue);
        }

        // A new attribute typed in without a document type has no definition, so there is no list
        // to pick from.
        if (editedAttr.definition == null) {
            return;
        }

        // Single-valued types open a one-item picker. List types split the value on spaces, let
        // the user choose several items and join them with single spaces, e.g. "a b" plus a chosen
        // "c" gives "a b c". Codes 0 and 6 match no case, so the field stays as it is.
        switch (editedAttr.definition.getAttributeType()) {
        case 1: // ID
        case 2: // IDREF
            // ID and IDREF both pick from the ids reported by the model.
            newValue =
                Dialogs.selectItem(this, attributesModel.getElementIds(),
                                   currentValue);
            break;

        case 3: { // IDREFS
            String[] items;

            if (currentValue.length() > 0) {
                items = StringUtil.split(currentValue, ' ');
            } else {
                items = StringUtil.EMPTY_LIST;
            }

            items = Dialogs.selectItems(this, attributesModel.getElementIds(),
                                        items);
            // A null array means the dialog was dismissed, so the field is left as it was.
            if (items != null) {
                newValue = StringUtil.join(items, ' ');
            }
            break;
        }

        case 4: // ENTITY
            newValue =
                Dialogs.selectItem(this, attributesModel.getUnparsedEntities(),
                                   currentValue);
            break;

        case 5: { // ENTITIES
            String[] items;

            if (currentValue.length() > 0) {
                items = StringUtil.split(currentValue, ' ');
            } else {
                items = StringUtil.EMPTY_LIST;
            }

            items = Dialogs.selectItems(this, attributesModel.getUnparsedEntities(),
                                        items);
            if (items != null) {
                newValue = StringUtil.join(items, ' ');
            }
            break;
        }
            
        case 8: // NOTATION
        case 9: // enumeration
            newValue =
                Dialogs.selectItem(this, editedAttr.definition.getAttributeEnumeratedValues(),
                                   currentValue);
            break;

        case 7: { // NMTOKENS
            String[] items;

            if (currentValue.length() > 0) {
                items = StringUtil.split(currentValue, ' ');
            } else {
                items = StringUtil.EMPTY_LIST;
            }

            // Items are typed freely rather than picked, and passing this pane as the checker
            // means each entry is tested by checkItem.
            items = Dialogs.editList(this, items, this);
            if (items != null) {
                newValue = StringUtil.join(items, ' ');
            }
            break;
        }
        }

        if (newValue != null) {
            valueField.setText(newValue);
        }
    }

    //
    // ItemChecker
    //

    // Checks an NMToken (see Dialogs.editList()).
    public boolean checkItem(String item)
    {
        // A list entry passes only if it is a valid XML name token.
        return XMLUtil.isNmtoken(item);
    }

    //
    // Table
    //

    private static class Table extends JTable
    {
        public Table(AttributesModel attributesModel)
        {
            super(attributesModel);
        }

        // Cancels any editing in progress before starting a new one.
        public boolean editCellAt(int row, int column, EventObject e)
        {
            // Cancelling rather than stopping discards a half-typed cell value before a new cell
            // edit starts.
            TableCellEditor editor = getCellEditor();
            if (editor != null) {
                editor.cancelCellEditing();
            }
            return super.editCellAt(row, column, e);
        }
    }

    //
    // i18n
    //

    private static String attributeLabel = "attribute";
    private static String valueLabel = "value";
    private static String enumerationLabel = "enumeration";
    private static String defaultLabel = "default";

    static {
        try {
            ResourceBundle resourceBundle =
                ResourceBundle.getBundle("com.obdelio.attedit.AttributesPaneRes");
            attributeLabel = resourceBundle.getString(attributeLabel);
            valueLabel = resourceBundle.getString(valueLabel);
            enumerationLabel = resourceBundle.getString(enumerationLabel);
            defaultLabel = resourceBundle.getString(defaultLabel);
        } catch (MissingResourceException ignored) {}
    }
}
