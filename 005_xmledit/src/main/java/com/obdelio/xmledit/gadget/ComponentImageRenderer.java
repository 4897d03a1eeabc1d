package com.obdelio.xmledit.gadget;

/**
 * Renders a Swing component as an image inside a gadget. Renderers are shared by the style
 * sheet's view factory, so subclasses define equals and hashCode.
 */
public abstract class ComponentImageRenderer
{
}
