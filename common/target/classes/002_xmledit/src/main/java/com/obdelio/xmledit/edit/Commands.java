package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Container;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
   Static registry of commands.
*/
public final class Commands
{
    /**
     * Maps each registered name to its Entry; registering a name again replaces the earlier entry.
     */
    private static HashMap nameToEntry = new HashMap();
    /**
     * Reverse lookup keyed by object identity, so two equal but distinct Command instances map to
     * different entries. Every entry whose command is set must be present here, or getName returns
     * null for it.
     */
    private static IdentityHashMap commandToEntry = new IdentityHashMap();

    public static void register(String name, String className)
    {
	register(name, className, null, true);
    }

    public static void register(String name, Command command)
    {
	register(name, null, command, true);
    }

    /**
     * className is used only while command is null, to create the command on first getCommand.
     * isFinal is only stored here and reported by isFinal(); nothing in this class enforces it.
     */
    public static void register(String name, String className,
				Command command, boolean isFinal)
    {
	if(name == null) {
	    throw new IllegalArgumentException("null name");
	}

	if(className == null && command == null) {
	    throw new IllegalArgumentException(
		"className and command cannot both be null"
	    );
	}

	Entry entry = new Entry(name, className, command, isFinal);

	// Replacing a name drops the old command from the reverse map, so getName(oldCommand) returns
	// null afterwards.
	Entry old = (Entry)nameToEntry.put(entry.name, entry);
	if(old != null && old.command != null) {
	    commandToEntry.remove(old.command);
	}

	if(entry.command != null) {
	    commandToEntry.put(entry.command, entry);
	}
    }

    public static boolean unregister(String name)
    {
	Entry entry = (Entry)nameToEntry.remove(name);
	if(entry == null) {
	    return false;
	}

	if(entry.command != null) {
	    commandToEntry.remove(entry.command);
	}

	return true;
    }

    public static Command getCommand(String name)
    {
	Entry entry = (Entry)nameToEntry.get(name);
	if(entry == null) {
	    return null;
	}

	// Lazy creation needs a public no-arg constructor. On any failure the name is unregistered and
	// null is returned, so later isRegistered(name) is false.
	if(entry.command == null) {
	    try {
		Class classinfo = Class.forName(entry.className);
		entry.command = (Command)classinfo.newInstance();
		commandToEntry.put(entry.command, entry);
	    } catch(Exception ignored) {
		nameToEntry.remove(name);
	    }
	}

	return entry.command;
    }

    public static boolean isRegistered(String name)
    {
	return nameToEntry.containsKey(name);
    }

    public static boolean isFinal(String name)
    {
	Entry entry = (Entry)nameToEntry.get(name);
	return entry != null && entry.isFinal;
    }

    private static Gadget emptyDocumentView = null;

    //---

    /**
       Resets the state of all registered commands.
    */
    public static void resetAllCommands()
    {
	// The empty view is built once, by reflection. If that fails, nothing is reset and the next
	// call tries again.
	if(emptyDocumentView == null) {
	    try {
		Container container = (Container)Class.forName(
		    "com.obdelio.xmledit.view.DocumentPane"
		).newInstance();
		Class classinfo = Class.forName(
		    "com.obdelio.xmledit.view.DocumentView"
		);
		if(containerClass == null) {
		    containerClass = classForName("java.awt.Container");
		}
		Constructor constructor = classinfo.getConstructor(
		    new Class[]{ containerClass }
		);
		emptyDocumentView = (Gadget)constructor.newInstance(
		    new Object[]{ container }
		);
	    } catch(Exception e) {
		System.err.println(
		    "Commands.resetAllCommands: " +
		    "cannot create empty DocumentView:"
		);
		System.err.println("---------------------------------------");
		e.printStackTrace();
		System.err.println("---------------------------------------");
	    }

	    if(emptyDocumentView == null) {
		return;
	    }
	}

	// Only commands already created are reset; commands still pending lazy creation keep no state
	// to reset.
	Iterator i = nameToEntry.entrySet().iterator();
	while(i.hasNext()) {
	    Entry entry = (Entry)((Map.Entry)i.next()).getValue();

	    if(entry.command != null) {
		// A failure or a true result is printed for that command only; the loop continues with the
		// others.
		try {
		    // Command.prepareCommand() should always return false
		    // when emptyDocumentView is passed as argument.
		    if(entry.command.prepareCommand(emptyDocumentView, null,
						    -1, -1)) {
			throw new RuntimeException(
			    "command '" + entry.name + "' should not be ready " +
			    "to be executed when passed an empty DocumentView"
			);
		    }
		} catch(Exception e) {
		    System.err.println(
			"Commands.resetAllCommands: cannot ``reset'' command '" +
			entry.name + "':"
		    );
		    System.err.println("-----------------------------------");
		    e.printStackTrace();
		    System.err.println("-----------------------------------");
		}
	    }
	}
    }

    //---

    /**
       Gets the name associated with command.
       getName(getCommand(name)) returns name except if command is null
       or not registered.
    */
    public static String getName(Command command)
    {
	// Lookup is by identity: another instance of a registered command's class gives null here.
	Entry entry = (Entry)commandToEntry.get(command);
	return entry == null ? null : entry.name;
    }

