package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.DocumentType;

import java.io.IOException;

/**
 * The document type of RELAX NG schemas in XML syntax, loaded once from the bundled
 * relaxng.rnc.
 */
public final class RNGSchemaForSchemas
{
    private static DocumentType instance;

    /**
     * Returns null if the bundled schema cannot be loaded.
     */
    public static synchronized DocumentType getInstance()
    {
        if (instance == null) {
            try {
                instance = new DocumentTypeLoaderImpl().loadDocumentType(
                    RNGSchemaForSchemas.class.getResource("relaxng.rnc"),
                    "application/x-rnc", "UTF-8");
            } catch (IOException e) {
                // No instance.
            }
        }

        return instance;
    }
}
