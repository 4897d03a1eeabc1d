package com.obdelio.xmledit.rng.doctype;

import org.xml.sax.SAXParseException;

/**
 * Reported by a SAXTraversal; its line number is the traversal index of the element in error.
 */
final class SAXTraversalException extends SAXParseException
{
    public SAXTraversalException(String message, SAXTraversal locator)
    {
        super(message, locator);
    }
}
