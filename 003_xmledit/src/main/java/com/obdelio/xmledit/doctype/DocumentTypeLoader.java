package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;

import java.io.IOException;
import java.net.URL;

/**
 * Loads document types from grammar files.
 */
public interface DocumentTypeLoader
{
    public void setDocumentTypeLoadConsole(Console console);

    public Console getDocumentTypeLoadConsole();

    /**
     * Loads the grammar found at grammarURL.
     *
     * @param mediaType the media type of the grammar, or null to guess it from grammarURL
     * @param encoding the encoding of the grammar, or null for the default one
     * @return the document type, or null if the grammar has errors (see getDocumentTypeErrors)
     * @exception IOException if the grammar cannot be read
     */
    public DocumentType loadDocumentType(URL grammarURL, String mediaType,
                                         String encoding)
        throws IOException;

    /**
     * Returns the errors found by the last load; never null.
     */
    public DocumentTypeError[] getDocumentTypeErrors();

    /**
     * Returns the document type declared by instance itself, if any, otherwise null.
     */
    public DocumentType loadDocumentTypeForInstance(Document instance)
        throws IOException;

    /**
     * Returns the warnings found by the last load; never null.
     */
    public DocumentTypeError[] getDocumentTypeWarnings();
}
