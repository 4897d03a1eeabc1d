// Stand-in for NotWellFormedException of the XP parser (com.jclark.xml.parse).
package com.jclark.xml.parse;

import java.io.IOException;

public class NotWellFormedException extends IOException
{
    private final String message;
    private final String entityLocation;
    private final int lineNumber;
    private final int columnNumber;

    public NotWellFormedException(String message, String entityLocation,
                                  int lineNumber, int columnNumber)
    {
        super(entityLocation + ":" + lineNumber + ":" + columnNumber + ": " + message);
        this.message = message;
        this.entityLocation = entityLocation;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    public String getMessageWithoutLocation() { return message; }

    public String getEntityLocation() { return entityLocation; }

    public int getLineNumber() { return lineNumber; }

    public int getColumnNumber() { return columnNumber; }
}
