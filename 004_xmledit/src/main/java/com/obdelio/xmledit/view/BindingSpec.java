package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.UserInput;

/**
 * Declares a binding by command names: a trigger (a user input or an application event name)
 * and either a command name with its parameter or a menu. {@link #toBinding} looks up the
 * commands in the {@link Commands} registry.
 */
public class BindingSpec
{
    /**
     * An item of a menu: a label, a command name and its parameter. An item without a label is
     * a separator.
     */
    public static class MenuItem
    {
        public String label;
        public String command;
        public String parameter;

        public MenuItem()
        {
        }

        public MenuItem(String label, String command, String parameter)
        {
            this.label = label;
            this.command = command;
            this.parameter = parameter;
        }

        /**
         * Null if the command is not registered.
         */
        MenuItemSpec toMenuItemSpec()
        {
            if (label == null) {
                return new MenuItemSpec();
            }
            Command c = Commands.getCommand(command);
            return (c == null) ? null : new MenuItemSpec(label, null, c, parameter);
        }
    }

    /**
     * A menu, which can also be an item (a submenu) of another menu.
     */
    public static class Menu extends MenuItem
    {
        public MenuItem[] items;

        public Menu(String label, MenuItem[] items)
        {
            super(label, null, null);
            this.items = items;
        }

        /**
         * Returns a menu having a copy of the items array.
         */
        public Menu copy()
        {
            return new Menu(label, items.clone());
        }

        MenuItemSpec toMenuItemSpec()
        {
            MenuItemSpec[] specs = new MenuItemSpec[items.length];
            for (int i = 0; i < items.length; ++i) {
                if ((specs[i] = items[i].toMenuItemSpec()) == null) {
                    return null;
                }
            }
            return new MenuSpec(label, specs);
        }
    }

    public UserInput[] userInputs;
    public String appEventName;
    public String command;
    public String parameter;
    public Menu menu;

    public BindingSpec(UserInput userInput, String command, String parameter)
    {
        this.userInputs = new UserInput[] { userInput };
        this.command = command;
        this.parameter = parameter;
    }

    public BindingSpec(String appEventName, String command, String parameter)
    {
        this.appEventName = appEventName;
        this.command = command;
        this.parameter = parameter;
    }

    public BindingSpec(UserInput userInput, Menu menu)
    {
        this.userInputs = new UserInput[] { userInput };
        this.menu = menu;
    }

    /**
     * Returns null if a command named by this spec is not registered.
     */
    public Binding toBinding()
    {
        if (menu != null) {
            MenuSpec menuSpec = (MenuSpec) menu.toMenuItemSpec();
            return (menuSpec == null) ? null :
                new Binding(userInputs, appEventName, null, null, menuSpec);
        }
        Command c = Commands.getCommand(command);
        return (c == null) ? null : new Binding(userInputs, appEventName, c, parameter, null);
    }

    public String triggerToString()
    {
        return Binding.triggerToString(userInputs, appEventName);
    }
}
