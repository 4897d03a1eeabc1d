package com.obdelio.xmledit.gadget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
  * Gadget wrapper for a {@link java.awt.Component Component}.
  *
  * Create a ComponentWrapper for embedding the Component into a
  * {@link RootGadget RootGadget} hierarchy.
  */
public class ComponentWrapper extends Gadget {
    /**
      * The Component.
      */
    protected Component component;
    
    /**
      * X-stetchability flag.
      */
    protected boolean stretchX;

    /**
      * Y-stetchability flag.
      */
    protected boolean stretchY;

    /**
      * Create a ComponentWrapper.
      */
    public ComponentWrapper(Component component) {
	// The wrapper has no parent yet, so relayout() falls through to layout(-1, -1) and the initial
	// size is the component's preferred size.
	this.component = component;
	
	this.stretchY = this.stretchX = false;
	relayout();
    }

    /**
      * Return the Component.
      *
      * @see #component
      */
    public Component getComponent() {
	return component;
    }

    /**
      * Toggle the X-stetchability flag.
      *
      * If X-stretchable, the width of the ComponentWrapper may be increased
      * up to the width constraint given by its parent.
      *
      * @see #isXStretchable()
      */
    public void setXStretchable(boolean stretch) {
	// Only stores the flag. It takes effect on the next layout.
	this.stretchX = stretch;
    }

    /**
      * Return the X-stetchability flag.
      *
      * The default flag is false.
      *
      * @see #setXStretchable(boolean)
      */
    public boolean isXStretchable() {
	return stretchX;
    }

    /**
      * Toggle the Y-stetchability flag.
      *
      * If Y-stretchable, the height of the ComponentWrapper may be increased
      * up to the height constraint given by its parent.
      *
      * @see #isYStretchable()
      */
    public void setYStretchable(boolean stretch) {
	this.stretchY = stretch;
    }

    /**
      * Return the Y-stetchability flag.
      *
      * The default flag is false.
      *
      * @see #setYStretchable(boolean)
      */
    public boolean isYStretchable() {
	return stretchY;
    }

    /**
      * If !isXStretchable() && !isYStretchable(), this method does the same
      * thing as <code>layout(-1, -1, recursive)</code>.
      *
      * @see Gadget#relayout(boolean)
      */
    public void relayout(boolean recursive) {
	// With no stretch flag set, parent constraints cannot change the result, so the parent is not
	// queried. This also sizes a wrapper that has no parent, where Gadget.relayout would do
	// nothing.
	if ( !stretchX && !stretchY ) {
	    layout(-1, -1, recursive);
	} else {
	    super.relayout(recursive);
	}
    }

    /**
      * Compute (and set) the {@link Gadget#width width} and 
      * {@link Gadget#height height}
      * of the ComponentWrapper using the component's preferred size.
      *
      * also note that {@link Gadget#x x} and {@link Gadget#y y} never change.
      */
    public void layout(int constrainedWidth, int constrainedHeight,
	boolean recursive) {

	Dimension dim = component.getPreferredSize();

	// Stretching only grows the size and never shrinks it below the preferred size. A non-positive
	// constraint (-1 means unconstrained) is ignored. For example, preferred 80x20 with
	// constraints 200x-1 and only stretchX set gives 200x20.
	if ( stretchX && constrainedWidth > 0 && dim.width < constrainedWidth ) {
	    dim.width = constrainedWidth;
	}
	if ( stretchY && constrainedHeight > 0 && dim.height < constrainedHeight ) {
	    dim.height = constrainedHeight;
	}

	component.setSize(dim.width, dim.height);
	// Lays out the component's children at the size just set.
	component.validate();

	width = dim.width;
	height = dim.height;
    }

    /**
      * Move the Component to its new location.
      */
    public void paint(Graphics g) {
	updateComponentLocation();
    }

    /**
      * Used by paint to update (only) the location of the Component.
      */
    public void updateComponentLocation() {
	Point origin = component.getLocation();
	int currentX = origin.x;
	int currentY = origin.y;

	origin.x = origin.y = 0;
	gadgetToPanel(origin);

	// Calls setLocation only when the panel position of this wrapper's origin has moved.
	if ( origin.y != currentY || origin.x != currentX ) {
	    component.setLocation(origin.x, origin.y);
	}
    }
}
