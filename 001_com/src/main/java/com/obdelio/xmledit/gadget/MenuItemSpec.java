package com.obdelio.xmledit.gadget;

/**
 * A menu item.
 * @see MenuSpec
 */ 
public class 
MenuItemSpec
{
    public String label;
    /**
     * Key shortcut shown after the label; may be null.
     */
    public String shortcut;
    /**
     * Command run with parameter on the gadget showing the menu; may be null. Without a command,
     * the gadget gets an ActionEvent whose ActionCommand is parameter. A menu item whose label is
     * null is interpreted as a separator.
     */
    public Command command;
    public String parameter;
    public boolean enabled;
    
    public 
    MenuItemSpec()
    {
        // A null label makes this a disabled separator.
        this(null, null, false);
    }
        
    public 
    MenuItemSpec(String label, String command)
    {
        // Items built with this constructor are enabled.
        this(label, command, true);
    }
    
    public 
    MenuItemSpec(String label, String command, boolean enabled)
    {
        this.label = label;
        this.parameter = command;
        this.enabled = enabled;
    }

    public 
    MenuItemSpec(String label, String shortcut, Command command, String parameter)
    {
        this(label, parameter, true);
        this.shortcut = shortcut;
        this.command = command;
    }
}
