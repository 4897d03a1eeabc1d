package com.obdelio.xmledit.xpath;

/**
 * Raised when an expression or a pattern cannot be parsed (syntax error, unknown function or
 * prefix, wrong argument count, ...).
 */
public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
