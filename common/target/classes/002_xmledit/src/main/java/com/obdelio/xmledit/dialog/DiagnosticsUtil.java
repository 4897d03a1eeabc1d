package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.IdEntry;
import com.obdelio.xmledit.util.MiscUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public final class DiagnosticsUtil
{
    /**
     * True only for constrained document types, the only ones checkDocument actually checks.
     */
    public static boolean canCheckDocument(Document document)
    {
        DocumentType type = DocumentTypeUtil.getDocumentType(document);
        return DocumentTypeUtil.isConstrainedDocumentType(type);
    }

    public static Diagnostic[] checkDocument(Document document)
    {
        return checkDocument(document, false);
    }

    public static Diagnostic[] checkDocument(Document document,
                                             boolean filterDuplicates)
    {
        DocumentType type = DocumentTypeUtil.getDocumentType(document);

        if(!DocumentTypeUtil.isConstrainedDocumentType(type)) {
            // null means "not checked", as distinct from an empty array of diagnostics.
            return null;
        }

        Diagnostic[] diags = type.checkDocument(document);

        if(filterDuplicates) {
            diags = filterDuplicateIDs(diags, document);
        }

        return diags;
    }

    public static Diagnostic[] filterDuplicateIDs(Diagnostic[] d, Document doc)
    {
        // Only the first diagnosed duplicate decides whether the document can be inspected. With
        // none, the same array is returned.
        Element elem = null;
        for(int i = 0; i < d.length; ++i) {
            if(d[i].getDiagnosedDuplicateID() != null) {
                elem = d[i].getDiagnosedElement();
                break;
            }
        }

        if(elem == null) {
        // No diagnosed duplicate ID.
            return d;
        }

        // Filtering needs the ID table of the document that holds the diagnosed element. Otherwise
        // d is returned unfiltered.
        if(doc != null &&
           elem.getDocument() == doc)
        {
            DocumentType dt = DocumentTypeUtil.getDocumentType(doc);
            if(dt != null && DocumentTypeUtil.isConstrainedDocumentType(dt))
            {
                HashMap duplicateIDs = new HashMap();
                dt.collectIds(doc.getRootElement(), duplicateIDs);

                ArrayList d2 = new ArrayList();

                for(int i = 0; i < d.length; ++i) {
                    String id = d[i].getDiagnosedDuplicateID();
                    if(id == null) {
                        d2.add(d[i]);
                        continue;
                    }

                    // Each ID is handled once. remove() makes later diagnostics for the same ID
                    // find no entry, so they are not added twice.
                    IdEntry entry = (IdEntry) duplicateIDs.remove(id);
                    if(entry != null) {
                        Element[] elems = entry.elements;

                        // An element with INCLUSION_MARK at the same location as another
                        // occurrence is treated as a repeat of it and dropped. Only one of each
                        // such group is kept.
                        for(int j = 0; j < elems.length; ++j) {
                            Element e = elems[j];
                            if(e == null) {
                                continue;
                            }
                            URL location = e.getLocation();

                            for(int k = 0; k < elems.length; ++k) {
                                Element e2 = elems[k];
                                if(e2 == null || e2 == e) {
                                    continue;
                                }

                                if(e2.lookupProperty("INCLUSION_MARK") != null &&
                                   MiscUtil.eq(e2.getLocation(), location))
                                {
                                    elems[k] = null;
                                    continue;
                                }
                            }
                        }

                        int n = 0;
                        for(int j = 0; j < elems.length; ++j) {
                            if(elems[j] != null) {
                                ++n;
                            }
                        }

                        // The ID still counts as a duplicate only if two or more distinct
                        // occurrences remain. Its diagnostics are then kept, in their original
                        // order, only for surviving elements; otherwise all of them are dropped.
                        if(n > 1) {
                            for(int j = 0; j < d.length; ++j) {
                                Diagnostic dj = d[j];
                                if(id.equals(dj.getDiagnosedDuplicateID())) {
                                    Element e = dj.getDiagnosedElement();
                                    for(int k = 0; k < elems.length; ++k) {
                                        if(e == elems[k]) {
                                            d2.add(dj);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                d = new Diagnostic[d2.size()];
                d2.toArray(d);
            }
        }

        return d;
    }

    public static int getDiagnosticSeverity(Diagnostic[] d)
    {
        if(d == null || d.length == 0) {
            return 0;
        }

        // Starts at 0, so the result is the highest severity found but never less than 0.
        int severity = 0;

        for(int i = 0; i < d.length; ++i) {
            int s = d[i].getDiagnosticSeverity();
            if(s > severity) {
                severity = s;
            }
        }

        return severity;
    }
}
