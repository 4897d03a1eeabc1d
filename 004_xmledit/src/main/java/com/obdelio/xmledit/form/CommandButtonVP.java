/*
 * Stores what a command button acts on: a command with an optional string parameter, and a menu
 * specification. Each is held until a setter replaces it, and the has-methods report whether it is
 * set by a null test.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;

/**
 * The button of command-button(): a click runs its command, or shows its menu.
 */
public class CommandButtonVP extends ButtonBaseVP
{
    /**
     * Null until setCommand gives one, which is exactly what hasCommand tests.
     */
    private Command command;
    /**
     * Kept apart from the command: setCommand does not reset it, and it may stay null.
     */
    private String commandParameter;
    /**
     * Null means the button has no menu.
     */
    private MenuSpec menuSpec;

    public CommandButtonVP(Style style, StyledElementView view, int role)
    {
        // Style, view and role go to ButtonBaseVP unchanged; command and menu start unset.
        super(style, view, role);
    }

    public boolean hasCommand()
    {
        return command != null;
    }

    public void setCommand(Command command)
    {
        this.command = command;
    }

    public Command getCommand()
    {
        return command;
    }

    public void setCommandParameter(String parameter)
    {
        commandParameter = parameter;
    }

    public String getCommandParameter()
    {
        return commandParameter;
    }

    public boolean hasMenuSpec()
    {
        return menuSpec != null;
    }

    public void setMenuSpec(MenuSpec menuSpec)
    {
        this.menuSpec = menuSpec;
    }

    public MenuSpec getMenuSpec()
    {
        return menuSpec;
    }
}
