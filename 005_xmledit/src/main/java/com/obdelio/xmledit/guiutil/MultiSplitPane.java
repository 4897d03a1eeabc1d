package com.obdelio.xmledit.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/**
 A container organized into at most 5 areas: <code>CENTER</code>,
 <code>TOP</code>, <code>RIGHT</code>, <code>BOTTOM</code> and
 <code>LEFT</code>. It may contain at most one <code>Component</code> per
 area.</p>

 <p>The size of the components relative to each other is derived from the
 <code>size</code> specified within <code>Constraints</code> of the added
 components. See the <code>Constraints</code> class below.</p>

 @see #CENTER
 @see #TOP
 @see #RIGHT
 @see #BOTTOM
 @see #LEFT
*/

public class MultiSplitPane extends JComponent
{
    /**
     %-
     Identifies the center area of a <code>MultiSplitPane</code>.</p>

     <p>A <code>Component</code> is located at the center of the
     container's bounds and takes all the available space not taken by other
     <code>Component</code>s. Its size relative to the other
     components is derived from the size specified by the
     <code>Component</code>'s <code>Constraints</code>.

     @see #getPositionName(int)
    */
    public static final int CENTER = 0;

    /**
     %-
     Identifies the top area of a <code>MultiSplitPane</code>.</p>

     <p>A <code>Component</code> is located inside the <em>top</em> portion of
     the container's bounds and its height is derived from the size specified by
     the <code>Component</code>'s <code>Constraints</code>.

     @see #getPositionName(int)
    */
    public static final int TOP = 1;

    /**
     %-
     Identifies the right area of a <code>MultiSplitPane</code>.</p>

     <p>A <code>Component</code> is located inside the <em>right</em> portion of
     the container's bounds and its width is derived from the size specified by
     the <code>Component</code>'s <code>Constraints</code>.

     @see #getPositionName(int)
    */
    public static final int RIGHT = 2;

    /**
     %-
     Identifies the bottom area of a <code>MultiSplitPane</code>.</p>

     <p>A <code>Component</code> is located inside the <em>bottom</em> portion
     of the container's bounds and its height is derived from the size
     specified by the <code>Component</code>'s <code>Constraints</code>.

     @see #getPositionName(int)
    */
    public static final int BOTTOM = 3;

    /**
     %-
     Identifies the left area of a <code>MultiSplitPane</code>.</p>

     <p>A <code>Component</code> is located inside the <em>left</em> portion of
     the container's bounds and its width is derived from the size specified by
     the <code>Component</code>'s <code>Constraints</code>.

     @see #getPositionName(int)
    */
    public static final int LEFT = 4;

    /**
     %-
     Defined to convert position values into position names.

     @param position a <code>CENTER</code>, <code>TOP</code>, <code>RIGHT</code>,
     <code>BOTTOM</code> or <code>LEFT</code> position.

     @return the equivalent position name.

     @see #CENTER
     @see #TOP
     @see #RIGHT
     @see #BOTTOM
     @see #LEFT
    */
    public static final String getPositionName(int position)
    {
	// Unknown values yield a descriptive text rather than an exception, so this can be used in
	// messages for any int.
	switch (position) {
	    case CENTER: return "CENTER";
	    case TOP:    return "TOP";
	    case RIGHT:  return "RIGHT";
	    case BOTTOM: return "BOTTOM";
	    case LEFT:   return "LEFT";
	    default:     
		return "(" + Integer.toString(position) + ", unknown position)";
	}
    }

    public MultiSplitPane()
    {
	super();

	setLayout(new Layout());

	// The cursors are static and shared by every pane; only the first construction creates them.
	if (normalCursor == null){
	    normalCursor = Cursor.getDefaultCursor();
	    
	    Toolkit toolkit = getToolkit();
	    Dimension size = 
		toolkit.getBestCursorSize(16, 16);
	    // The custom 16x16 images are used only when the toolkit's best size is exactly 16x16;
	    // otherwise the predefined resize cursors are used.
	    if (size.width != 16 || size.height != 16) {
		// The "vertical" cursor goes with the vertical separators (LEFT, RIGHT), which move along
		// x, hence E_RESIZE; the "horizontal" one goes with the TOP and BOTTOM separators.
		verticalResizeCursor = 
		    Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
		horizontalResizeCursor = 
		    Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	    }
	    else {
		// The class is looked up once and cached in multiSplitPaneClass; it anchors the lookup of
		// the GIF resources.
		Image vImage = ImageResource.get(multiSplitPaneClass != null ? 
						 multiSplitPaneClass :
						 (multiSplitPaneClass = classForName("com.obdelio.xmledit.guiutil.MultiSplitPane")),
						 "verticalResizeCursor.gif");
		Image hImage = ImageResource.get(multiSplitPaneClass != null ? 
						 multiSplitPaneClass :
						 (multiSplitPaneClass = classForName("com.obdelio.xmledit.guiutil.MultiSplitPane")),
						 "horizontalResizeCursor.gif");
		
		// Hotspot near the middle of a 16x16 image.
		Point center = new Point(7, 7);
		verticalResizeCursor = 
		    toolkit.createCustomCursor(vImage, center, 
			"verticalResizeMultiSplitPane");
		horizontalResizeCursor = 
		    toolkit.createCustomCursor(hImage, center, 
			"horizontalResizeMultiSplitPane");
	    }
	}
	setCursor(normalCursor);

	// One handler receives both button and motion events, because a drag needs the state recorded
	// at the press.
	MouseHandler mouseHandler = new MouseHandler(this);
	addMouseListener(mouseHandler);
	addMouseMotionListener(mouseHandler);
    }
    
