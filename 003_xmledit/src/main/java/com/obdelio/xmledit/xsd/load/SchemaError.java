package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentTypeError;

import java.net.URL;

/**
 * An error or a warning found while loading a schema, located at a schema element.
 */
public final class SchemaError implements DocumentTypeError
{
    public final Element element;
    /** The XML Schema constraint which is violated, or null. */
    public final String constraint;
    public final String message;

    public SchemaError(Element element, String constraint, String message)
    {
        this.element = element;
        this.constraint = constraint;
        this.message = message;
    }

    public URL getErrorLocation()
    {
        return element == null ? null : element.getLocation();
    }

    private int lineColumn(int i)
    {
        int[] lc = element == null ? null : (int[]) element.getProperty("LINE_COLUMN");
        return lc == null ? -1 : lc[i];
    }

    public int getErrorLineNumber()
    {
        return lineColumn(0);
    }

    public int getErrorColumnNumber()
    {
        return lineColumn(1);
    }

    public String getErrorMessage()
    {
        return constraint == null ? message : message + " (" + constraint + ")";
    }
}