    /**
       Gets a human-readable label (to be used in a help screen) for
       command. This label is identical to getName(command) when
       command is not null and registered. Otherwise, this label is
       the name of a registered command of which command is an instance
       or, if there is none, command's class name.

       @param command cannot be null.

       @return the label of the specified command.
    */
    public static String getLabel(Command command)
    {
	String label = getName(command);
	if(label == null) {
	    Iterator i = nameToEntry.entrySet().iterator();
	    while(i.hasNext()) {
		Entry entry = (Entry)((Map.Entry)i.next()).getValue();

		// The first match in hash-map order wins, so when several registered commands fit, which
		// name is returned is unspecified.
		if(entry.command != null &&
		   entry.command.getClass().isInstance(command)) {
		    label = entry.name;
		    break;
		}
	    }

	    if(label == null) {
		label = command.getClass().getName();
	    }
	}

	return label;
    }

    /**
       Gets the names of all registered commands.

       @return the names of registered commands in alphabetical order.
    */
    public static String[] getAllNames()
    {
	// Return command names in alphabetical order.

	Set s = nameToEntry.keySet();
	String[] names = new String[s.size()];

	int i = 0;
	Iterator iter = s.iterator();
	while(iter.hasNext()) {
	    names[i++] = (String)iter.next();
	}

	Arrays.sort(names);
	return names;
    }

    /**
       Gets the descriptions of all given bindings.

       @return the descriptions of all given bindings.
       This array  or descriptions is dynamically created and can,
       therefore,  be modified as you wish.
    */
    public static String[][] getDescriptions(Binding[] bindings)
    {
	// Sized for every binding. Bindings that are neither mouse, key nor app-event bindings leave
	// null rows at the end of the array.
	String[][] allDescriptions = new String[bindings.length][];

	// First,  create all mouse descriptions in alphabetical order
	// of mouse triggers. This improves readability.

	int n = 0;
	for(int i = 0; i < bindings.length; ++i) {
	    Binding binding = bindings[i];
	    if(binding.isMouseBinding()) {
		allDescriptions[n++] = getDescription(binding);
	    }
	}
	if(n > 1) {
	    // Only the mouse rows are sorted; the other groups are appended after them and sorted
	    // within their own range.
	    Arrays.sort(allDescriptions, 0, n, mouseFirstColumnComparator);
	}

	// Then, create all key descriptions in alphabetical order of
	// key triggers. This improves readability.

	int nExceptMouse = n;
	for(int i = 0; i < bindings.length; ++i) {
	    Binding binding = bindings[i];
	    if(binding.isKeyBinding()) {
		allDescriptions[n++] = getDescription(binding);
	    }
	}
	if(n - nExceptMouse > 1) {
	    Arrays.sort(allDescriptions, nExceptMouse, n,
			mouseFirstColumnComparator);
	}

	// Last, create all app event descriptions in alphabetical order
	// of their triggers.

	int nExceptMouseAndKey = n;
	for(int i = 0; i < bindings.length; ++i) {
	    Binding binding = bindings[i];
	    if(binding.isAppEventBinding()) {
		allDescriptions[n++] = getDescription(binding);
	    }
	}
	if(n - nExceptMouseAndKey > 1) {
	    Arrays.sort(allDescriptions, nExceptMouseAndKey, n,
			mouseFirstColumnComparator);
	}

	return allDescriptions;
    }

    /**
     * Returns {trigger, command name or a localized "unknown"/"menu" label, parameter or ""}.
     */
    public static String[] getDescription(Binding binding)
    {
	String[] r = new String[3];
	r[0] = binding.triggerToString();

	Command command = binding.getCommand();
	if(command != null) {
	    r[1] = getName(command);
	    if(r[1] == null) {
		r[1] = Msg.msg("C.unknown");
	    }
	} else { // must be a menu
	    r[1] = Msg.msg("C.menu");
	}

	String parameter = binding.getParameter();
	r[2] = (parameter == null) ? "" : parameter;

	return r;
    }

    /**
     * Compares the trigger column only. Arrays.sort on objects is stable, so rows with equal
     * triggers keep their binding order.
     */
    private static Comparator mouseFirstColumnComparator = new Comparator()
	{
	    public int compare(Object arg1, Object arg2)
	    {
		// Compare column #1.
		String[] t1 = (String[])arg1;
		String[] t2 = (String[])arg2;
		return t1[0].compareTo(t2[0]);
	    }
	};

    //--- private stuff ---------------------------------------------------

    static Class containerClass;

    /**
     * Turns the checked ClassNotFoundException into an Error, so callers need no try block.
     */
    static Class classForName(String name)
    {
	try {
	    return Class.forName(name);
	} catch(ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    private static final class Entry
    {
	public String name;
	public String className;
	public Command command;
	public boolean isFinal;

	public Entry(String name, String className, Command command,
		     boolean isFinal)
	{
	    this.name = name;
	    this.className = className;
	    this.command = command;
	    this.isFinal = isFinal;
	}
    }
}
