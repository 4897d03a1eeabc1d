package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.Element;

/**
 * An error found by XMLSchemaForSchemas.validate.
 */
public final class ValidationError
{
    /** The element in error; may be null. */
    public final Element element;
    /** The XML Schema constraint which is violated, or null. */
    public final String constraint;
    public final String message;

    public ValidationError(Element element, String constraint, String message)
    {
        this.element = element;
        this.constraint = constraint;
        this.message = message;
    }
}
