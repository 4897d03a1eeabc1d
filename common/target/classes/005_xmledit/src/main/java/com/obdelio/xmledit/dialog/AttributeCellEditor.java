package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.UncheckedUnparsedEntities;
import com.obdelio.xmledit.guiutil.Alert;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * Attribute editor, the one which appears when clicking on a cell
 * corresponding to the attribute's value.
 */

class AttributeCellEditor
    implements TableCellEditor, ActionListener
{
    private JTextField field;
    private JComboBox combo;
    private EventListenerList listenerList;
    private ChangeEvent changeEvent;

    /**
     * One instance is reused for every edit. Each call to getTableCellEditorComponent overwrites
     * its fields, and getCellEditorValue returns this same object, so a caller that keeps it sees
     * the next edit's values.
     */
    private AttributeInfo editedAttributeInfo;
    /*
     * Initial value of this.editedAttributeInfo.value.
     */
    private String initialAttributeValue;
    private AttributeTableModel attributeTableModel;

    private JComponent editorComponent;

    /* !=null when this.editorComponent == this.combo. */
    private String comboIgnoredSelection;

    public AttributeCellEditor()
    {
        listenerList = new EventListenerList();
        changeEvent = null;

        editedAttributeInfo = new AttributeInfo();
        initialAttributeValue = null;
        attributeTableModel = null;

        field = new JTextField();
        // Enter in the text field sends "ok", which commits through stopCellEditing. Escape sends
        // "cancel" only while the field has focus. The combo gets no Escape binding.
        field.setActionCommand("ok");
        field.addActionListener(this);
        field.registerKeyboardAction(
            this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_FOCUSED);

        combo = new JComboBox();
        combo.setEditable(false);
        combo.setActionCommand("ok");
        // The combo sends "ok" on every selection change, including ones made by code.
        combo.addActionListener(this);

        editorComponent = null;
        comboIgnoredSelection = null;
    }

    // ---------------------------------------------------------------------
    // ActionListener interface
    // ---------------------------------------------------------------------

    public void actionPerformed(ActionEvent event)
    {
        String action = event.getActionCommand();

        if(action.equals("ok"))
        {
            stopCellEditing();
        }
        else if(action.equals("cancel"))
        {
            cancelCellEditing();
        }
    }

    // ---------------------------------------------------------------------
    // TableCellEditor interface
    // ---------------------------------------------------------------------

    public Component getTableCellEditorComponent(
        JTable table, Object value, boolean isSelected, int row, int column)
    {
        attributeTableModel = (AttributeTableModel) table.getModel();

        AttributeInfo attributeInfo = (AttributeInfo) value;
        editedAttributeInfo.name = attributeInfo.name;
        initialAttributeValue = attributeInfo.value;
        editedAttributeInfo.value = initialAttributeValue;
        editedAttributeInfo.field = attributeInfo.field;
        editedAttributeInfo.type = attributeInfo.type;
        editedAttributeInfo.required = attributeInfo.required;
        editedAttributeInfo.label = attributeInfo.label;

        // Reset before the combo is filled. While editorComponent is null, the "ok" fired by
        // setSelectedItem below ends in stopCellEditing returning false instead of committing.
        editorComponent = null;
        comboIgnoredSelection = null;

        DataType attrDataType = attributeInfo.type.getAttributeDataType();
        Data[] values = attrDataType.getEnumeratedValues();

        if(values != null)
        {
            Element elem = attributeTableModel.getElement();

            Data value2 = null;
            // "-" stands for "no value". Marking it as the ignored selection means picking it
            // never commits.
            String initialValue = "-";
            comboIgnoredSelection = initialValue;
            // True while the current value is not one of the enumerated values. It adds one extra
            // combo entry, which selecting then ignores.
            boolean valueAdded = true;

            if(attributeInfo.value != null)
            {
                try
                {
                    // The value is parsed so it can be compared with the enumerated values as
                    // data, not as text. If parsing fails, value2 stays null and the
                    // whitespace-normalized raw text is shown instead.
                    value2 = attrDataType.parseData(
                        attributeInfo.value, elem,
                        UncheckedUnparsedEntities.INSTANCE);
                }
                catch(DataFormatException e)
                {
                     // Ignore.

                    value2 = null;
                }

                if(value2 != null)
                {
                    initialValue = value2.formatData(elem);
                    comboIgnoredSelection = initialValue;

                    for(int i = 0; i < values.length; ++i)
                    {
                        if(values[i].equals(value2))
                        {
                            comboIgnoredSelection = null;
                            valueAdded = false;
                            break;
                        }
                    }
                }
                else
                {
                    initialValue = attrDataType.normalizeWhiteSpace(
                        attributeInfo.value);
                    comboIgnoredSelection = initialValue;
                }
            }

            // For example, with values {a, b, c} and current value "b" there are 3 items. With no
            // value there are 4, including "-".
            String[] items = new String[
                values.length + (valueAdded ? 1 : 0)];

            for(int i = 0; i < values.length; ++i)
            {
                if(values[i].equals(value2))
                {
                    // The matching entry is shown as the formatted current value, so
                    // setSelectedItem below finds that exact string.
                    items[i] = initialValue;
                }
                else
                {
                    items[i] = values[i].formatData(elem);
                }
            }

            if(valueAdded)
            {
                items[items.length-1] = initialValue;
            }

            if(items.length > 1)
            {
                // String order, so an extra entry such as "-" is placed by its text and does not
                // stay last.
                Arrays.sort(items);
            }

            DefaultComboBoxModel model = new DefaultComboBoxModel(items);
            combo.setModel(model);
            combo.setSelectedItem(initialValue);

            // Assigned only after setSelectedItem, so that programmatic selection cannot commit an
            // edit.
            editorComponent = combo;
        }

        if(editorComponent == null)
        {
            // A missing value is shown as empty text.
            field.setText(
                (attributeInfo.value == null) ? "" : attributeInfo.value);
            editorComponent = field;
        }

        editorComponent.setFont(table.getFont());
        return editorComponent;
    }

    public AttributeInfo getEditedAttributeInfo()
    {
        return editedAttributeInfo;
    }

    public String getInitialAttributeValue()
    {
        return initialAttributeValue;
    }

    public Object getCellEditorValue()
    {
        return editedAttributeInfo;
    }

    public boolean isCellEditable(java.util.EventObject editEvent)
    {
        // Only mouse events start editing. Keystrokes on the table do not.
        if(editEvent instanceof MouseEvent)
        {
            return true;
        }

        return false;
    }

    public boolean shouldSelectCell(java.util.EventObject editEvent)
    {
        return true;
    }

    /**
     * Return whether or not the value in the editor component actually
     * differs from what one wants to edit.
     */
    public boolean cellHasBeenEdited()
    {
        // If there is no editor component, newValue stays null and the result is "not edited".
        String newValue = null;

        if(editorComponent == field)
        {
            newValue = editedAttributeInfo.type
                .getAttributeDataType()
                .normalizeWhiteSpace(field.getText());
        }
        else if(editorComponent == combo)
        {
            newValue = (String) combo.getSelectedItem();
        }

        if(newValue == null)
        {
            return false;
        }

        // An empty result counts as "no value" and is compared as null.
        if(newValue.length()== 0)
        {
            newValue = null;
        }

        if((editedAttributeInfo.value == null && newValue == null) ||
           ((editedAttributeInfo.value != null) &&
            editedAttributeInfo.value.equals(newValue)))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public boolean stopCellEditing()
    {
        AttributeType attrType = editedAttributeInfo.type;

        if(editorComponent == field)
        {
            // Remove spaces around the value which we edited.

            editedAttributeInfo.value = attrType
                .getAttributeDataType()
                .normalizeWhiteSpace(field.getText());
        }
        else if(editorComponent == combo)
        {
            editedAttributeInfo.value = (String) combo.getSelectedItem();

            // Choosing the placeholder or the unchanged out-of-list value keeps the editor open
            // without committing.
            if(editedAttributeInfo.value.equals(comboIgnoredSelection))
            {
                return false;
            }
        }
        else
        {
            // No editor component is active, so there is nothing to commit.
            return false;
        }

        String errorMsg = attributeTableModel.getElementEditor()
            .checkAttributeValue(attrType, editedAttributeInfo.value);

        if(errorMsg == null)
        {
            fireEditingStopped();
            return true;
        }
        else
        {
            // The editor stays open. Selecting all the text lets retyping replace the rejected
            // value.
            field.getToolkit().beep();
            Alert.showError(field, errorMsg);
            if(editorComponent == field)
            {
                field.selectAll();
            }
            return false;
        }
    }

    public void cancelCellEditing()
    {
        fireEditingCanceled();
    }

    public void addCellEditorListener(CellEditorListener l)
    {
        // The listener type token is loaded by name on first use and cached in the static field.
        listenerList.add(
            cellEditorListenerClass==null ?
            (cellEditorListenerClass=loadClass(
                "javax.swing.event.CellEditorListener")) :
            cellEditorListenerClass,
            l);
    }

    public void removeCellEditorListener(CellEditorListener l)
    {
        listenerList.remove(
            cellEditorListenerClass==null ?
            (cellEditorListenerClass=loadClass(
                "javax.swing.event.CellEditorListener")) :
            cellEditorListenerClass,
            l);
    }

    private void fireEditingStopped()
    {
        // The array holds (class, listener) pairs, hence the start at length-2 and the step of 2.
        // One ChangeEvent is created lazily and shared by every notification.
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying those
        // that are interested in this event.
        for(int i=listeners.length-2; i>=0; i-=2)
        {
            if(listeners[i]==
                (cellEditorListenerClass==null ?
                 (cellEditorListenerClass=loadClass(
                     "javax.swing.event.CellEditorListener")) :
                 cellEditorListenerClass) )
            {
                if(changeEvent == null)
                {
                    changeEvent = new ChangeEvent(this);
                }
                ((CellEditorListener) listeners[i+1]).editingStopped(
                    changeEvent);
            }
        }
    }

    private void fireEditingCanceled()
    {
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying those
        // that are interested in this event.
        for(int i=listeners.length-2; i>=0; i-=2)
        {
            if(listeners[i]==
                (cellEditorListenerClass==null ?
                 (cellEditorListenerClass=loadClass(
                     "javax.swing.event.CellEditorListener"))
                 : cellEditorListenerClass) )
            {
                if(changeEvent == null)
                {
                    changeEvent = new ChangeEvent(this);
                }
                ((CellEditorListener) listeners[i+1]).editingCanceled(
                    changeEvent);
            }
        }
    }

    /**
     * A missing class surfaces as an unchecked NoClassDefFoundError.
     */
    static Class loadClass(String cname)
    {
        try
        {
            return Class.forName(cname);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class cellEditorListenerClass;
}
