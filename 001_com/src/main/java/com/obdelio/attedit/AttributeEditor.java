package com.obdelio.attedit;

import com.obdelio.xmledit.modeltool.ElementAttributeChecker;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits an attribute value in place in the table of a JAttributesPane. The value is normalized
 * and checked before it goes to AttributesModel.setValueAt, which takes an Attribute.
 */
public class AttributeEditor extends DefaultCellEditor
{
    private AttributesModel attributesModel;
    private Attribute editedAttr;

    public AttributeEditor()
    {
        super(new JTextField());
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected,
                                                 int row, int column)
    {
        Attribute attr = (Attribute) value;

        attributesModel = (AttributesModel) table.getModel();
        editedAttr = new Attribute();
        editedAttr.name = attr.name;
        editedAttr.definition = attr.definition;

        return super.getTableCellEditorComponent(
            table, (attr.value == null) ? "" : attr.value, isSelected, row, column);
    }

    public Object getCellEditorValue()
    {
        return editedAttr;
    }

    /**
     * An invalid value is reported, and editing goes on.
     */
    public boolean stopCellEditing()
    {
        editedAttr.value = ((JTextField) getComponent()).getText();

        ElementAttributeChecker.Diagnostic diagnostic =
            attributesModel.normalizeAndCheck(editedAttr);
        if (diagnostic != null) {
            getComponent().getToolkit().beep();
            Dialogs.showError(getComponent(), diagnostic.message);
            return false;
        }

        return super.stopCellEditing();
    }
}
