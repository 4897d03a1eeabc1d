package com.obdelio.xmledit.gadget;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
  * Atom of the visual hierarchy.
  * Similar to {@link java.awt.Component java.awt.Component}.
  */
public abstract class Gadget implements ActionListener, Command {
    /**
      * The immediate parent.
      */
    public GadgetContainer parent = null;

    /**
      * x-location of the Gadget relative to its immediate parent.
      */
    public int x = 0;

    /**
      * y-location of the Gadget relative to its immediate parent.
      */
    public int y = 0;

    /**
      * The width of the Gadget.
      */
    public int width = 1;

    /**
      * The height of the Gadget.
      */
    public int height = 1;

    // ---------------------------------------------------
    // Location and size
    // ---------------------------------------------------

    /**
      * Get the location of this Gadget.
      */
    public Point getLocation() {
	Point location = new Point();
	getLocation(location);

	return location;
    }

    /**
      * Get the location of this Gadget in the provided Point.
      */
    public void getLocation(Point location) {
	location.x = x;
	location.y = y;
    }

    /**
      * Get the size of this Gadget.
      */
    public Dimension getSize() {
	Dimension size = new Dimension();
	getSize(size);

	return size;
    }

    /**
      * Get the size of this Gadget in the provided Dimension.
      */
    public void getSize(Dimension size) {
	size.width = width;
	size.height = height;
    }

    /**
      * Get the bounds of this Gadget.
      */
    public Rectangle getBounds() {
	Rectangle bounds = new Rectangle();
	getBounds(bounds);

	return bounds;
    }

    /**
      * Get the bounds of this Gadget in the provided Rectangle.
      */
    public void getBounds(Rectangle bounds) {
	bounds.x = x;
	bounds.y = y;
	bounds.width = width;
	bounds.height = height;
    }

    // ---------------------------------------------------
    // Root, panel and coordinate transforms
    // ---------------------------------------------------

    /**
      * Return the RootGadget at the top of the hierarchy containing this
      * Gadget, or null if the topmost ancestor is not a RootGadget.
      */
    public RootGadget getRoot() {
	// This is null when the topmost ancestor is not a RootGadget, meaning the gadget is detached
	// from any panel.
	Gadget g = this;
	while (g.parent != null) {
	    g = g.parent;
	}

	return (g instanceof RootGadget) ? (RootGadget) g : null;
    }

    /**
      * Return the RootGadget's EventDispatcher.
      */
    public EventDispatcher getEventDispatcher() {
	RootGadget root = getRoot();
	return root==null ? null : root.getEventDispatcher();
    }

    /**
      * Return the underlying Container.
      *
      * @see RootGadget#getPanel()
      */
    public Container getPanel() {
	RootGadget root = getRoot();
	return root==null ? null : root.getPanel();
    }

    /**
      * Same as java.awt.Component.getFontMetrics(Font).
      */
    public FontMetrics getFontMetrics(Font font) {
	Container panel = getPanel();
	// A detached gadget falls back to the default toolkit.
	return panel==null ? 
	    Toolkit.getDefaultToolkit().getFontMetrics(font) :
	    panel.getFontMetrics(font);
    }

    /**
      * Same as java.awt.Component.getToolkit().
      *
      * @see java.awt.Toolkit
      * @see java.awt.Component#getToolkit()
      */
    public Toolkit getToolkit() {
	Container panel = getPanel();
	return panel==null ? 
	    Toolkit.getDefaultToolkit() :
	    panel.getToolkit();
    }

    /**
      * Get all ancestors of this Gadget, starting from the topmost one
      * and ending with <code>this</code> Gadget's <code>parent</code>.
      */
    public Gadget[] getAncestors() {
	int count = 0;
	Gadget g = parent;
	while (g != null) {
	    ++count;
	    g = g.parent;
	}

	// The first pass counts and the second fills from the end, so index 0 is the topmost ancestor
	// and the last entry is the parent.
	Gadget[] ancestors = new Gadget[count];

	g = parent;
	while (g != null) {
	    --count;
	    ancestors[count] = g;
	    g = g.parent;
	}

	return ancestors;
    }

