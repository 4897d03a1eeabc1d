/*
 * Shows one AWT component inside a styled box by wrapping it in a ComponentWrapper, which is added
 * as the first child at construction. Layout, the stretch flags and the component lookup all go
 * through children[0], so that child must stay in place. When the component implements TextLines,
 * its baselines become the box's after each layout.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Component;
import java.awt.Dimension;

public class ComponentBox
    extends TextLineContainerBox
{
    /**
     * style = Box.DEFAULT_STYLE.
     */
    public ComponentBox(Component component)
    {
        this(Box.DEFAULT_STYLE, component);
    }

    /**
     * The component shown, the one the wrapper holds.
     */
    protected Component component;

    public ComponentBox(Style style, Component component)
    {
        super(style);

        this.component = component;
        ComponentWrapper wrapper = new ComponentWrapper(component);
        addChild(wrapper);
    }

    public Component getComponent()
    {
        // Reads the component from the wrapper rather than from the component field.
        ComponentWrapper wrapper = (ComponentWrapper) children[0];
        return wrapper.getComponent();
    }

    public void setXStretchable(boolean stretchable)
    {
        ComponentWrapper wrapper = (ComponentWrapper) children[0];
        wrapper.setXStretchable(stretchable);
    }

    public boolean isXStretchable()
    {
        ComponentWrapper wrapper = (ComponentWrapper) children[0];
        return wrapper.isXStretchable();
    }

    public void setYStretchable(boolean stretchable)
    {
        ComponentWrapper wrapper = (ComponentWrapper) children[0];
        wrapper.setYStretchable(stretchable);
    }

    public boolean isYStretchable()
    {
        ComponentWrapper wrapper = (ComponentWrapper) children[0];
        return wrapper.isYStretchable();
    }

    /**
     * The child is laid out with the constraints it is given and placed at the content origin, so
     * the content size is exactly the child's size. The baselines are left unchanged when the
     * component is not a TextLines.
     */
    protected void layoutContent(int constrainedWidth, int constrainedHeight,
        boolean recursive)
    {
        Gadget child = children[0];
        child.layout(constrainedWidth, constrainedHeight, recursive);

        child.y = 0;
        child.x = 0;

        width = child.width;
        height = child.height;

        Component com = ((ComponentWrapper) child).getComponent();
        if (com instanceof TextLines) {
            TextLines tl = (TextLines) com;
            firstBaseLine = tl.getFirstBaseLine();
            lastBaseLine = tl.getLastBaseLine();
        }
    }

    /**
     * The child argument is ignored: every child gets this box's parent constraints minus border
     * and padding.
     */
    public void getSizeConstraints(Gadget child, Dimension constraints)
    {
        Box.getContentSizeConstraints(this, style, constraints);
    }

    public int[] getNonBreakableVerticalRanges()
    {
        // A single range that covers every row, from 0 to height - 1.
        return new int[]{0, height-1};
    }
}
