package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmleditapp.tableedit.TableEditCommand;

/**
 * Table edit command backed by the HTML-specific editor factory.
 */
public class HTMLTableEdit extends TableEditCommand
{
    public HTMLTableEdit()
    {
        super(new HTMLTableEditorFactory());
    }
}
