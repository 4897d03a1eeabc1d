package com.obdelio.swingutil;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Utility methods for handling Java menus declaratively. 
 **/
public class MenuUtil {
    /**
     * Menu item specification: action; accelerator and modifiers.
     * Action may be null, which means that this spec represents 
     * a menu separator. Note that menu item full names follow 
     * this convention: "menuName.menuItemName" or, more generally: 
     * "parentMenuName.menuName.menuItemName" (e.g. "format.font.bold"; 
     * "edit.goto.todo.next").
     **/
    public static class MenuItemSpec {
	/**
	 * A null action makes this a separator. An accelKeyCode of 0 means no accelerator.
	 */
	public Action action;
	public int accelKeyCode;
	public int accelModifiers;

	public MenuItemSpec() {
	    this(null, 0, 0);
	}

	public MenuItemSpec(Action action) {
	    this(action, 0, 0);
	}

	/**
	 * When only a key code is given, the modifier defaults to Ctrl.
	 */
	public MenuItemSpec(Action action, int accelKeyCode) {
	    this(action, accelKeyCode, KeyEvent.CTRL_MASK);
	}

	public MenuItemSpec(Action action, int accelKeyCode, int accelModifiers) {
	    this.action = action;
	    this.accelKeyCode = accelKeyCode;
	    this.accelModifiers = accelModifiers;
	}
    }

    /**
     * Menu specification: name and array of menu item specifications. 
     **/
    public static class MenuSpec extends MenuItemSpec {
	public String name;
	public MenuItemSpec[] items;

	public MenuSpec(String name, MenuItemSpec[] items) {
	    this.name = name;
	    this.items = items;
	}
    }

    /**
     * Add menus described by the specified MenuSpec objects and 
     * Actions to the specified menu bar. 
     * <p>
     * Each nested JMenu and JMenuItem object created inside
     * this method is registered inside the returned map using these keys:
     * <ul>
     * <li> "action:" + actionName (registered for JMenuItem 
     * objects only).
     * <li> "menu:" + menuName (registered for JMenu objects
     * only).
     * <li> "menuItem:" + menuItemName (registered for JMenuItem 
     * objects only; registered under the same name as "action:").
     * </ul> 
     *
     * @return the table mapping menu names and action
     * names to menus and actions.
     **/
    public static Hashtable addMenus(JMenuBar bar, MenuSpec[] specs, 
	ResourceBundle localizedNames) {
	Hashtable map = new Hashtable();

	for (int i=0; i < specs.length; i++) {
	    MenuSpec spec = specs[i];

	    Object[] info = localizedInfo(spec.name, localizedNames);
	    JMenu menu = new JMenu((String) info[0]);
	    if (spec.name.equals("help")) {
		bar.add(menu);
	    } else {
		bar.add(menu);
	    }
	    // Top-level menus are keyed by bare name. Nested menus and items use the dotted full name,
	    // for example "menu:format.font".
	    map.put("menu:" + spec.name, menu);

	    if (info[1] != null)
		menu.setMnemonic(((Character) info[1]).charValue());

	    addMenuItems(menu, map, spec.name, spec.items, localizedNames);
	}

	return map;
    }

    /**
     * Add menu items described by the specified MenuItemSpec objects 
     * and Actions to the specified menu.
     * 
     * @param map On exit, the table mapping menu names and action
     * names to menus and actions.
     **/
    public static void addMenuItems(JMenu menu, Hashtable map, String prefix, 
	MenuItemSpec[] itemSpecs, ResourceBundle localizedNames) {
	for (int i=0; i < itemSpecs.length; i++) {
	    MenuItemSpec itemSpec = itemSpecs[i];

	    // This is tested before the null-action test, because a MenuSpec has a null action and
	    // would otherwise become a separator.
	    if (itemSpec instanceof MenuSpec) {
		MenuSpec spec = (MenuSpec) itemSpec;
		String fullName = prefix + "." + spec.name;

		Object[] info = localizedInfo(fullName, localizedNames);
		JMenu subMenu = new JMenu((String) info[0]);
		menu.add(subMenu);
		map.put("menu:" + fullName, subMenu);

		if (info[1] != null)
		    subMenu.setMnemonic(((Character) info[1]).charValue());

		addMenuItems(subMenu, map, fullName, spec.items, 
		    localizedNames);
	    } else if (itemSpec.action == null) {
		menu.addSeparator();
	    } else {
		Action action = itemSpec.action;

		// The item name is the action's NAME. A repeated full name replaces earlier map entries.
		String fullName = prefix + "." + 
		    (String) action.getValue(Action.NAME);

		Object[] info = localizedInfo(fullName, localizedNames);
		JMenuItem item = menu.add(action);
		map.put("action:" + fullName, action);
		map.put("menuItem:" + fullName, item);

		// This is set after add because the item first takes its text from the action. The
		// localized text then replaces it.
		item.setText((String) info[0]);

		if (info[1] != null)
		    item.setMnemonic(((Character) info[1]).charValue());

		if (itemSpec.accelKeyCode != 0) {
		    item.setAccelerator(KeyStroke.getKeyStroke(itemSpec.accelKeyCode,
			    itemSpec.accelModifiers));
		}
	    }
	}
    }

    public static JMenu getMenu(Hashtable map, String name) {
	return (JMenu) map.get("menu:" + name);
    }

    public static JMenuItem getMenuItem(Hashtable map, String name) {
	return (JMenuItem) map.get("menuItem:" + name);
    }

    public static Action getAction(Hashtable map, String name) {
	return (Action) map.get("action:" + name);
    }

    public static String localizedString(String id, ResourceBundle localizedNames) {
	Object[] info = localizedInfo(id, localizedNames);
	return (String) info[0];
    }

    /**
     * Return the localized text (with the mnemonic marker '_' removed)
     * and the mnemonic character, or null if none.
     **/
    public static Object[] localizedInfo(String id, ResourceBundle localizedNames) {
	// With no bundle or no entry for id, the id itself is the text. Only the first '_' marks a
	// mnemonic: "Save _As" gives "Save As" and 'A'. A final '_' is kept as text, with no mnemonic.
	String text = id;
	try {
	    if (localizedNames != null)
		text = localizedNames.getString(id);
	} catch (MissingResourceException e) {
	    text = id;
	}

	Character mnemo = null;
	int i = text.indexOf('_');
	if (i >= 0 && i+1 < text.length()) {
	    mnemo = new Character(text.charAt(i+1));
	    text = text.substring(0, i) + text.substring(i+1);
	}

	return new Object[] {text, mnemo};
    }
}
