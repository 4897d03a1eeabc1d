package com.obdelio.structformat;

/**
 * This exception is thrown by StructuredFormat.setParameters when
 * the specified parameters do not conform to usage rules described
 * by StructuredFormat.getParameterUsage.
 **/
public class ParameterUsageException extends Exception {
    /**
     * The message is handed to Exception and is what getMessage returns.
     */
    public ParameterUsageException(String message) {
	super(message);
    }
}
