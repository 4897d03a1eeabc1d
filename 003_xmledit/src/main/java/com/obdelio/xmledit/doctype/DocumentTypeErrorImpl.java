package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Element;

import java.net.URL;

/**
 * Fields are assigned only in the constructors.
 */
public final class DocumentTypeErrorImpl implements DocumentTypeError
{
    public static final DocumentTypeErrorImpl[] NO_ERRORS =
        new DocumentTypeErrorImpl[0];

    private URL location;
    private int lineNumber;
    private int columnNumber;
    private String message;

    public DocumentTypeErrorImpl(URL location, int lineNumber,
                                 int columnNumber, String message)
    {
        this.location = location;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.message = message;
    }

    /**
     * An error located on an element of an in-memory grammar: the line and column come from the
     * element's "LINE_COLUMN" property (int[] {line, column}), or are -1 without it.
     */
    public DocumentTypeErrorImpl(Element element, String message)
    {
        this(element.getLocation(), -1, -1, message);

        int[] lineColumn = (int[]) element.getProperty("LINE_COLUMN");
        if (lineColumn != null) {
            lineNumber = lineColumn[0];
            columnNumber = lineColumn[1];
        }
    }

    public URL getErrorLocation()
    {
        return location;
    }

    public int getErrorLineNumber()
    {
        return lineNumber;
    }

    public int getErrorColumnNumber()
    {
        return columnNumber;
    }

    public String getErrorMessage()
    {
        return message;
    }
}
