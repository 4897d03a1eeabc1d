package com.obdelio.xmledit.rng.doctype;

/**
 * Carries the errors of a schema which is not compatible with the RELAX NG DTD Compatibility
 * specification.
 */
public class DTDCompatibilityException extends RuntimeException
{
    public static final class Error
    {
        public String systemId;
        public int lineNumber;
        public int columnNumber;
        public String message;

        public Error(String systemId, int lineNumber, int columnNumber,
                     String message)
        {
            this.systemId = systemId;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
            this.message = message;
        }
    }

    private Error[] errors;

    public DTDCompatibilityException(Error[] errors)
    {
        super(errors[0].message);
        this.errors = errors;
    }

    public Error[] getErrors()
    {
        return errors;
    }
}
