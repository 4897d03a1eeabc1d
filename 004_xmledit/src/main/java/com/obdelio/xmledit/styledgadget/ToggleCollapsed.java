package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Box used to collapse or expand a CollapsibleDivision.
 * It contains an image and, when clicked, changes the
 * <code>collapsed</code> state of
 * {@link CollapsibleDivision CollapsibleDivision} by
 * <code>toggle</code>.
 */
public class ToggleCollapsed extends Box {
	private Image collapsedImage = Icon.get("collapsed-right");
	private Image expandedImage = Icon.get("expanded-down");
	/**
	 * Bit set of COLLAPSIBLE and COLLAPSED, rebuilt by updateState.
	 */
	private byte state = 0;

	private static final int COLLAPSIBLE = 0x1;
	private static final int COLLAPSED = 0x2;

	private static MenuSpec menuSpec = new MenuSpec(null,
			new MenuItemSpec[] {
				new MenuItemSpec(Msg.msg("TC.collapseAll"), null, null,
					"collapseAll"), 
				new MenuItemSpec(Msg.msg("TC.expandAll"), null, null,
					"expandAll"), 
				});

	/**
	 * Create a ToggleCollapsed having default style.
	 */
	public ToggleCollapsed() {
		this(Box.DEFAULT_STYLE);
	}

	/**
	 * Create a ToggleCollapsed with the specified style.
	 */
	public ToggleCollapsed(Style style) {
		super(style);
	}

	public void setCollapsedImage(Image image) {
		this.collapsedImage = image;
	}

	public Image getCollapsedImage() {
		return this.collapsedImage;
	}

	public void setExpandedImage(Image image) {
		this.expandedImage = image;
	}

	public Image getExpandedImage() {
		return this.expandedImage;
	}

	/**
	 * Layout toggle collapsed.
	 */
	@Override
	public void layoutContent(int widthHint, int heightHint,
		boolean contentOnly) {
		// The size comes from the collapsed image only; the expanded image is drawn into the same
		// area.
		width = collapsedImage.getWidth(null);
		height = collapsedImage.getHeight(null);
		// State is refreshed at layout time, so painting shows the division as it was at the last
		// layout.
		updateState(findCollapsibleDivision());
	}

	public CollapsibleDivision findCollapsibleDivision() {
		// Starts with this gadget itself and walks up through the ancestors.
		for (Gadget gadget = this; gadget != null; gadget = gadget.parent) {
			if (gadget instanceof CollapsibleDivision) {
				return (CollapsibleDivision)gadget;
			}
		}
		return null;
	}

	public void updateState(CollapsibleDivision division) {
		state = 0;
		if (division != null && division.isCollapsible()) {
			state |= COLLAPSIBLE;
			if (division.isCollapsed()) {
				state |= COLLAPSED;
			} 
		}
	}

	//Paint toggle collapsed content.
	@Override
	protected void paintContent(Graphics g) {
		if ((state & COLLAPSIBLE) != 0) { 
			Image image;
			if ((state & COLLAPSED) != 0) { 
				image = collapsedImage;
			} else {
				image = expandedImage;
			}
			g.drawImage(image, 0, 0, null);
		} else {//Not collapsible: dimmed.
			StyledGadgetUtil.drawDimmedIcon(g, expandedImage, 0, 0,
				StyledGadgetUtil.getDimmedColor(style));
		}
	}

	/**
	 * @return <code>true</code> if the mouse event
	 * <code>MouseEvent.BUTTON1_MASK</code> or
	 * <code>MouseEvent.BUTTON3_MASK</code>.
	 * In order to grab right button mouse events we exploit
	 * Swing's behavior: if some mouse pressed gadget grabs a mouse event
	 * by returning <code>true</code> then the mouse released event will
	 * always be received by this gadget (and only this gadget), even if
	 * the mouse is released at some location outside of this gadget.
	 */
	@Override
	public boolean grabsMouseButton(MouseEvent evt) {
		int modifiers = evt.getModifiers();
		// Modifiers must match exactly: a press with any extra key or button held is not grabbed.
		// On macOS, Ctrl plus the left button stands for the right button.
		return modifiers == MouseEvent.BUTTON1_MASK ||
			modifiers == MouseEvent.BUTTON3_MASK ||
			//For MacOS
			(PlatformUtil.IS_MAC_OS && (
				(evt.getModifiers() == (InputEvent.BUTTON1_MASK |
						InputEvent.CTRL_MASK))));
	}

	@Override
	public boolean handleMouseEvent(MouseEvent evt) {
		int modifiers = evt.getModifiers();

		if (modifiers == MouseEvent.BUTTON1_MASK &&
			evt.getID() == MouseEvent.MOUSE_CLICKED) {  

			CollapsibleDivision collapsible = findCollapsibleDivision();
			if (collapsible != null && collapsible.isCollapsible()) {
				// The first click of a double click has already toggled the division. The double
				// click then gives every collapsible descendant that new state. Counts above 2 are
				// ignored.
				switch (evt.getClickCount()) {
				case 1:
					collapsible.setCollapsed(!collapsible.isCollapsed());
					collapsible.refresh();
					break;
				case 2:
					collapseAll(collapsible, collapsible.isCollapsed());
					collapsible.refresh();
					break;
				}
			}
		} else
		if ((modifiers == MouseEvent.BUTTON3_MASK ||
				//For MacOS
				(PlatformUtil.IS_MAC_OS &&
					modifiers == (InputEvent.BUTTON1_MASK |
							InputEvent.CTRL_MASK))) &&
			evt.getID() == MouseEvent.MOUSE_PRESSED) {  

			// The menu opens on press, the event grabsMouseButton accepted.
			showMenu(menuSpec, evt.getX(), evt.getY());
		}
		return true;
	}

	/**
	 * Execute a tool bar or popup menu command.
	 */
	@Override
	public Object executeCommand(Gadget menuOrItem, String name, int line,
		int column) {
		if (name.equals("collapseAll")) {
			CollapsibleDivision collapsible = findCollapsibleDivision();
			if (collapsible != null) {
				collapseAll(collapsible, true);
				collapsible.refresh();
			}
		} else
		if (name.equals("expandAll")) {
			CollapsibleDivision collapsible = findCollapsibleDivision();
			if (collapsible != null) {
				collapseAll(collapsible, false);
				collapsible.refresh();
			}
		}
		return null;
	}

	/**
	 * Descendants are handled before the container itself. Containers that are not collapsible are
	 * left unchanged.
	 */
	private static final void collapseAll(GadgetContainer container,
		boolean collapse) {
		Gadget[] children = container.getChildren();
		for (int i = 0; i < children.length; ++i) {
			if (children[i] instanceof GadgetContainer) {
				collapseAll((GadgetContainer)children[i], collapse);
			}
		}

		if (container instanceof CollapsibleGadget) {
			CollapsibleGadget collapsible = (CollapsibleGadget)container;
			if (collapsible.isCollapsible()) {
				collapsible.setCollapsed(collapse);
			}
		}
	}
}
