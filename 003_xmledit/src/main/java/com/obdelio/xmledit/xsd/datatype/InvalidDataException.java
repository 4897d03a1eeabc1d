package com.obdelio.xmledit.xsd.datatype;

import com.obdelio.xmledit.doctype.DataFormatException;

/**
 * A lexical value that is not valid for its data type.
 */
public class InvalidDataException extends DataFormatException
{
    private String constraint;

    /**
     * @param constraint the XML Schema constraint which is violated, e.g. cvc-pattern-valid.
     */
    public InvalidDataException(String message, String constraint)
    {
        super(message);
        this.constraint = constraint;
    }

    public String getConstraint()
    {
        return constraint;
    }
}
