package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionLog;
import com.obdelio.xmledit.doc.ProcessingInstruction;

import java.net.URL;

// An object which processes the inclusions of a given inclusion type
// contained in a Document.

public interface InclusionProcessor {
    // The inclusion type which is processed.
    public String getInclusionType();

    // Set/get the configuration URL.
    public void setConfigurationURL(URL configurationURL);
    public URL getConfigurationURL();

    /**
     * Overloads test a whole document, a single element or a single processing instruction for
     * inclusions of this type.
     */
    public boolean checkForInclusion(Document document);

    public boolean checkForInclusion(Element element);

    public boolean checkForInclusion(ProcessingInstruction pi);

    /**
     * Called on a whole document; the detector and cache are passed in by the caller.
     */
    public void processInclusions(Document document, InclusionLog log,
                                  DocumentTypeDetector documentTypeDetector,
                                  DocumentTypeCache documentTypeCache);

    public InclusionError[] getInclusionErrors();
}