    // ----------------------------------------------------------------------
    // JComponent API
    // ----------------------------------------------------------------------

    protected void addImpl(Component comp, Object o, int index)
    {
	// A negative index means append.
	if (index < 0) {
	    index = getComponentCount();
	}
	// Five areas means at most five children; an index of 5 would add a sixth.
	if (index >= 5) {
	    throw new IllegalArgumentException(Integer.toString(index) +
		", bad index: a MultiSplitPane" +
		" can contain at most 5 components");
	}

	// A non-null constraint object must be a Constraints, or this cast throws ClassCastException.
	Constraints constraints = (Constraints) o;	
	if (constraints == null) {
	    // Null constraints mean a CENTER component with size 0.25.
	    constraints = new Constraints();
	}
	else {
	    // The pane keeps its own copy: dragging a separator writes into the stored object, never
	    // into the caller's instance.
	    constraints = constraints.copy();
	}

	// One component per area; a duplicate position is rejected before any state changes.
	for (int j = 0; j < this.constraints.length; ++j) {
	    if (constraints.position == this.constraints[j].position) {
		throw new IllegalArgumentException(
                    "there is already a Component at " +
		    getPositionName(constraints.position));
	    }
	}
	
	// Insert at index so that constraints[j] always belongs to getComponent(j); layout and
	// dragging both read the two arrays side by side.
	Constraints tmp[] = new Constraints[this.constraints.length + 1];
	if (index > 0) {
	    System.arraycopy(this.constraints, 0, tmp, 0, index);
	}
	int n = this.constraints.length - index;
	if (n > 0) {
	    System.arraycopy(this.constraints, index, tmp, index + 1, n);
	}
	tmp[index] = constraints;
	
	this.constraints = tmp;
	
	super.addImpl(comp, o, index);
    }
    
    public void remove(int index)
    {
	// Mirrors addImpl so the arrays stay aligned. An index outside the children makes the
	// allocation or arraycopy throw.
	Constraints tmp[] = new Constraints[constraints.length - 1];
	if (index > 0) {
	    System.arraycopy(constraints, 0, tmp, 0, index);
	}
	int n = constraints.length - (index + 1);
	if (n > 0) {
	    System.arraycopy(constraints, index + 1, tmp, index, n);
	}

	constraints = tmp;
	super.remove(index);
    }
    
    public void removeAll()
    {
	// On an empty pane nothing is reset or removed.
	if (getComponentCount() > 0) {
	    constraints = new Constraints[0];
	    super.removeAll();
	}
    }
    
    // ----------------------------------------------------------------------
    // MultiSplitPane
    // ----------------------------------------------------------------------
   
    /**
     %-
     Returns the layout constraints for a child <code>Component</code>.
     
     @param child a child <code>Component</code>. <code>child</code> may be
     <code>null</code>.

     @return this layout's constraints for <code>child</code> or
     <code>null</code> if <code>child</code> is not a child of this
     <code>MultiSplitPane</code>.
    */
    public Constraints getConstraints(Component child)
    {
	// Constraints are stored parallel to the children, so the child's index also selects its
	// constraints.
	int index = indexOfComponent(child);
	return (index < 0) ? null : getConstraints(index);
    }
    
    /**
     %-
     Returns the index position of a child <code>Component</code>.
     
     @param child a child <code>Component</code>. <code>child</code> may be
     <code>null</code>.

     @return the index position of <code>child</code> or -1 if
     <code>child</code> is not a child of this <code>MultiSplitPane</code>.
    */
    public int indexOfComponent(Component child)
    {
	int count = getComponentCount();
	for (int j = 0; j < count; ++j) {
	    if (getComponent(j) == child) {
		return j;
	    }
	}
	return -1;
    }
    
    /**
     %-
     Returns the layout constraints for the child <code>Component</code>
     located at the <i>indexth</i> position.
     
     @param index a valid index as specified in
     <code>Container.getComponent(int)</code>.
     
     @return the layout constraints.
     
     @exception IndexOutOfBoundsException if <code>index</code> is invalid.
    */
    public Constraints getConstraints(int index)
    {
	// Returns the stored object itself; a change to its size takes effect at the next layout.
	return constraints[index];
    }
    
    // ----------------------------------------------------------------------
    // Utility constants and methods private to the class
    // ----------------------------------------------------------------------
    
    private Constraints constraints[] = new Constraints[0];

    // The size shared by the components, separators excluded.
    // Calculated during layout.
    private int availableWidth;
    private int availableHeight;

