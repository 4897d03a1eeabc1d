package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Element;

import java.net.URL;

/**
 * Finds the document type of a document which does not declare it, e.g. from the name of its
 * root element.
 */
public interface DocumentTypeDetector
{
    /**
     * @param rootElement the root element of the document (its children may not be loaded yet)
     * @param url the location of the document, may be null
     * @return the document type found or null
     */
    DetectedDocumentType detectDocumentType(Element rootElement, URL url);
}
