package com.obdelio.xmledit.command;

/**
 * Shows the context-sensitive "Edit" menu: undo, redo, repeat, cut, copy, paste, delete,
 * replace, insert, convert, wrap, split and join. Same parameter as {@link CommandMenu}.
 */
public class EditMenu extends CommandMenu
{
    public EditMenu()
    {
        super(null, NO_EDIT_MENU);
    }
}