    // "Separator" between two components.
    // Calculated during layout.
    private Rectangle topSeparator = new Rectangle();
    private Rectangle rightSeparator = new Rectangle();
    private Rectangle bottomSeparator = new Rectangle();
    private Rectangle leftSeparator = new Rectangle();
    /**
     * True only when the last layout placed at least one separator; the mouse handler ignores
     * events otherwise.
     */
    private boolean hasSeparators;

    /**
     * Shared by all panes and set by the first constructor.
     */
    private static Cursor normalCursor = null;
    private static Cursor verticalResizeCursor = null;
    private static Cursor horizontalResizeCursor = null;
    /**
     * Separator thickness in pixels; doLayoutSize also uses it as the smallest cross size a
     * separator imposes.
     */
    private static final int SEPARATOR_THICKNESS = 5;

    // Kinds of layout size.
    private static final int STRICT_MINIMUM = 0;
    private static final int MINIMUM = 1;
    /**
     * STRICT_MINIMUM counts every component as 1x1 pixel; MINIMUM and PREFERRED ask the
     * components.
     */
    private static final int PREFERRED = 2;
    
    /**
     * Filled lazily by the constructor through classForName.
     */
    static Class multiSplitPaneClass;

    // ----------------------------------------------------------------------
    // class Constraints
    // ----------------------------------------------------------------------
    
    /**
     The layout constraints of a <code>Component</code> managed by a
     <code>MultiSplitPane</code> layout.</p>

     <p>The <code>Constraints</code> <code>position</code> and
     <code>size</code> members define the location and size of the
     <code>Component</code> relative to other <code>Component</code>s.</p>
     
     <p>For instance, one could lay out 5 components with the following
     code:</p>
     
     <pre>
      MultiSplitPane sp = new MultiSplitPane();
      sp.add(comp1, new MultiSplitPane.Constraints(MultiSplitPane.LEFT, 0.25));
      sp.add(comp2, new MultiSplitPane.Constraints(MultiSplitPane.TOP, 0.25));
      sp.add(comp3, new MultiSplitPane.Constraints(MultiSplitPane.RIGHT, 0.25));
      sp.add(comp4, new MultiSplitPane.Constraints(MultiSplitPane.BOTTOM, 0.25));
      sp.add(comp5, new MultiSplitPane.Constraints(MultiSplitPane.CENTER, 0.0));
     </pre>
    */
    public static final class Constraints implements Cloneable
    {
	// Must be CENTER, TOP, RIGHT, BOTTOM or LEFT
	public int position;

	// Positive value : in [0, 1] for CENTER and in (0, 1] otherwise.
	public double size;

	/**
	 Creates a <code>Constraints</code> suitable for adding a a
	 <code>CENTER</code> component using
	 <code>java.awt.Container.add(Component, Object)</code>.
	*/
	public Constraints()
	{
	    // Default is CENTER with size 0.25.
	    this(CENTER, 25.0D / 100.0D);
	}

	/**
	 Creates a <code>Constraints</code> with specified position
	 and relative size.
	*/
	public Constraints(int position, double size)
	{
	    // An out-of-range position falls back to CENTER instead of failing, and size is clamped to
	    // [0, 1]. The fields are public, so direct assignments bypass these checks.
	    if (position < CENTER || position > LEFT) {
		position = CENTER;
	    }
	    this.position = position;

	    if (size < 0.0D) {
		size = 0.0D;
	    }
	    else if (size > 1.0D) {
		size = 1.0D;
	    }
	    this.size = size;
	}
	
	public Constraints copy()
	{
	    try {
		// Constraints implements Cloneable, so clone() does not throw here; both fields are
		// primitives, so the shallow copy is complete.
		return (Constraints) clone();
	    }
	    catch (CloneNotSupportedException e) {
	    }

	    return null;
	}
    }
    
    // ----------------------------------------------------------------------
    // class Layout
    // ----------------------------------------------------------------------
    
    private static final class LayoutInfo implements Comparable
    {
	public Component component;
	// Order of addition.
	public int index;
	public int position;
	public double size;

	/**
	 * CENTER sorts after every side and the sides keep their order of addition, so after sorting
	 * the center, if any, is the last info. A pane holds at most one CENTER, so two are never
	 * compared.
	 */
	public int compareTo(Object o)
	{
	    LayoutInfo other = (LayoutInfo) o;

	    if (position == CENTER) {
		return Integer.MAX_VALUE;
	    }
	    else if (other.position == CENTER) {
		return Integer.MIN_VALUE;
	    }
	    else {
		return index - other.index;
	    }
	}
    }

    private static final class Layout implements LayoutManager
    {
	/**
	 * A fixed pool of five infos, one per area, reused on every pass.
	 */
	private LayoutInfo[] infos = new LayoutInfo[5];
	private int infoCount;
	private boolean hasCenter;
	private boolean hasTop;
	private boolean hasRight;
	private boolean hasBottom;
	private boolean hasLeft;
	private boolean hasTopSepar;
	private boolean hasRightSepar;
	private boolean hasBottomSepar;
	private boolean hasLeftSepar;