    /**
      * Transform the Point <code>point</code> from Gadget coordinates to
      * the coordinates of the topmost ancestor.
      *
      * @param point a point in Gadget coordinates. The result is provided in the 
      *  same Point.
      *
      * @return the topmost ancestor.
      */
    public Gadget gadgetToRoot(Point point) {
	int pX = point.x;
	int pY = point.y;

	// The topmost gadget's own x and y are not added, and it is returned even if it is not a
	// RootGadget.
	Gadget g = this;
	while (g.parent != null) {
	    pX += g.x;
	    pY += g.y;

	    g = g.parent;
	}

	point.x = pX;
	point.y = pY;

	return g;
    }

    /**
      * Transform the Point <code>point</code> from Gadget coordinates to 
      * panel coordinates.
      *
      * @param point a point in Gadget coordinates. The result is provided in the 
      *  same Point.
      *
      * @see RootGadget#gadgetToPanel(java.awt.Point)
      */
    public void gadgetToPanel(Point point) {
	Gadget g = gadgetToRoot(point);

	if (g instanceof RootGadget) {
	    ((RootGadget)g).gadgetToPanel(point);
	}
    }

    /**
      * Transform the Point <code>point</code> from panel coordinates
      * to Gadget coordinates.
      *
      * @param point a point in panel coordinates. The result is 
      *  provided in the same Point.
      *
      * @see RootGadget#panelToGadget(java.awt.Point)
      */
    public void panelToGadget(Point point) {
	Gadget[] ancestors = getAncestors();
	// A gadget with no parent is left unchanged.
	if (ancestors.length == 0) {
	    return;
	}

	int i = 0;
	// A RootGadget ancestor does its own panel conversion, so its x and y are skipped in the
	// subtraction loop.
	if (ancestors[0] instanceof RootGadget) {
	    ((RootGadget)ancestors[0]).panelToGadget(point);
	    i = 1;
	}

	int pX = point.x;
	int pY = point.y;

	for (; i < ancestors.length; i++) {
	    Gadget g = ancestors[i];
	    pX -= g.x;
	    pY -= g.y;
	}

	// This gadget's own offset is removed last. For example, root output (50,30), parent at (10,5)
	// and this gadget at (4,4) gives (36,21).
	point.x = pX - x;
	point.y = pY - y;
    }

    /**
      * Ask the RootGadget to make the specified rectangle of this Gadget
      * visible.
      *
      * @param rx the x&nbsp;coordinate of the rectangle in Gadget coordinates.
      * @param ry the y&nbsp;coordinate of the rectangle in Gadget coordinates.
      * @param rw the width of the rectangle.
      * @param rh the height of the rectangle.
      *
      * @see RootGadget#makeRectangleVisible(int,int,int,int)
      */
    public void makeRectangleVisible(int rx, int ry, int rw, int rh) {
	Gadget ancestor = this;
	// Offsets of every gadget below the top are summed. Nothing happens if the top is not a
	// RootGadget.
	while (ancestor.parent != null) {
	    rx += ancestor.x;
	    ry += ancestor.y;

	    ancestor = ancestor.parent;
	}

	if (ancestor instanceof RootGadget) {
	    RootGadget root = (RootGadget) ancestor;
	    root.makeRectangleVisible(rx, ry, rw, rh);
	}
    }

    // ---------------------------------------------------
    // Layout, painting and printing
    // ---------------------------------------------------

    /**
      * Equivalent to <code>relayout(true)</code>.
      */
    public void relayout() {
	relayout(true);
    }

    /**
      * Compute (and set) the {@link #width width} and {@link #height
      * height} of this Gadget using the size constraints given by its
      * {@link #parent parent}. Does nothing if this Gadget has no parent.
      *
      * @param recursive true for asking to descendant Gadget's, if any, to 
      *   update their layout too, false otherwise.
      */
    public void relayout(boolean recursive) {
	// Without a parent this does nothing, and width and height keep their values (1 by default).
	// Subclasses may override this, as ComponentWrapper does.
	if ( parent != null ) {
	    Dimension constraints = new Dimension();
	    parent.getSizeConstraints(this, constraints);
	    layout(constraints.width, constraints.height, recursive);
	}
    }

