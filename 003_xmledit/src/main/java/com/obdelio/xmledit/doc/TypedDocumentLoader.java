package com.obdelio.xmledit.doc;

import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.StartElementEvent;

import java.io.IOException;
import java.net.URL;

/**
 * Lets an application take part in the loading done by a {@link DocumentLoader}
 * (see {@link DocumentLoader#setTypedDocumentLoader}).
 */
public interface TypedDocumentLoader
{
    /**
     * Returns the name of the external entity which holds the document element
     * when the loaded document is a wrapper, or null.
     */
    String getDocumentElementEntityName();

    /**
     * Called for the external subset of the document type declaration.
     *
     * @return the entity to read in place of the subset, or null to read it
     */
    OpenEntity openExternalDTDSubset(String publicId, URL base, String systemId)
        throws IOException;

    /**
     * Called when the start tag of the document element has been read, before it
     * is added to <code>doc</code>.
     *
     * @param wrapped the document element is read from the entity named by
     * {@link #getDocumentElementEntityName}
     */
    void startRootElement(Document doc, boolean wrapped, StartElementEvent event)
        throws IOException;
}
