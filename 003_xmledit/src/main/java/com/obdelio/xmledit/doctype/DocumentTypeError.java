package com.obdelio.xmledit.doctype;

import java.net.URL;

/**
 * An error or a warning reported while loading a document type.
 */
public interface DocumentTypeError
{
    /**
     * @return may be null.
     */
    public URL getErrorLocation();

    /**
     * @return -1 if unknown.
     */
    public int getErrorLineNumber();

    /**
     * @return -1 if unknown.
     */
    public int getErrorColumnNumber();

    public String getErrorMessage();
}