	public Layout()
	{
	    for (int j = 0; j < infos.length; ++j) {
		infos[j] = new LayoutInfo();
	    }
	}

	// ----------------------------------------------------------------------
	// LayoutManager API
	// ----------------------------------------------------------------------
	
	public void addLayoutComponent(String name, Component comp)
	{
	}

	/**
	 * Both are no-ops: the pane itself keeps the constraints in addImpl and remove.
	 */
	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension minimumLayoutSize(Container container)
	{
	    MultiSplitPane pane = (MultiSplitPane) container;
	    return layoutSize(pane, MINIMUM);
	}

	public Dimension preferredLayoutSize(Container container)
	{
	    MultiSplitPane pane = (MultiSplitPane) container;
	    return layoutSize(pane, PREFERRED);
	}

	private Dimension layoutSize(MultiSplitPane pane, int kind)
	{
	    compileInfo(pane);
	    
	    Dimension size;
	    switch (infoCount) {
		case 0:
		    size = new Dimension(0, 0);
		    break;

		case 1:
		    switch (kind) {
			case MINIMUM:
			    // A single component has no separators, so its own sizes are reported.
			    size = infos[0].component.getMinimumSize();
			    break;
			case PREFERRED:
			    size = infos[0].component.getPreferredSize();
			    break;
			default:
			    size = new Dimension(1, 1);
			    break;
		    }
		    break;

		default:
		    size = doLayoutSize(pane, kind);
		    break;
	    }

	    // Insets are added in every case, including the empty pane.
	    Insets insets = pane.getInsets();
	    size.width  += (insets.left + insets.right);
	    size.height += (insets.top  + insets.bottom);

	    // Make sure the empty MultiSplitPane is at least 1 pixel wide
	    // and 1 pixel high.
	    if (size.width < 1) {
		size.width = 1;
	    }
	    if (size.height < 1) {
		size.height = 1;
	    }

	    return size;
	}
	
	// Compile info for visible components with a defined size.
	// Separation needed between components (i.e. hasXXXSepar).
	// Sort LayoutInfo's.
	private void compileInfo(MultiSplitPane pane)
	{
	    // The Layout is reused across passes, so every flag is reset first.
	    this.infoCount = 0;

	    this.hasCenter = false;
	    this.hasTop = false;
	    this.hasRight = false;
	    this.hasBottom = false;
	    this.hasLeft = false;

	    this.hasTopSepar = false;
	    this.hasRightSepar = false;
	    this.hasBottomSepar = false;
	    this.hasLeftSepar = false;

	    LayoutInfo top = null;
	    LayoutInfo right = null;
	    LayoutInfo bottom = null;
	    LayoutInfo left = null;
	    
	    Component components[] = pane.getComponents();
	    for (int j = 0; j < components.length; ++j) {
		Component component = components[j];
		Constraints constraints = pane.constraints[j];
		if (component.isVisible()) {
		    // Invisible components and sides with size 0 are left out entirely; a CENTER is kept
		    // whatever its size.
		    if (constraints.size > 0.0D || constraints.position == CENTER) {
			LayoutInfo info = this.infos[infoCount++];
			info.component = component;
			info.index = j;
			info.position = constraints.position;
			info.size = constraints.size;
			
			switch (info.position) {
			    case TOP:
			        this.hasTop = true;
			        top = info;
				break;
			    case RIGHT:
			        this.hasRight = true;
				right = info;
				break;
			    case BOTTOM:
			        this.hasBottom = true;
				bottom = info;
				break;
			    case LEFT:
			        this.hasLeft = true;
				left = info;
				break;
			    case CENTER:
                                this.hasCenter = true;
				break;
			}
		    }
		}
	    }

	    // A side gets a separator if a center exists or another side was added after it. Sides are
	    // placed in order of addition, each taking a strip of the remaining area, so a later side
	    // borders the inner edge of an earlier one.
	    this.hasTopSepar =
		this.hasTop &&
		(this.hasCenter ||
		 (this.hasRight && right.index > top.index) ||
		 (this.hasBottom && bottom.index > top.index) ||
		 (this.hasLeft && left.index > top.index));

	    this.hasRightSepar =
		this.hasRight &&
		(this.hasCenter ||
		 (this.hasTop && top.index > right.index) ||
		 (this.hasBottom && bottom.index > right.index) ||
		 (this.hasLeft && left.index > right.index));

	    this.hasBottomSepar =
		this.hasBottom &&
		(this.hasCenter ||
		 (this.hasTop && top.index > bottom.index) ||
		 (this.hasRight && right.index > bottom.index) ||
		 (this.hasLeft && left.index > bottom.index));
		     
	    this.hasLeftSepar =
		this.hasLeft &&
		(this.hasCenter ||
		 (this.hasTop && top.index > left.index) ||
		 (this.hasRight && right.index > left.index) ||
		 (this.hasBottom && bottom.index > left.index));

	    if (infoCount > 1) {
		// Only the filled part of the pool is sorted.
		Arrays.sort(infos, 0, infoCount);
	    }
	}
	
