package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.ElementModel;

/**
 * The base class for diagnostics describing an invalid element.
 */
public abstract class ElementCheckerDiagnostic
{
    /**
     * The reason why the element is invalid.
     */
    public int invalidReason;
    
    /**
     * The element which is invalid.
     */
    public ElementModel invalidElement;
    
    /**
     * A brief description of the error. This string is
     * intended to be presented to users. May be null.
     */
    public String message;
    
    /**
     * Creates a diagnostic.
     *
     * @param	invalidReason
     * The reason why the element is invalid.
     *
     * @param	invalidElement
     * Invalid element.
     *
     * @param	message
     * A description of the error. Can be null.
     */
    protected ElementCheckerDiagnostic(int invalidReason, 
                                       ElementModel invalidElement,
                                       String message)
    {
        // The fields are public and not final. Nothing is checked here, and message may be null.
        this.invalidReason = invalidReason;
        this.invalidElement = invalidElement;
        this.message = message;
    }
}
