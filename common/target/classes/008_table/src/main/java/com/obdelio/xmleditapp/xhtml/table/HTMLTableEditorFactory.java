package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmleditapp.tableedit.BaseTableEditorFactory;

public class HTMLTableEditorFactory
    extends BaseTableEditorFactory
{
    public HTMLTableEditorFactory()
    {
        super(new HTMLTableEditor());
    }

    /**
     * The nearest table at or above scopeElement is used, so thead, tbody and tfoot are handled in
     * HTMLTableEditor. Returns null outside any table.
     */
    protected Element findTableBodyElement(Element scopeElement)
    {
        Element tableElement = scopeElement;
        while (tableElement != null) {
            if ("table".equals(tableElement.getLocalName())) {
                return tableElement;
            }
            tableElement = tableElement.getParentElement();
        }
        return null;
    }
}