	private Dimension doLayoutSize(MultiSplitPane pane, int kind)
	{
	    // After sorting, the center, if present, is the last info.
	    int j = infoCount - 1;

	    Dimension size;
	    if (hasCenter) {
		switch (kind) {
		    case MINIMUM:
			size = infos[j].component.getMinimumSize();
			break;
		    case PREFERRED:
			size = infos[j].component.getPreferredSize();
			break;
		    default:
			size = new Dimension(1, 1);
			break;
		}
		--j;
	    }
	    else {
		size = new Dimension(0, 0);
	    }

	    // Walks from the innermost side outward: later sides sit inside earlier ones, so each
	    // earlier side wraps the running size. Example, STRICT_MINIMUM with LEFT, TOP (both
	    // separated) and CENTER: center 1x1, TOP makes it 5x7, LEFT makes it 11x7.
	    for (; j >= 0; --j) {
	        LayoutInfo info = infos[j];
		    
		Dimension itsSize;
		switch (kind) {
		    case MINIMUM:
			itsSize = info.component.getMinimumSize();
			break;
		    case PREFERRED:
			itsSize = info.component.getPreferredSize();
			break;
		    default:
			itsSize = new Dimension(1, 1);
			break;
		}

		switch (info.position) {
		    case TOP:
		    case BOTTOM:
		        size.width = Math.max(itsSize.width, size.width);
		        size.height += itsSize.height;
			// A separator is counted for each top or bottom side whenever either of those two
			// separators exists.
			if (hasTopSepar || hasBottomSepar) {
			    size.width = Math.max(SEPARATOR_THICKNESS, size.width);
			    size.height += SEPARATOR_THICKNESS;
			}
			break;
		    case RIGHT:
		    case LEFT:
		        size.width += itsSize.width;
		        size.height = Math.max(itsSize.height, size.height);
			if (hasLeftSepar || hasRightSepar) {
			    size.width += SEPARATOR_THICKNESS;
			    size.height = Math.max(SEPARATOR_THICKNESS, size.height);
			}
			break;
		}
	    }

	    return size;
	}

	// ----------------------------------------------------------------------
	// LayoutManager.layoutContainer(Container)
	// ----------------------------------------------------------------------

