package com.obdelio.xmledit.command;

import com.obdelio.xmledit.guiutil.SystemSelection;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Pastes the contents of the system selection (the X11 primary selection) as {@link Paste}
 * does (same parameter), by default at the dot ("into").
 */
public class PasteSystemSelection extends Paste
{
    protected String getContent(DocumentView view, int x, int y)
    {
        return SystemSelection.get(view.getPanel());
    }

    protected String defaultOperation()
    {
        return "into";
    }
}
