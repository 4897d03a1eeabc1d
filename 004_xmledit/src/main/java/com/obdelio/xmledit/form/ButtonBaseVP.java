/*
 * Base for buttons embedded in a styled element view that react to clicks by running a Command or
 * popping up a menu, optionally selecting the owning element first. grabsMouseButton tells the
 * caller which clicks it wants: left with a command or menu, right with a menu. handleMouseEvent
 * then arms the button on a left press and runs the command on a left release inside its bounds,
 * or opens the menu at the click point. One flags byte packs the role in its low four bits and a
 * no-selection bit above them.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.ButtonBase;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Point;
import java.awt.event.MouseEvent;

public abstract class ButtonBaseVP extends ButtonBase
	implements StyledElementViewPart
{
	protected StyledElementView view;
	protected byte flags;

	protected ButtonBaseVP(Style style, StyledElementView view, int role)
	{
		super(style);

		this.view = view;
		this.flags = 0;

		setRole(role);
	}

	public NodeView getView()
	{
		return view;
	}

	public ElementView getElementView()
	{
		return view;
	}

	public StyledElementView getStyledElementView()
	{
		return view;
	}

	/**
	 * Role occupies bits 0 to 3, hence the 0 to 15 range checked in setRole; bit 4 set means a
	 * click does not select the element.
	 */
	private static final int ROLE_MASK = 0x0F;
	private static final int NO_SELECTION_MASK = 0x10;

	private void setRole(int role)
	{
		if(role < 0 || role > 15)
			throw new RuntimeException("role out of range "+role);

		// Clears the old role bits before OR-ing, leaving the selection bit untouched; e.g. flags
		// 0x13 with role 5 becomes 0x15.
		flags = (byte)((flags & ~ROLE_MASK) | role);
	}

	public int getRole()
	{
		return (flags & ROLE_MASK);
	}

	public abstract boolean hasCommand();
	public abstract void setCommand(Command command);
	public abstract Command getCommand();
	public abstract void setCommandParameter(String parameter);
	public abstract String getCommandParameter();

	public abstract boolean hasMenuSpec();
	public abstract void setMenuSpec(MenuSpec menuSpec);
	public abstract MenuSpec getMenuSpec();

	public void setElementSelected(boolean selected)
	{
		// The bit is stored inverted so the initial flags value of 0 means selection is on.
		if(selected)
			flags &= ~NO_SELECTION_MASK;
		else
			flags |= NO_SELECTION_MASK;
	}

	public boolean isElementSelected()
	{
		return ((flags & NO_SELECTION_MASK) == 0);
	}

	public void detachingViewFromModel(Document source, int index)
	{}

	public boolean grabsMouseButton(MouseEvent e)
	{
		// The modifiers must equal the mask exactly, so a click with Shift or Ctrl held is not
		// grabbed.
		int modifiers = e.getModifiers();
		if(isEnabled())
		{
			if((hasCommand() || hasMenuSpec()) &&
			   modifiers == MouseEvent.BUTTON1_MASK)
				return true;
			if(hasMenuSpec() &&
			   modifiers == MouseEvent.BUTTON3_MASK)
				return true;
		}

		return false;
	}

	public boolean handleMouseEvent(MouseEvent e)
	{
		int modifiers = e.getModifiers();
		int id = e.getID();

		if(id == MouseEvent.MOUSE_PRESSED)
		{
			boolean hasCommand = hasCommand();

			// A left press with a command only arms the button; the command runs on release, while
			// any other press opens the menu if there is one.
			if(modifiers == MouseEvent.BUTTON1_MASK &&
			   hasCommand)
			{
				setPressed(true);
				repaint(false);
			}
			else if(hasMenuSpec())
			{
				// gadgetToRoot is given a copy of the event point, and p is then used as the menu
				// position in the returned DocumentView.
				Point p = new Point(e.getPoint());
				DocumentView view = (DocumentView) gadgetToRoot(p);

				if(isElementSelected())
					selectElement(view);

				MenuSpec menuSpec = getMenuSpec();
				if(menuSpec != null)
					view.showMenu(menuSpec, p.x, p.y);
			}
		}
		else if(id == MouseEvent.MOUSE_RELEASED &&
			modifiers == MouseEvent.BUTTON1_MASK &&
			hasCommand())
		{
			setPressed(false);
			repaint(false);

			// Release coordinates are relative to this gadget, hence the bounds test against
			// 0..width and 0..height.
			int x = e.getX();
			int y = e.getY();

			// The command is executed only if the button is released
			// inside the gadget.
			if(x >= 0 && x < width &&
			   y >= 0 && y < height)
			{
				Point p = new Point(x, y);
				DocumentView view = (DocumentView) gadgetToRoot(p);

				if(isElementSelected())
					selectElement(view);

				Command command = getCommand();
				if(command != null)
				{
					String parameter = getCommandParameter();
					// executeCommand runs only when prepareCommand accepts; an exception from
					// either is printed to standard error instead of propagating into event
					// handling.
					try
					{
					if(command.prepareCommand(view, parameter, p.x, p.y))
						command.executeCommand(view, parameter, p.x, p.y);
					}
					catch(Exception exc)
					{
						reportCommandError(exc, command, parameter);
					}
				}
			}
		}
		// Returns true for every event, so the button consumes each mouse event it receives.
		return true;
	}

	protected void selectElement(DocumentView docView)
	{
		MarkManager markManager = docView.getMarkManager();
		if(markManager == null)
			return;

		Element elt = view.getElement();

		// Skipped when the element is already the sole selection; otherwise SELECTED2 and MARK are
		// cleared, the element selected and the dot moved inside it, all between beginBatchMarking
		// and endBatchMarking.
		NodeMark selected = markManager.getSelected();
		if(!(selected != null && selected.getNode() == elt &&
		     markManager.getSelected2() == null))
		{
			markManager.beginBatchMarking();
			markManager.remove("SELECTED2");
			markManager.remove("MARK");
			markManager.set("SELECTED", elt);
			docView.ensureDotIsInside(elt);
			markManager.endBatchMarking();
		}
	}

	/**
	 * Prints the command class, the parameter and the stack trace to standard error between
	 * separator lines.
	 */
	protected static final void reportCommandError(Exception exc,
		Command command, String parameter)
	{
		String parameterText;
		if(parameter == null)
			parameterText = "no parameter";
		else
			parameterText = "parameter '"+parameter+"'";

		System.err.println(
			"Execution of command "+command.getClass().getName()+"\n"+
			"with "+parameterText+"\n"+
			"has thrown a "+exc.getClass().getName()+" exception.");
		System.err.println("----------------------------------------");
		exc.printStackTrace();
		System.err.println("----------------------------------------");
	}
}
