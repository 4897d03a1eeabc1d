package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Document;

/**
 * A DocumentTypeLoader which can also load in-memory grammars.
 */
public interface DocumentTypeLoader2 extends DocumentTypeLoader
{
    /**
     * Loads the in-memory grammar document. Errors are located on its elements.
     *
     * @return null if the grammar has errors
     */
    public DocumentType loadAsDocumentType(Document grammar);
}
