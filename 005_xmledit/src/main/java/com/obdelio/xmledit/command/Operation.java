package com.obdelio.xmledit.command;

/**
 * An operation of a command parameter, e.g. "before" for Insert: its name, its code and the
 * description used for undo.
 */
final class Operation
{
    public final String name;
    public final int code;
    public final String description;

    public Operation(String name, int code, String description)
    {
        this.name = name;
        this.code = code;
        this.description = description;
    }
}