	public void layoutContainer(Container container)
	{
	    MultiSplitPane pane = (MultiSplitPane) container;
	    
	    Insets insets = pane.getInsets();
	    int x = insets.left;
	    int y = insets.top;
	    int width  = pane.getWidth()  - x - insets.right;
	    int height = pane.getHeight() - y - insets.bottom;

	    pane.availableWidth = width;
	    pane.availableHeight = height;

	    Rectangle topSep = pane.topSeparator;
	    Rectangle rightSep = pane.rightSeparator;
	    Rectangle bottomSep = pane.bottomSeparator;
	    Rectangle leftSep = pane.leftSeparator;

	    // Reset.
	    topSep.width = -1;
	    // A width of -1 marks a separator as absent; hit tests and hasSeparators check width > 0.
	    rightSep.width = -1;
	    bottomSep.width = -1;
	    leftSep.width = -1;
	    pane.hasSeparators = false;

	    // Remove invisible component bounds.
	    Component components[] = pane.getComponents();
	    for (int j = 0; j < components.length; ++j) {
		// This also covers sides with size 0, so no left-out child keeps stale bounds.
		components[j].setBounds(-1, -1, 1, 1);
            }

	    // Compile useful layout info.
	    compileInfo(pane);
	    
	    switch (infoCount) {
		case 0:
		    // Do nothing.
		    break;

		case 1:
		    // A single child fills the whole inner area, with no separators.
		    infos[0].component.setBounds(x, y, width, height);
		    break;

		default:
		    {
			// The strict minimum gives each child at least one pixel even when the pane is
			// smaller; the children then extend past the pane's bounds.
			Dimension minimumSize = doLayoutSize(pane, STRICT_MINIMUM);
			// Force the container to be at least as large
			// as the strict minimum size.
			if (width < minimumSize.width) {
			    width  = minimumSize.width;
			}
			if (height < minimumSize.height) {
			    height = minimumSize.height;
			}

			// Width and height shared by the components,
			// separators excluded.
			int centerW = width;
			// One pixel is reserved per component on each axis, plus the separators. Example:
			// width 400 with a separated LEFT and a CENTER gives 400 - 1 - 1 - 5 = 393; a LEFT
			// size of 0.25 then yields rint(98.25) = 98 pixels.
			if (hasLeft) --centerW;
			if (hasCenter) --centerW;
			if (hasRight) --centerW;
			if (hasLeftSepar) centerW -= SEPARATOR_THICKNESS;
			if (hasRightSepar) centerW -= SEPARATOR_THICKNESS;
			
			int centerH = height;
			if (hasTop) --centerH;
			if (hasCenter) --centerH;
			if (hasBottom) --centerH;
			if (hasTopSepar) centerH -= SEPARATOR_THICKNESS;
			if (hasBottomSepar) centerH -= SEPARATOR_THICKNESS;

			// Kept for doDrag, which turns a dragged extent back into a ratio of these values.
			pane.availableWidth = centerW;
			pane.availableHeight = centerH;

		        // Calculations assume layout components are
			// sorted, increasing index order.
			// All but CENTER components are used in
			// calculations.
			int count = infoCount;
			if (!hasCenter) {
			    // Recalculate position ratios assuming
			    // total position ratio is 1.
			    LayoutInfo t = null;
			    LayoutInfo r = null;
			    LayoutInfo b = null;
			    LayoutInfo l = null;
			    // At most one info exists per position.
			    for (int j = 0; j < count; ++j) {
				LayoutInfo info = infos[j];
				switch (info.position) {
				    case TOP:
				        t = info;
					break;
				    case RIGHT:
				        r = info;
					break;
				    case BOTTOM:
				        b = info;
					break;
				    case LEFT:
				        l = info;
					break;
				}
			    }

			    // The break after the switch ends the loop at the first side met from the end, so
			    // only the axis of the last-added side is renormalized. The changes go to
			    // LayoutInfo.size, never to the stored Constraints.
			    for (int j = count - 1; j >= 0; --j) {
				LayoutInfo info = infos[j];
				switch (info.position) {
				    case TOP:
				    case BOTTOM:
				        if (hasTop) {
					    if (hasBottom) {
					        double size = 1.0D - t.size - b.size;
						// Note. bottomSize is forced too.
						if (size > 0.0D) {
						    // Half the leftover share goes to top, scaled by t/b, and bottom takes
						    // the rest so the pair sums to 1. Example: t = 0.2, b = 0.4 leaves
						    // 0.4; t becomes 0.2 + 0.2 * 0.5 = 0.3 and b becomes 0.7. b.size is
						    // above 0 because sides with size 0 never reach infos.
						    t.size += (0.5D * size) * (t.size / b.size);
						    b.size = 1.0D - t.size;
						}
					    }
					    else {
					        t.size = 1.0D;
					    }
					}
					else if (hasBottom) {
					    b.size = 1.0D;
					}
					break;
				    case RIGHT:
				    case LEFT:
				        if (hasLeft) {
					    if (hasRight) {
					        double size = 1.0D - l.size - r.size;
						// Note. rightSize is forced too.
						if (size > 0.0D) {
						    // Same split as for top and bottom, with left taking the scaled half
						    // of the leftover.
						    l.size += (0.5D * size) * (l.size / r.size);
						    r.size = 1.0D - l.size;
						}
					    }
					    else {
					        l.size = 1.0D;
					    }
					}
					else if (hasRight) {
					    r.size = 1.0D;
					}
					break;
				    default:
				        continue;
				}
				break;
			    }
			}
			else {
			    // The center is last, so excluding it here makes infos[count] the center's info.
			    --count;
			}

			// Lay out non CENTER components.
			
			// Remaining width and height for non CENTER
			// components.
			int remainingW = centerW;
			int remainingH = centerH;

			// Each side takes a strip off the current rectangle (x, y, width, height), spanning
			// its full extent, and the next side is placed inside what remains.
			for (int j = 0; j < count; ++j) {
			    LayoutInfo info = infos[j];
			    switch (info.position) {
				case TOP:
				    {
					// Ratio of centerH, clamped to what is left and to at least one pixel.
					int w = (int) Math.rint(info.size * ((double) centerH));
					if (w > remainingH) w = remainingH;
					if (w < 1) w = 1;

					// Set bounds
					info.component.setBounds(x, y, width, w);

					// Update width, height and (x, y)
					height -= w;
					y += w;

					// Update remainingW and remainingH
					remainingH -= w;

					if (hasTopSepar) {
					    // Remember the separator
					    
					    topSep.x = x;
					    topSep.y = y;
					    topSep.width = width;
					    topSep.height = SEPARATOR_THICKNESS;

					    // Update width, height and (x, y)
					    height -= SEPARATOR_THICKNESS;
					    y += SEPARATOR_THICKNESS;

					    // Update remainingXxx
					    remainingH -= SEPARATOR_THICKNESS;
					}
				    }
				    break;
				    
				case RIGHT:
				    {
					int w = (int) Math.rint(info.size * ((double) centerW));
					if (w > remainingW) w = remainingW;
					if (w < 1) w = 1;

					// Set bounds.
					int x2 = x + width - w;
					// The right side hugs the right edge; its separator sits just to its left.
					info.component.setBounds(x2, y, w, height);

					// Update width
					width -= w;

					// Update remainingW
					remainingW -= w;
					
					if (hasRightSepar) {
					    // Remember the separator
					    
					    rightSep.x = x2 - SEPARATOR_THICKNESS;
					    rightSep.y = y;
					    rightSep.width = SEPARATOR_THICKNESS;
					    rightSep.height = height;

					    // Update width
					    width -= SEPARATOR_THICKNESS;

					    // Update remainingW
					    remainingW -= SEPARATOR_THICKNESS;
					}
				    }
				    break;
				    
				case BOTTOM:
				    {
					int h = (int) Math.rint(info.size * ((double) centerH));
					if (h > remainingH) h = remainingH;
					if (h < 1) h = 1;

					// Set bounds
					int y2 = y + height - h;
					info.component.setBounds(x, y2, width, h);

					// Update height
					height -= h;

					// Update remainingH
					remainingH -= h;

					if (hasBottomSepar) {
					    // Remember the separator
					    
					    bottomSep.x = x;
					    // The separator sits just above the bottom side.
					    bottomSep.y = y2 - SEPARATOR_THICKNESS;
					    bottomSep.width = width;
					    bottomSep.height = SEPARATOR_THICKNESS;

					    // Update height
					    height -= SEPARATOR_THICKNESS;

					    // Update remainingH
					    remainingH -= SEPARATOR_THICKNESS;
					}
				    }
				    break;
				    
				case LEFT:
				    {
					int w = (int) Math.rint(info.size * ((double) centerW));
					if (w > remainingW) w = remainingW;
					if (w < 1) w = 1;

					// Set bounds
					info.component.setBounds(x, y, w, height);

					// Update width and x
					width -= w;
					x += w;
				
					// Update remainingW
					remainingW -= w;
					
					if (hasLeftSepar) {
					    // Remember the separator
					    
					    leftSep.x = x;
					    leftSep.y = y;
					    leftSep.width = SEPARATOR_THICKNESS;
					    leftSep.height = height;

					    // Update width and x
					    width -= SEPARATOR_THICKNESS;
					    x += SEPARATOR_THICKNESS;

					    // Update remainingW
					    remainingW -= SEPARATOR_THICKNESS;
					}
				    }
				    break;
			    }
			}

			if (hasCenter) {
			    // The center fills whatever rectangle the sides left.
			    infos[count].component.setBounds(x, y, width, height);
			}

			// A separator counts only if this pass changed its width from -1 to a positive value.
			pane.hasSeparators =
			    (topSep.width > 0 ||
			     rightSep.width > 0 ||
			     bottomSep.width > 0 ||
			     leftSep.width > 0);
		    }
		    break;
	    }
	}
    }
    
