package com.obdelio.structformat;

/**
 * This exception is thrown when an error occurs during the conversion
 * of a document.
 **/
public class StructuredFormatException extends Exception {
    private String location;
    private int lineNumber;
    private int columnNumber;
    private String message;

    /**
     * No value is checked: a null location or a negative line or column number is stored and
     * returned as given.
     */
    public StructuredFormatException(String location, int lineNumber,
	int columnNumber, String message) {
	this.location = location;
	this.lineNumber = lineNumber;
	this.columnNumber = columnNumber;
	this.message = message;
    }

    /**
     * Return the location where the exception occurred.
     **/
    public String getLocation() {
	return location;
    }

    /**
     * Return the line number in converted stream at which the
     * exception occurred.
     **/
    public int getLineNumber() {
	return lineNumber;
    }

    /**
     * Return the column number in converted stream at which the
     * exception occurred.
     **/
    public int getColumnNumber() {
	return columnNumber;
    }

    /**
     * Return the text message describing the exception.
     **/
    public String getMessage() {
	// Returns the message stored here, not the one held by Exception, since the constructor does
	// not pass it to the superclass.
	return message;
    }
}
