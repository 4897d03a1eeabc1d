package com.obdelio.xmledit.xpath;

/**
 * Raised when an expression cannot be evaluated (undefined variable, wrong value type, ...).
 */
public class EvalException extends Exception {
	public EvalException(String message) {
		super(message);
	}
}
