package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

/**
 * Finds the table containing a selection and binds the table editor to it.
 */
public abstract class BaseTableEditorFactory
{
    protected TableEditor tableEditor;

    public BaseTableEditorFactory(TableEditor tableEditor)
    {
        this.tableEditor = tableEditor;
    }

    /**
     * Returns the table element at or above scopeElement, or null.
     */
    protected abstract Element findTableBodyElement(Element scopeElement);

    /**
     * Returns the editor bound to the table containing scopeElement; null outside a table, or
     * if the table cannot be edited (the editor's invalidTableReason then tells why).
     */
    public TableEditor getTableEditor(Element scopeElement)
    {
        tableEditor.invalidTableReason = null;
        Element table = findTableBodyElement(scopeElement);
        return (table != null && tableEditor.setTable(table)) ? tableEditor : null;
    }
}
