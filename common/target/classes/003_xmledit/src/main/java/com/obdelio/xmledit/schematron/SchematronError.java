package com.obdelio.xmledit.schematron;

/**
 * This type holds information related to an error found in a Schematron
 * file.
 */
public final class SchematronError
{
    /**
     * Identifies the location in a Schematron file to which this error
     * pertains.
     */
    public final String location;

    /**
     * Line number.
     */
    public final int lineNumber;

    /**
     * Column number.
     */
    public final int columnNumber;

    /**
     * Descriptive message.
     */
    public final String message;

    /**
     * A zero-length array cannot be modified, so one shared instance can be returned whenever
     * there are no errors.
     */
    public static final SchematronError[] NO_ERRORS = new SchematronError[0];

    // -----------------------------------------------------------------------

    public SchematronError(String location, int lineNumber, int columnNumber,
		    String message)
    {
	// Values are stored as given, without any checks.
	this.location = location;
	this.lineNumber = lineNumber;
	this.columnNumber = columnNumber;
	this.message = message;
    }
}
