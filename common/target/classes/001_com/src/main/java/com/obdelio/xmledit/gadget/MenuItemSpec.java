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
     * ActionCommand; may be null. A menu item whose label is null
     * is interpreted as a separator.
     */
    public String command;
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
        this.command = command;
        this.enabled = enabled;
    }
}
