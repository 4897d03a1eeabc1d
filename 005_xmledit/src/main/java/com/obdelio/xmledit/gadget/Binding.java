package com.obdelio.xmledit.gadget;

import com.obdelio.xmledit.view.BindingSpec;

import java.util.Arrays;

/**
 * A compiled binding: a trigger (a sequence of user inputs, or an application event name) and
 * either a command with its parameter or a menu. Two bindings are equal when they have the same
 * trigger.
 */
public final class Binding
{
    private UserInput[] userInputs;
    private String appEventName;
    private Command command;
    private String parameter;
    private MenuSpec menuSpec;

    public Binding(UserInput[] userInputs, String appEventName, Command command,
                   String parameter, MenuSpec menuSpec)
    {
        this.userInputs = userInputs;
        this.appEventName = appEventName;
        this.command = command;
        this.parameter = parameter;
        this.menuSpec = menuSpec;
    }

    /**
     * Null for an application event binding.
     */
    public UserInput[] getUserInputs()
    {
        return userInputs;
    }

    /**
     * Null unless this is an application event binding.
     */
    public String getAppEventName()
    {
        return appEventName;
    }

    /**
     * Null for a menu binding.
     */
    public Command getCommand()
    {
        return command;
    }

    public String getParameter()
    {
        return parameter;
    }

    public MenuSpec getMenuSpec()
    {
        return menuSpec;
    }

    public boolean isKeyBinding()
    {
        return userInputs != null && userInputs[0].getMouseEventId() == UserInput.KEY;
    }

    public boolean isMouseBinding()
    {
        return userInputs != null && userInputs[0].getMouseEventId() != UserInput.KEY;
    }

    public boolean isAppEventBinding()
    {
        return appEventName != null;
    }

    public String triggerToString()
    {
        return triggerToString(userInputs, appEventName);
    }

    /**
     * The user inputs separated by spaces, or the application event name.
     */
    public static String triggerToString(UserInput[] userInputs, String appEventName)
    {
        if (userInputs == null) {
            return appEventName;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < userInputs.length; ++i) {
            if (i > 0) {
                buf.append(' ');
            }
            buf.append(userInputs[i]);
        }
        return buf.toString();
    }

    public boolean hasSameTrigger(BindingSpec spec)
    {
        return sameTrigger(spec.userInputs, spec.appEventName);
    }

    private boolean sameTrigger(UserInput[] inputs, String eventName)
    {
        return Arrays.equals(userInputs, inputs) &&
            (appEventName == null ? eventName == null : appEventName.equals(eventName));
    }

    public boolean equals(Object o)
    {
        return (o instanceof Binding) &&
            sameTrigger(((Binding) o).userInputs, ((Binding) o).appEventName);
    }

    public int hashCode()
    {
        return Arrays.hashCode(userInputs) ^ (appEventName == null ? 0 : appEventName.hashCode());
    }
}