    /**
      * Equivalent to <code>layout(int,int,true)</code>.
      */
    public void layout(int constrainedWidth, int constrainedHeight) {
	layout(constrainedWidth, constrainedHeight, true);
    }
    
    /**
      * Compute (and set) the {@link #width width} and {@link #height
      * height} of this Gadget using constraints provided by its 
      * {@link #parent parent} Gadget.
      *
      * also note that {@link #x x} and {@link #y y} 
      * never change.
      *
      * @param constrainedWidth the max preferred width for this Gadget;
      *   or -1 for unconstrained.
      * @param constrainedHeight the max preferred height for this Gadget;
      *   or -1 for unconstrained.
      * @param recursive true for asking to descendant Gadget's, if any, to 
      *   update their layout too, false otherwise.
      *
      * @see #relayout()
      */
    public abstract void layout(int constrainedWidth, int constrainedHeight,
	boolean recursive);

    /**
      * Relayout this Gadget and repaint it.
      */
    public void refresh() {
	int oldWidth = width;
	int oldHeight = height;

	relayout(true);

	// When the size is unchanged, only this gadget's area is repainted. A size change goes through
	// the parent. If there is no parent, nothing is repainted.
	if (width == oldWidth && height == oldHeight) {
	    repaint(0, 0, width, height);
	} else if (parent != null) {
	    parent.paintRelayout(this, oldWidth, oldHeight, 0, -1);
	}
    }

    /**
      * Equivalent to <code>repaint(0,0,width,height)</code>.
      */
    public void repaint() {
	repaint(0, 0, width, height);
    }

    /**
      * Ask the RootGadget to repaint the specified area of this Gadget.
      */
    public void repaint(int x, int y, int w, int h) {
	int x0 = x;
	int y0 = y;

	Gadget g = this;
	while (g.parent != null) {
	    x0 += g.x;
	    y0 += g.y;

	    g = g.parent;
	}

	// The repaint is dropped when the gadget is not under a RootGadget.
	if (g instanceof RootGadget) {
	    RootGadget root = (RootGadget) g;
	    root.repaint(x0, y0, w, h);
	}
    }

    /**
      * Equivalent to <code>repaint(0,0,width,height,newLayout)</code>.
      */
    public void repaint(boolean newLayout) {
	repaint(0, 0, width, height, newLayout);
    }

    /**
      * Ask the RootGadget to repaint the specified area of this Gadget.
      * <code>newLayout</code> tells whether the layout has changed since the last paint.
      */
    public void repaint(int x, int y, int w, int h, boolean newLayout) {
	Gadget g = this;
	while (g.parent != null) {
	    x += g.x;
	    y += g.y;
	    g = g.parent;
	}

	if (g instanceof RootGadget) {
	    ((RootGadget) g).repaint(x, y, w, h, newLayout);
	}
    }

    /**
      * Paint the Gadget inside the specified Graphics.
      *
      * @param g The Graphics to paint on.
      */
    public abstract void paint(Graphics g);

    /**
      * Provide a Graphics to paint on inside the underlying panel,
      * translated and clipped to this Gadget.
      */
    public Graphics getGraphics() {
	int x0 = 0;
	int y0 = 0;

	Gadget g = this;
	while (g.parent != null) {
	    x0 += g.x;
	    y0 += g.y;

	    g = g.parent;
	}

	Graphics gr = null;

	// The Graphics is null when this gadget is not under a RootGadget. Otherwise (0,0) is this
	// gadget's top-left corner, clipped to width by height.
	if (g instanceof RootGadget) {
	    RootGadget root = (RootGadget) g;
	    gr = root.getGraphics();

	    gr.translate(x0, y0);
	    gr.clipRect(0, 0, width, height);
	}

	return gr;
    }

