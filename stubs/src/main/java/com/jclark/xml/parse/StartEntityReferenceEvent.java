// Stand-in for StartEntityReferenceEvent of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

public class StartEntityReferenceEvent
{
    private final String name;

    /** name is "#DOCTYPE" for the external DTD subset, and has no '%' for a parameter entity. */
    public StartEntityReferenceEvent(String name) { this.name = name; }

    public String getName() { return name; }
}
