package com.obdelio.xmledit.gadget;

/**
 * A gadget whose content can be hidden.
 */
public interface CollapsibleGadget
{
    public boolean isCollapsible();

    public boolean isCollapsed();

    public void setCollapsed(boolean collapsed);
}
