package com.obdelio.javadocformat;

import java.io.IOException;

/**
 * Extends IOException so it can pass through methods that already declare I/O failures.
 */
public class InvalidFormatException extends IOException
{
    public InvalidFormatException(String message) {
	super(message);
    }
}