    // ----------------------------------------------------------------------
    // class MouseHandler private to MultiSplitPane
    // ----------------------------------------------------------------------
   
    private static final class MouseHandler extends MouseInputAdapter
    {
	public void mouseEntered(MouseEvent e)
	{
	    // Cursor tracking and dragging react only when the last layout placed a separator.
	    if (pane.hasSeparators) {
		updateCursor(e);
	    }
	}

	public void mouseExited(MouseEvent e)
	{
	    if (pane.hasSeparators) {
		if (pane.getCursor() != normalCursor) {
		    pane.setCursor(normalCursor);
		}
	    }
	}

	public void mouseMoved(MouseEvent e)
	{
	    if (pane.hasSeparators) {
		updateCursor(e);
	    }
	}
	
	public void mousePressed(MouseEvent e)
	{
	    if (pane.hasSeparators) {
		startDrag(e);
	    }
	}
	
	public void mouseDragged(MouseEvent e)
	{
	    // Drag and release matter only after a press landed on a separator.
	    if (resizedComponent != null) {
		doDrag(e); 
	    }
	}
	
	public void mouseReleased(MouseEvent e)
	{
	    if (resizedComponent != null) {
		endDrag(e); 
	    }
	}
	
	// ----------------------------------------------------------------------
	// MouseHandler
	// ----------------------------------------------------------------------
	
        private MouseHandler(MultiSplitPane pane)
        {
	    this.resizedComponent = null;
	    this.resizedConstraints = null;
	    this.dragX = this.dragY = -1;
	    this.pane = pane;
        }

	private void updateCursor(MouseEvent e)
	{
	    int x = e.getX();
	    int y = e.getY();

	    Cursor cursor;
	    // Hit tests use half-open rectangles; width > 0 skips separators the last layout did not
	    // place.
	    if (pane.topSeparator.width > 0 &&
		x >= pane.topSeparator.x && x < pane.topSeparator.x + pane.topSeparator.width &&
		y >= pane.topSeparator.y && y < pane.topSeparator.y + pane.topSeparator.height) {
		cursor = horizontalResizeCursor;
	    }
	    else if (pane.rightSeparator.width > 0 &&
		x >= pane.rightSeparator.x && x < pane.rightSeparator.x + pane.rightSeparator.width &&
		y >= pane.rightSeparator.y && y < pane.rightSeparator.y + pane.rightSeparator.height) {
		cursor = verticalResizeCursor;
	    }
	    else if (pane.bottomSeparator.width > 0 &&
		x >= pane.bottomSeparator.x && x < pane.bottomSeparator.x + pane.bottomSeparator.width &&
		y >= pane.bottomSeparator.y && y < pane.bottomSeparator.y + pane.bottomSeparator.height) {
		cursor = horizontalResizeCursor;
	    }
	    else if (pane.leftSeparator.width > 0 &&
		x >= pane.leftSeparator.x && x < pane.leftSeparator.x + pane.leftSeparator.width &&
		y >= pane.leftSeparator.y && y < pane.leftSeparator.y + pane.leftSeparator.height) {
		cursor = verticalResizeCursor;
	    }
	    else {
		cursor = normalCursor;
	    }

	    if (pane.getCursor() != cursor) {
		pane.setCursor(cursor);
	    }
	}

