// Stand-in for MarkupDeclarationEvent of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

public class MarkupDeclarationEvent
{
    private final int type;
    private final String name;
    private final String attributeName;
    private final DTD dtd;

    /**
     * type: 0 attribute (name is the element type), 1 element, 2 general entity, 3 parameter
     * entity, 4 notation.
     */
    public MarkupDeclarationEvent(int type, String name, String attributeName, DTD dtd)
    {
        this.type = type;
        this.name = name;
        this.attributeName = attributeName;
        this.dtd = dtd;
    }

    public int getType() { return type; }

    public String getName() { return name; }

    public String getAttributeName() { return attributeName; }

    public DTD getDTD() { return dtd; }
}
