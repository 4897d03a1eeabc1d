// Stand-in for EndDocumentTypeDeclarationEvent of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

public class EndDocumentTypeDeclarationEvent
{
    private final DTD dtd;

    public EndDocumentTypeDeclarationEvent(DTD dtd) { this.dtd = dtd; }

    public DTD getDTD() { return dtd; }
}
