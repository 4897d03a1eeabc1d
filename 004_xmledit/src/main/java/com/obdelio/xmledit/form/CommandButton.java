/*
 * Builds command buttons from a style value list of alternating name and value pairs, returning
 * null when any name is not an identifier. A first pass sees whether any name falls outside the
 * button parameters; if so the whole list is also turned into a modified style. The style is
 * copied, adjusted, shared through the factory and used to create the button, after which a second
 * pass applies each button parameter. Menus are parsed recursively from menu() functions and
 * interned in a static map, so specs that MenuSpec.equals treats as equal share one instance.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;

public class CommandButton implements GadgetFactory
{
	/**
	 * Lazily created intern table mapping a MenuSpec to the first equal instance passed to
	 * shareMenuSpec.
	 */
	private static HashMap sharedMenuSpecs = null;

	private static final MenuSpec shareMenuSpec(MenuSpec menuSpec)
	{
		if(sharedMenuSpecs == null)
			sharedMenuSpecs = new HashMap();

		MenuSpec sharedMenuSpec = (MenuSpec) sharedMenuSpecs.get(menuSpec);
		if(sharedMenuSpec == null)
		{
			sharedMenuSpec = menuSpec;
			sharedMenuSpecs.put(menuSpec, menuSpec);
		}

		return sharedMenuSpec;
	}

	public Gadget createGadget(StyledElementView view, int role,
		Style style, StyleValue[] values, StyledViewFactory viewFactory)
	{
		// Rounds the length down to even so a trailing unpaired name is ignored; e.g. 7 values
		// give pairs at 0, 2 and 4.
		int lastParam = values.length/2 * 2;

		// Any name other than the button parameters is a style property.
		boolean modifyStyle = false;
		for(int i=0; i<lastParam; i+=2)
		{
			StyleValue name = values[i];
			if(name.type != StyleValue.TYPE_IDENTIFIER)
				return null;

			String sname = name.string;

			if(!("icon".equals(sname) ||
			     "text".equals(sname) ||
			     "tool-tip".equals(sname) ||
			     "command".equals(sname) ||
			     "parameter".equals(sname) ||
			     "menu".equals(sname) ||
			     "icon-gap".equals(sname) ||
			     "icon-position".equals(sname) ||
			     "select".equals(sname)))
			{
				modifyStyle = true;
				break;
			}
		}

		// Copying keeps the caller's style unchanged before verticalAlign and any property
		// overrides are applied.
		style = style.copy();
		style.verticalAlign = 5;

		Element elt = view.getElement();

		if(modifyStyle)
		{
			Style modifiedStyle = FormUtil.valueListToStyle(
				viewFactory, values, style, elt);
			// If valueListToStyle returns null the copied style is kept as is.
			if(modifiedStyle != null)
				style = modifiedStyle;
		}

		style = viewFactory.shareStyle(style);

		ButtonBaseVP button = createButton(style, view, role);

		// Names that are not button parameters are skipped here since they were already applied to
		// the style; unresolved values leave the button's default.
		for(int i=0; i<lastParam; i+=2)
		{
			StyleValue name = values[i];
			if(name.type != StyleValue.TYPE_IDENTIFIER)
				return null;

			StyleValue value = values[i+1];

			String sname = name.string;

			if("icon".equals(sname))
			{
				Image icon = FormUtil.styleValueToImage(value, elt, style);
				if(icon != null)
					button.setIcon(icon);
			}
			else if("text".equals(sname))
			{
				String text = value.stringValue(elt);
				if(text != null)
					button.setText(text);
			}
			else if("tool-tip".equals(sname))
			{
				String text = value.stringValue(elt);
				if(text != null)
					button.setToolTip(text);
			}
			else if("command".equals(sname))
			{
				String commandName = value.stringValue(elt);

				if(commandName != null)
				{
					Command command = Commands.getCommand(commandName);
					if(command != null)
						button.setCommand(command);
				}
			}
			else if("parameter".equals(sname))
			{
				// The parameter is set even when stringValue yields null.
				button.setCommandParameter(value.stringValue(elt));
			}
			else if("menu".equals(sname))
			{
				MenuSpec menuSpec = parseMenuSpec(null, value, elt);
				if(menuSpec != null)
					button.setMenuSpec(shareMenuSpec(menuSpec));
			}
			else if("icon-gap".equals(sname))
			{
				int px = FormUtil.styleValueToPixels(value, elt,
							viewFactory, style, -1);
				if(px >= 0)
					button.setIconGap(px);
			}
			else if("icon-position".equals(sname))
			{
				int position;
				String ps = value.stringValue(elt);

				// Any value other than right, top or bottom, including null, gives position 0.
				if("right".equals(ps))
					position = 1;
				else if("top".equals(ps))
					position = 2;
				else if("bottom".equals(ps))
					position = 3;
				else
					position = 0;

				button.setIconPosition(position);
			}
			else if("select".equals(sname))
			{
				// Only the literal none turns off element selection; any other value, or null,
				// keeps it on.
				button.setElementSelected(!"none".equals(value.stringValue(elt)));
			}
		}

		return button;
	}

	private static final MenuSpec parseMenuSpec(String menuTitle,
		StyleValue value, Element elt)
	{
		// menuTitle is null for the top-level menu and the item title for a submenu; anything but
		// a menu() function yields null.
		if(value.type != StyleValue.TYPE_FUNCTION ||
		   !"menu".equals(value.string))
			return null;

		ArrayList itemList = new ArrayList();

		// Items are (title, command, parameter) triples; an empty title
		// is a separator and a nested menu() is a submenu.
		StyleValue[] items = value.list;
		// Trailing items that do not form a full triple are ignored; e.g. 7 items give triples at
		// 0 and 3.
		int endIt = items.length/3*3;
		for(int it=0; it<endIt; it+=3)
		{
			String title = items[it].stringValue(elt);
			// A title that cannot be resolved discards the whole menu, not just this item.
			if(title == null)
				return null;

			MenuItemSpec item = null;

			String trimmedTitle = title.trim();
			if(trimmedTitle.length() == 0)
			{
				// A blank title makes a separator item; its command and parameter slots are
				// ignored.
				item = new MenuItemSpec();
			}
			else
			{
				StyleValue commandValue = items[it+1];
				StyleValue parameterValue = items[it+2];

				// For a submenu the command slot is ignored, and a submenu with no usable items
				// comes back null and is dropped.
				if(parameterValue.type == StyleValue.TYPE_FUNCTION &&
				   "menu".equals(parameterValue.string))
					item = parseMenuSpec(trimmedTitle, parameterValue, elt);
				else
				{
					String commandName = commandValue.stringValue(elt);

					if(commandName != null)
					{
						Command command = Commands.getCommand(commandName);

						// Items whose command name is unknown to Commands are dropped without
						// notice.
						if(command != null)
						{
							String parameter = parameterValue.stringValue(elt);
							item = new MenuItemSpec(trimmedTitle, null, command, parameter);
						}
					}
				}
			}

			if(item != null)
				itemList.add(item);
		}

		int size = itemList.size();
		// A menu with no items left is null, so the caller never sets an empty menu on the button.
		if(size == 0)
			return null;

		MenuItemSpec[] items2 = new MenuItemSpec[size];
		itemList.toArray(items2);

		return new MenuSpec(menuTitle, items2);
	}

	/**
	 * Subclasses can override this to supply another ButtonBaseVP; createGadget configures
	 * whatever it returns.
	 */
	protected ButtonBaseVP createButton(Style style,
		StyledElementView elementView, int role)
	{
		return new CommandButtonVP(style, elementView, role);
	}
}
