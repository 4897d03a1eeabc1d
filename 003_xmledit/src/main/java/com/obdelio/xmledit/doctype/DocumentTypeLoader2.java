package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;

import java.io.IOException;

/**
 * A DocumentTypeLoader which can also load in-memory grammars.
 */
public interface DocumentTypeLoader2 extends DocumentTypeLoader
{
    public void setDocumentTypeLoadConsole(Console console);

    public Console getDocumentTypeLoadConsole();

    /**
     * Returns the document type declared by instance itself, if any, otherwise null.
     */
    public DocumentType loadDocumentTypeForInstance(Document instance)
        throws IOException;

    /**
     * Loads the in-memory grammar document. Errors are located on its elements.
     *
     * @return null if the grammar has errors
     */
    public DocumentType loadAsDocumentType(Document grammar);

    /**
     * Returns the warnings found by the last load; never null.
     */
    public DocumentTypeError[] getDocumentTypeWarnings();
}
