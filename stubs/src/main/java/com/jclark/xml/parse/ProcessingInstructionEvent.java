// Stand-in for ProcessingInstructionEvent of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

import java.net.URL;

public class ProcessingInstructionEvent implements LocatedEvent, ParseLocation
{
    private final String name;
    private final String instruction;
    private final URL entityBase;

    public ProcessingInstructionEvent(String name, String instruction, URL entityBase)
    {
        this.name = name;
        this.instruction = instruction;
        this.entityBase = entityBase;
    }

    public String getName() { return name; }

    public String getInstruction() { return instruction; }

    /**
     * Gives only the base; XP's location also gives line and column.
     */
    public ParseLocation getLocation() { return this; }

    public URL getEntityBase() { return entityBase; }
}
