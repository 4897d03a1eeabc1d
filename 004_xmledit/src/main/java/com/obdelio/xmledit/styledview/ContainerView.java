package com.obdelio.xmledit.styledview;

/**
 * Marks the styled views which place the gadgets of their descendant views (for example in a
 * paragraph or a table). A {@link GroupView} passes the gadgets of its children to the nearest
 * ancestor view implementing this interface.
 */
public interface ContainerView extends StyledElementView
{
}
