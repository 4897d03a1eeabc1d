package com.obdelio.xmledit.gadget;

/**
 * An action run on a gadget, typically triggered by a key, a mouse button, a menu item or an
 * application event.
 */
public interface Command
{
    /**
     * Returned by {@link #executeCommand} when the command could not be executed.
     */
    public static final Object EXECUTION_FAILED = new Object();

    /**
     * Tells whether this command can be executed on the gadget with this parameter.
     * (x, y) is the position of the mouse event that triggered the command, or (-1, -1).
     */
    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y);

    /**
     * Executes this command; called only after {@link #prepareCommand} returned true.
     *
     * @return the result of the command, null or {@link #EXECUTION_FAILED}
     */
    public Object executeCommand(Gadget gadget, String parameter, int x, int y);
}