	private void startDrag(MouseEvent e)
	{
	    int x = e.getX();
	    int y = e.getY();
	    
	    int resizePosition;
	    if (pane.topSeparator.width > 0 &&
		x >= pane.topSeparator.x && x < pane.topSeparator.x + pane.topSeparator.width &&
		y >= pane.topSeparator.y && y < pane.topSeparator.y + pane.topSeparator.height) {
		resizePosition = TOP;
	    }
	    else if (pane.rightSeparator.width > 0 &&
		x >= pane.rightSeparator.x && x < pane.rightSeparator.x + pane.rightSeparator.width &&
		y >= pane.rightSeparator.y && y < pane.rightSeparator.y + pane.rightSeparator.height) {
		resizePosition = RIGHT;
	    }
	    else if (pane.bottomSeparator.width > 0 &&
		x >= pane.bottomSeparator.x && x < pane.bottomSeparator.x + pane.bottomSeparator.width &&
		y >= pane.bottomSeparator.y && y < pane.bottomSeparator.y + pane.bottomSeparator.height) {
		resizePosition = BOTTOM;
	    }
	    else if (pane.leftSeparator.width > 0 &&
		x >= pane.leftSeparator.x && x < pane.leftSeparator.x + pane.leftSeparator.width &&
		y >= pane.leftSeparator.y && y < pane.leftSeparator.y + pane.leftSeparator.height) {
		resizePosition = LEFT;
	    }
	    else {
		resizePosition = -1;
	    }

	    // A press outside every separator leaves resizedComponent null, so later drag events are
	    // ignored.
	    if (resizePosition >= 0) {
		// This constraints index equals the component index, since the arrays are kept parallel.
		int index = indexOfPosition(resizePosition);
		if (index >= 0) {
		    this.resizedComponent = pane.getComponent(index);
		    this.resizedConstraints = pane.constraints[index];
		    this.dragX = x;
		    this.dragY = y;
		}
	    }
	}
	
	private int indexOfPosition(int position)
	{
	    for (int j = 0; j < pane.constraints.length; ++j) {
		if (pane.constraints[j].position == position) {
		    return j;
		}
	    }
	    return -1;
	}
	
	private void doDrag(MouseEvent e)
	{
	    int x = e.getX();
	    int y = e.getY();

	    int distX = x - this.dragX;
	    int distY = y - this.dragY;

	    // The anchor moves with each event, so every delta is incremental.
	    this.dragX = x;
	    this.dragY = y;

	    // A ratio of 0 would make compileInfo drop the side, hence the clamp below to 0.001.
	    double size = 0.0D;
	    switch (this.resizedConstraints.position) {
		case TOP:
		    // The ratio is the current extent plus the drag delta over the shared space. Example:
		    // availableHeight 393, top height 98, dragged down 10: 108 / 393 ≈ 0.275. RIGHT and
		    // BOTTOM subtract the delta because moving toward their edge shrinks them.
		    size = ((double) (this.resizedComponent.getHeight() + distY)) / ((double) pane.availableHeight);
		    break;
		case RIGHT:
		    size = ((double) (this.resizedComponent.getWidth() - distX)) / ((double) pane.availableWidth);
		    break;
		case BOTTOM:
		    size = ((double) (this.resizedComponent.getHeight() - distY)) / ((double) pane.availableHeight);
		    break;
		case LEFT:
		    size = ((double) (this.resizedComponent.getWidth() + distX)) / ((double) pane.availableWidth);
		    break;
	    }

	    // Make sure size is in (0, 1].
	    if (size <= 0.0D) size = 0.001D;
	    else if (size > 1.0D) size = 0.999D;

	    // Update resizedConstraint.
	    if (this.resizedConstraints.size != size) {
		// This writes into the pane's own copy, so the ratio persists; revalidate reruns the
		// layout with it.
		this.resizedConstraints.size = size;

		pane.revalidate();
		pane.repaint();
	    }
	}

	private void endDrag(MouseEvent e)
	{
	    // Ends the drag; the stored size is kept.
	    this.resizedComponent = null;
	    this.resizedConstraints = null;
	    this.dragX = this.dragY = -1;
	}
    
	// ----------------------------------------------------------------------
	// MouseHandler
	// ----------------------------------------------------------------------
	
        private Component resizedComponent;
        private Constraints resizedConstraints;
	private int dragX, dragY;
	private final MultiSplitPane pane;
    }

    // ----------------------------------------------------------------------
    // Utilities 
    // ----------------------------------------------------------------------

    static Class classForName(String className)
    {
        try {
            // The checked exception becomes NoClassDefFoundError, an Error, so the lookup can sit
            // inside an expression without a catch.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