    /**
      * Print this Gadget. Default implementation is
      *
      * <pre>
      *    paint(g); 
      * </pre>
      */
    public void print(Graphics g) {
	paint(g);
    }
    
    /**
      * Get the vertical location ranges of this Gadget that should
      * not be split across pages.
      *
      * Return an array <code>{start1,end1,start2,end2,...}</code>.<br>
      * Default = <code>{0, {@link #height height}-1}</code>.
      *
      * @return the array of ranges.
      */
    public int[] getNonBreakableVerticalRanges() {
	// Ends are inclusive. For example, a height of 30 gives {0, 29}.
	return new int[]{0, height-1};
    }

    // ---------------------------------------------------
    // Keyboard focus
    // ---------------------------------------------------

    /**
      * Return true when this Gadget has the 
      * {@link EventDispatcher#setFocusGadget(Gadget) keyboard focus}.
      */
    public boolean hasFocus() {
	EventDispatcher eventDispatcher = getEventDispatcher();
	return eventDispatcher!=null && eventDispatcher.getFocusGadget()==this;
    }

    /**
      * Request the keyboard focus for this Gadget.
      */
    public void requestFocus() {
	EventDispatcher eventDispatcher = getEventDispatcher();
	if (eventDispatcher != null) {
	    eventDispatcher.setFocusGadget(this);
	}
    }

    /**
      * Invoked when this Gadget has just got the focus.
      */
    public void focusGained() {
    }

    /**
      * Invoked when this Gadget has just lost the focus.
      */
    public void focusLost() {
    }

    /**
      * When this Gadget has the focus, this method is automatically called
      * for each key event the panel receives.
      * 
      * @param event the KeyEvent to handle.
      * @return false when this method did not know what to do with this 
      *   KeyEvent, true otherwise.
      */
    public boolean handleKeyEvent(KeyEvent event) {
	return false;
    }

    // ---------------------------------------------------
    // Mouse
    // ---------------------------------------------------

    /**
      * When the mouse is inside the bounds of this Gadget, this method is 
      * called for the mouse events the panel receives.
      *
      * @param event the MouseEvent to handle.
      * @return true when this method knows what to do with this 
      *   MouseEvent, false otherwise.
      */
    public boolean handleMouseEvent(MouseEvent event) {
	return false;
    }

    /**
      * Tells whether this Gadget takes the mouse events following this press, when the
      * EventDispatcher asks it (see DocumentViewEventDispatcher).
      */
    public boolean grabsMouseButton(MouseEvent event) {
	return false;
    }

    // ---------------------------------------------------
    // Popup-triggers
    // ---------------------------------------------------

    /**
      * Show the MenuSpec at the location (<code>x</code>,<code>y</code>) which is
      * in this Gadget's coordinates.
      *
      * @see RootGadget#showMenu(MenuSpec,int,int,Gadget)
      */
    public void showMenu(MenuSpec menu, int x, int y) {
	int x0 = x;
	int y0 = y;

	Gadget g = this;
	while (g.parent != null) {
	    x0 += g.x;
	    y0 += g.y;

	    g = g.parent;
	}

	// Menu coordinates are converted to root coordinates, and this gadget is passed along as the
	// requester.
	if (g instanceof RootGadget) {
	    RootGadget root = (RootGadget) g;
	    root.showMenu(menu, x0, y0, this);
	}
    }

    // ---------------------------------------------------
    // Actions
    // ---------------------------------------------------

    /**
      * Notify this Gadget of an ActionEvent, for example a menu item without a Command. By
      * default, executes this Gadget as a Command with the action command as parameter.
      */ 
    public void actionPerformed(ActionEvent e) {
	executeCommand(this, e.getActionCommand(), -1, -1);
    }

    /**
      * See Command. Returns true.
      */
    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y) {
	return true;
    }

    /**
      * See Command. Does nothing and returns null.
      */
    public Object executeCommand(Gadget gadget, String parameter, int x, int y) {
	return null;
    }
}
