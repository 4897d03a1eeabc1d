package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.guiutil.DragSupport;
import com.obdelio.xmledit.guiutil.FileDragSupport;
import com.obdelio.xmledit.guiutil.ImageResource;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.event.EventListenerList;

/**
 * A widget for displaying a local path.
 *
 * <p>A local path is the path that leads from the root element to the
 * currently displayed node. In other words, it is associated with a
 * caret document position and it provides a visual information about
 * the position of the caret within the hierarchical XML tree
 * representing the document content. The local path for a
 * read-only node or for a node contained in a read-only ancestor is
 * displayed using a special color.
 *
 * @see NodePathListener
 * @see com.obdelio.xmledit.doc.Node
 */
public class NodePath extends Component
    implements DragSupport.Handler
{
    // Relief.

    /**
     * Do not draw border / separator.
     */
    public final static int RELIEF_FLAT = 0;
    /**
     * Draw sunken border / separator.
     */
    public final static int RELIEF_SUNKEN = 1;
    /**
     * Draw raised border / separator.
     */
    public final static int RELIEF_RAISED = 2;

    // Instance creation.

    /**
     * Creates an empty NodePath.
     */
    public NodePath()
    {
	// This is needed for processMouseEvent to be called even when no MouseListener is registered.
	enableEvents(AWTEvent.MOUSE_EVENT_MASK);

	// The icon and its size are static, so they are loaded once and shared by all instances. Until
	// then the width and height are -1.
	if (docIcon == null)
	{
	    docIcon = ImageResource.get(NodePath.class,
		"bookmark.gif");
	    docIconWidth = docIcon.getWidth(null);
	    docIconHeight = docIcon.getHeight(null);
	}

	dragSupport = new FileDragSupport(this, this);
    }

    /**
     * Returns false.
     */
    public boolean isFocusable()
    {
	return false;
    }

    // Listeners.

    /**
     * Call this method to register an object listening for
     * NodePathEvents.
     */
    public void addNodePathListener(NodePathListener l)
    {
	listenerList.add(NodePathListener.class, l);
    }

    /**
     * Reverses the action of addNodePathListener.
     */
    public void removeNodePathListener(NodePathListener l)
    {
	listenerList.remove(NodePathListener.class, l);
    }

    // Properties.

    /**
     * Sets the displayed node for this NodePath.
     *
     * @param displayedNode the Node for which a local path is to be
     * built and displayed, or {@code null} if this NodePath should
     * be empty.
     */
    public void setNode(Node displayedNode)
    {
	this.displayedNode = displayedNode;

	invalidate();
	repaint();
    }

    /**
     * This drops the cached size and items so that the next getPreferredSize, paint or click
     * rebuilds them through relayout.
     */
    public void invalidate()
    {
	intrinsicSize = null;
	this.items = null;

	super.invalidate();
    }

    /**
     * Returns the displayed node for this NodePath as set by the
     * last setNode call.
     */
    public Node getNode()
    {
	return displayedNode;
    }

    /**
     * Sets the widget font. This method shall be called before the
     * widget becomes visible. Else size and layout may not be
     * properly computed unless a valid graphics context is available.
     */
    public void setFont(Font font)
    {
	super.setFont(font);

	invalidate();
	repaint();
    }

    /**
     * Sets the widget background color.
     */
    public void setBackground(Color bg)
    {
	// Colours do not affect the layout, so a repaint is enough and the cached size is kept.
	super.setBackground(bg);

	repaint();
    }

    /**
     * Sets the widget foreground color.
     */
    public void setForeground(Color fg)
    {
	super.setForeground(fg);

	repaint();
    }

    /**
     * Sets the color used to draw readonly nodes.
     */
    public void setReadOnlyColor(Color readOnlyColor)
    {
	this.readOnlyColor = readOnlyColor;
	repaint();
    }

    /**
     * Returns the color used to draw readonly nodes.
     */
    public Color getReadOnlyColor()
    {
	return readOnlyColor;
    }

    /**
     * Sets the width of the margin which separates the items from the
     * widget border. This width is expressed in pixels.
     */
    public void setMarginWidth(int marginWidth)
    {
	this.marginWidth = marginWidth;
	invalidate();
	repaint();
    }

    /**
     * Returns the width of the margin which separates the items from
     * the widget border. This width is expressed in pixels.
     */
    public int getMarginWidth()
    {
	return marginWidth;
    }

    /**
     * Sets the height of the margin which separates the items from
     * the widget border. This height is expressed in pixels.
     */
    public void setMarginHeight(int marginHeight)
    {
	this.marginHeight = marginHeight;
	invalidate();
	repaint();
    }

    /**
     * Returns the height of the margin which separates the items from
     * the widget border. This height is expressed in pixels.
     */
    public int getMarginHeight()
    {
	return marginHeight;
    }

    /**
     * Sets the size of the separator which is drawn between the
     * items. This size is expressed in pixels.
     */
    public void setSeparatorSize(int separatorSize)
    {
	this.separatorSize = separatorSize;
	invalidate();
	repaint();
    }

    /**
     * Returns the size of the separator which is drawn between the
     * items. This size is expressed in pixels.
     */
    public int getSeparatorSize()
    {
	return separatorSize;
    }

    /**
     * Sets the color used to draw the separator.
     */
    public void setSeparatorColor(Color separatorColor)
    {
	this.separatorColor = separatorColor;
	repaint();
    }

    /**
     * Returns the color used to draw the separator.
     */
    public Color getSeparatorColor()
    {
	return separatorColor;
    }

    /**
     * Sets the style used to draw the separator. It is one of:
     * {@link #RELIEF_FLAT} (default), {@link #RELIEF_SUNKEN} or
     * {@link #RELIEF_RAISED}.
     */
    public void setSeparatorRelief(int separatorRelief)
    {
	this.separatorRelief = separatorRelief;
	repaint();
    }

    /**
     * Returns the style used to draw the separator as set by the
     * last setSeparatorRelief call.
     */
    public int getSeparatorRelief()
    {
	return separatorRelief;
    }

    /**
     * Sets the style used to draw the border. It is one of:
     * {@link #RELIEF_FLAT} (default), {@link #RELIEF_SUNKEN} or
     * {@link #RELIEF_RAISED}. To make this border visible, both
     * getMarginWidth() and getMarginHeight() must be greater than 0.
     */
    public void setBorderRelief(int borderRelief)
    {
	this.borderRelief = borderRelief;
	repaint();
    }

    /**
     * Returns the style used to draw the border as set by the last
     * setBorderRelief call.
     */
    public int getBorderRelief()
    {
	return borderRelief;
    }

    /**
     * Used to enable or disable drag and drop support.
     */
    public void setDragEnabled(boolean dragEnabled)
    {
	// Toggling drag changes the width and height of the layout, so the cache must be rebuilt.
	if (dragEnabled != this.dragEnabled)
	{
	    this.dragEnabled = dragEnabled;
	    invalidate();
	    repaint();
	}
    }

    /**
     * Returns true when drag and drop support is enabled.
     */
    public boolean isDragEnabled()
    {
	return dragEnabled;
    }

    // Size and layout.

    /**
     * Returns the minimum size of this NodePath.
     */
    public Dimension getMinimumSize()
    {
	// The widget never reports a minimum size smaller than its preferred size.
	return getPreferredSize();
    }

    /**
     * Returns the preferred size of this NodePath.
     */
    public Dimension getPreferredSize()
    {
	if (intrinsicSize == null)
	    relayout();

	return intrinsicSize;
    }

    private void relayout()
    {
	intrinsicSize = new Dimension();
	// Nec width nec height yet.

	FontMetrics fm = getFontMetrics(getFont());

	intrinsicSize.height = fm.getAscent() + fm.getDescent();
	if (dragEnabled)
	    intrinsicSize.height = Math.max(docIconHeight, intrinsicSize.height);

	int last = -1;

	Document document;

	if (displayedNode != null && 
	    (document = displayedNode.getDocument()) != null)
	{
	    // Count.
	    Node node;
	    int n = 0;
	    for (node = displayedNode; node != null; 
		node = node.getParentElement())
	    {
		++n;
	    }

	    // Build local path.
	    items = new Item[n];
	    n = 0;
	    for (node = displayedNode; node != null; 
		node = node.getParentElement())
	    {
		Item item = new Item();
		// The path is walked from the displayed node up to the root but stored from the end
		// backwards, so items[0] is always the root and the last item is the displayed node.
		items[items.length-(n+1)] = item;
		++n;

		item.node = node;
		int type = node.getNodeType();
		if (type == Node.ELEMENT)
		{
		    Element element = (Element) node;
		    item.tag = element.getName().format(false, element);
		}
		else
		{
		    StringBuffer buf = new StringBuffer();
		    buf.append('#');
		    buf.append(Node.getNodeTypeName(type));
		    if (type == Node.PROCESSING_INSTRUCTION)
		    {
			buf.append('(');
			buf.append(
			    ((ProcessingInstruction) node).getTarget());
			buf.append(')');
		    }

		    item.tag = buf.toString(); 
		}
	    }

	    // RootElement.

	    boolean readOnly = document.isReadOnly();
	    if (readOnly)
		last = 0;

	    int di = marginWidth;
	    // Room for the document icon plus a separator is reserved before the root item only when
	    // drag is enabled. The icon height also enlarges the height above.
	    if (dragEnabled)
		di += docIconWidth + separatorSize;

	    // Each item starts one separator after the end of the previous one. With a margin of 1, no
	    // icon and widths 30 and 40, the items start at 1 and 38 and the total width is 79.
	    for (int i=0; i<items.length; ++i)
	    {
		Item item = items[i];
		if (i > 0)
		    di += separatorSize;

		item.x = di;
		item.width = fm.stringWidth(item.tag);

		di += item.width;

		if (last < 0)
		{ 
		    if (item.node instanceof Element && 
			((Element) item.node).isReadOnly() ||
			item.node instanceof ProcessingInstruction && 
			((ProcessingInstruction) item.node).isReadOnly())
		    {
			last = i;
		    }
		}
	    }

	    intrinsicSize.width = di + marginWidth;
	    // Read-only spreads downwards: every item from the first read-only one to the displayed
	    // node is marked, and a read-only document marks them all.
	    if (last >= 0)
	    {
		for (int i=last; i<items.length; ++i)
		    items[i].readOnly = true;
	    }
	}
	else
	{
	    // With no node or no document there are no items, and the size is just the margins around
	    // one line of text.
	    items = null;
	    intrinsicSize.width = 2*marginWidth;
	}

	intrinsicSize.height += 2*marginHeight;
    }

    // Painting.

    /**
     * Paints this NodePath. This is the low level paint method.
     * Users should not call this method directly. To cause a
     * component to be repainted use component's repaint method.
     */
    public void paint(Graphics g)
    {
	// A paint can happen after invalidate and before any size query, so the layout may have to be
	// rebuilt here.
	if (intrinsicSize == null)
	    relayout();

	Dimension size = getSize();

	PaintUtil.configureTextRendering(g);

	g.setColor(getBackground());
	g.fillRect(0, 0, size.width, size.height);

	if (borderRelief != RELIEF_FLAT &&
	    marginWidth > 0 && marginHeight > 0)
	{
	    g.draw3DRect(0, 0, size.width-1, size.height-1,
		borderRelief == RELIEF_RAISED);
	}

	if (items == null)
	    return;

	paintItems(g, size);
    }

    protected void paintItems(Graphics g, Dimension size)
    {
	Font font = getFont();
	g.setFont(font);

	Color foreground = getForeground();

	FontMetrics fm = getFontMetrics(font);
	int ascent = fm.getAscent();
	int descent = fm.getDescent();

	int ty = marginHeight + ascent;

	// Items are drawn right to left from the right edge. When the widget is narrower than its
	// preferred width, the root side is cut off and the displayed node stays visible.
	int x = Math.min(intrinsicSize.width, size.width) - marginWidth;
	// This centres the separator vertically. With a height of 18 and a size of 7 it starts at 9 -
	// 3 + 1 = 7.
	int y = intrinsicSize.height/2 - separatorSize/2 + 1;
	// The separator is a square 2 pixels smaller than separatorSize, drawn 1 pixel inside its
	// slot. With the default of 7 it is 5 by 5.
	int sizePlusOne = separatorSize - 2;

	for (int i=items.length-1; i>=0; --i)
	{
	    Item item = items[i];

	    x -= item.width;
	    g.setColor(item.readOnly ? readOnlyColor : foreground);
	    g.drawString(item.tag, x, ty);

	    if (i > 0)
	    {
		x -= separatorSize;

		g.setColor(separatorColor);
		switch (separatorRelief)
		{
		case RELIEF_SUNKEN:
		    g.fill3DRect(x+1, y, sizePlusOne, sizePlusOne, false);
		    break;
		case RELIEF_RAISED:
		    g.fill3DRect(x+1, y, sizePlusOne, sizePlusOne, true);
		    break;
		default:
		    g.fillRect(x+1, y, sizePlusOne, sizePlusOne);
		    break;
		}
	    }
	}

	if (dragEnabled)
	{
	    // This places the icon to the left of the root item, half a separator away from it.
	    x -= (docIconWidth + separatorSize/2);
	    y = intrinsicSize.height/2 - docIconHeight/2 + 1;
	    g.drawImage(docIcon, x, y, null);
	}
    }

    // MouseEvent.

    /**
     * Called when a MouseEvent occurs. This method notifies the
     * {@link NodePathListener} whenever the user single-clicks on
     * a node displayed in this NodePath.
     */
    protected void processMouseEvent(MouseEvent e)
    {
	// Only single clicks select a node. Double clicks and other mouse events are only passed on.
	if (displayedNode != null && 
	    e.getID() == MouseEvent.MOUSE_CLICKED &&
	    e.getClickCount() == 1)
	{
	    notifyListeners(e.getModifiers(), e.getPoint());
	}

	// The event is still passed on so that ordinary mouse listeners get it too.
	super.processMouseEvent(e);
    }

    private void notifyListeners(int modifiers, Point point)
    {
	int x = translateMouseClick(point.x);
	if (items == null)
	    return;

	Node clickedNode = null;
	int sizeDiv2 = separatorSize/2;

	for (int i=items.length-1; i>=0; --i)
	{
	    Item item = items[i];
	    // The hit zone widens each item by half a separator on each side. With the default size of
	    // 7 that is 3 pixels, so neighbouring zones never overlap.
	    if (x >= item.x-sizeDiv2 && x <= item.x+item.width+sizeDiv2)
	    {
		clickedNode = item.node;
		break;
	    }
	}

	if (clickedNode != null)
	{
	    fireNodeSelected(new NodePathEvent(this, modifiers, point, 
		clickedNode));
	}
    }

    private int translateMouseClick(int x)
    {
	if (intrinsicSize == null)
	    relayout();

	Dimension size = getSize();

	// Paint shifts items left by the width overflow when the widget is too narrow, so the same
	// amount is added here to map a click back to layout coordinates.
	if (intrinsicSize.width > size.width)
	    x += intrinsicSize.width - size.width;

	return x;
    }

    private void fireNodeSelected(NodePathEvent event)
    {
	// Guaranteed to return a non-null array.
	Object[] listeners = listenerList.getListenerList();

	// Process the listeners last to first, notifying those
	// that are interested in this event.
	for (int i = listeners.length-2; i>=0; i-=2)
	{
	    if (listeners[i] == NodePathListener.class) 
	    {
		((NodePathListener) listeners[i+1]).
		    nodeSelected(event); 
	    }
	}
    }

    // DragSupport.Handler.

    public Object handleDrag(Point p)
    {
	URL location = null;
	Document document;

	if (dragEnabled &&
	    displayedNode != null &&
	    (document = displayedNode.getDocument()) != null)
	{
	    // Only a press left of the root item's hit zone, over the document icon, gives the
	    // document location. Any other point gives null.
	    if (translateMouseClick(p.x) < items[0].x - separatorSize/2)
		location = document.getLocation();
	}

	return location;
    }

    protected Node displayedNode;
    protected Dimension intrinsicSize;
    protected Item[] items; // Item 0 => root.
    protected EventListenerList listenerList;
    protected int marginWidth;
    protected int marginHeight;
    protected int separatorSize;
    protected Color readOnlyColor;
    protected Color separatorColor;
    protected int separatorRelief;
    protected int borderRelief;
    protected boolean dragEnabled;
    protected FileDragSupport dragSupport;

    protected static Image docIcon = null;
    protected static int docIconWidth = -1;
    protected static int docIconHeight = -1;

    protected static class Item
    {
	public Node node;
	public String tag;
	public boolean readOnly;
	public int x;
	public int width;
    }

    { // Initializer.
        displayedNode = null;
	intrinsicSize = null;
	items = null;

	listenerList = new EventListenerList();

	marginWidth = 1;
	marginHeight = 1;
	separatorSize = 7;
	readOnlyColor = Color.gray;
	separatorColor = Color.black;
	separatorRelief = RELIEF_FLAT;
	borderRelief = RELIEF_FLAT;
	dragEnabled = false;
        dragSupport = null;
    }
}
