/*
 * Selects and shows the element whose ID equals the trimmed parameter. prepareCommand stores the
 * first match in the element field, and doExecuteCommand selects it and clears the field.
 * Execution therefore relies on a successful prepareCommand just before it.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Selects and shows the element having the ID given as parameter. Not applicable when there
 * is no such element.
 */
public class SelectById extends RecordableCommand
{
    private Element element;

    public boolean prepareCommand(Gadget gadget, String param, int x, int y)
    {
        element = null;

        Document doc = ((DocumentView) gadget).getDocument();
        if (doc == null || param == null || param.trim().length() == 0) {
            return false;
        }

        DocumentType docType = DocumentTypeUtil.getDocumentType(doc);
        // A document without a document type is searched with UnconstrainedDocumentType.
        if (docType == null) {
            docType = UnconstrainedDocumentType.INSTANCE;
        }
        // The parameter is trimmed first, so " p1 " searches for "p1"; a blank parameter was
        // already rejected.
        Element[] found = DocumentTypeUtil.findElementById(docType, doc.getRootElement(),
                                                          param.trim(), false);
        if (found != null) {
            // Only the first found element is used.
            element = found[0];
        }
        return (element != null);
    }

    protected Object doExecuteCommand(DocumentView view, String param, int x, int y)
    {
        view.selectShowNode(element);
        element = null;
        return null;
    }
}
