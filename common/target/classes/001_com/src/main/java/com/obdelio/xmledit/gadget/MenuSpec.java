package com.obdelio.xmledit.gadget;

/**
 * A menu.
 */ 
public class 
MenuSpec extends MenuItemSpec
{
    /**
     * Must not be null: menu builders iterate over it without a check.
     */
    public MenuItemSpec[] items;
    
    public 
    MenuSpec(String label, MenuItemSpec[] items)
    {
        this(label, items, true);
    }

    public 
    MenuSpec(String label, MenuItemSpec[] items, boolean enabled)
    {
        // The command is always null, so a submenu itself never fires an action.
        super(label, null, enabled);
        this.items = items;
    }
}
