/*
 * Static helpers for a Document whose editing state lives in string-keyed document properties such
 * as DOCUMENT_TYPE, UNDO_MANAGER and MARK_MANAGER. documentFromTemplate clones a document, swaps
 * its root for a new instance of the root's element type, and rebuilds only those per-document
 * managers that the template carried. The notifier methods wrap listener notification;
 * commitChanges sends its two events inside one batch edit. The saveDocument overloads chain from
 * File to OutputStream and pick either a plain DocumentWriter or an indenting Formatter based on
 * SaveOptions.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

public class DocumentUtil {

    /**
     * The default options used when creating element instances.
     */
    public static final int DEFAULT_CREATE_INSTANCE_OPTIONS = 29;

    /**
     * Like {@link #documentFromTemplate(Document,int)} with
     * <code>createInstanceOptions</code>=<code>DEFAULT_CREATE_INSTANCE_OPTIONS</code>.
     */
    public static Document documentFromTemplate(Document template0) {
        return documentFromTemplate(template0, DEFAULT_CREATE_INSTANCE_OPTIONS);
    }

    /**
     * Returns a copy of <code>template0</code> whose root element has been
     * replaced by a newly created instance of the same element type and whose
     * <code>LOCATION_INFO</code>, <code>MARK_MANAGER</code>,
     * <code>UNDO_MANAGER</code>, <code>COMMAND_HISTORY</code>
     * and <code>INCLUSION_LOG</code> properties have been removed or reset.
     *
     * @param template0 document whose root element has been selected.
     */
    public static Document documentFromTemplate(Document template0,
                                                int createInstanceOptions) {
        // All edits below act on this copy; template0 itself is only read, and only for its root
        // element.
        Document template = (Document) template0.copy();

        // Each flag records whether the template had that property. Removing the property keeps
        // the copy from sharing the template's location, marks, undo stack or history, and only
        // properties that were present get new replacements further down. INCLUSION_LOG is dropped
        // and never replaced.
        boolean putLocationInfo =
            (template.removeProperty("LOCATION_INFO") != null);
        boolean putMarkManager =
            (template.removeProperty("MARK_MANAGER") != null);
        boolean putUndoManager =
            (template.removeProperty("UNDO_MANAGER") != null);
        boolean putCommandHistory =
            ((CommandHistory) template.removeProperty("COMMAND_HISTORY") != null);
        template.removeProperty("INCLUSION_LOG");

        // A document without a DOCUMENT_TYPE property is treated as unconstrained, so an element
        // type can still be looked up for the root.
        DocumentType docType =
            (DocumentType) template.getProperty("DOCUMENT_TYPE");
        if (docType == null) {
            docType = UnconstrainedDocumentType.INSTANCE;
        }

        // Replace the root element node by a real element.
        Element root = template0.getRootElement();
        ElementType rootType = docType.getElementType(root);
        if (rootType == null) {
            rootType = UnconstrainedElementType.INSTANCE;
        }

        // The new root keeps the old root's name, but its content comes from the element type,
        // shaped by createInstanceOptions.
        Element newRoot =
            rootType.createInstance(root.getName(), createInstanceOptions);

        // Only the first element child of the document is replaced; other top-level nodes stay as
        // copied. If there is no element child, newRoot is not inserted.
        for (Node node = template.getFirstChild(); node != null;
                node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT) {
                template.replaceChild(node, newRoot);
                break;
            }
        }

        // Reset LOCATION_INFO, MARK_MANAGER, etc.

        if (putLocationInfo) {
            // The new location is the URL that FileUtil.fileToURL gives for untitled.xml, so the
            // copy no longer points at the template's file.
            URL url = FileUtil.fileToURL("untitled.xml");
            template.putLocationInfo(url.toExternalForm(), false);
        }

        if (putMarkManager) {
            // These are new objects bound to the copy, not the template's instances.
            MarkManager markManager = new MarkManager(template);
            template.putProperty("MARK_MANAGER", markManager);
        }

        if (putUndoManager) {
            UndoManager undoManager = new UndoManager(template);
            template.putProperty("UNDO_MANAGER", undoManager);
        }

        if (putCommandHistory) {
            CommandHistory commandHistory = new CommandHistory();
            template.putProperty("COMMAND_HISTORY", commandHistory);
        }

        return template;
    }

    /**
     * Notifies the document listeners that there are pending changes.
     */
    public static void pendingChanges(Document document) {
        // A null document is ignored, as in the other notifiers below.
        if (document != null) {
            document.notifyDocumentListeners(
                new PendingChangesEvent(DocumentUtil.class, document));
        }
    }

    /**
     * Notifies the document listeners that the pending changes are committed,
     * then applied, all within a batch edit.
     */
    public static void commitChanges(Document document) {
        if (document != null) {
            // Commit is always sent before apply, and both are sent between beginBatchEditing and
            // endBatchEditing, so edits that listeners make while handling them fall in one batch.
            document.beginBatchEditing();

            document.notifyDocumentListeners(
                new CommitChangesEvent(DocumentUtil.class, document));

            document.notifyDocumentListeners(
                new ApplyChangesEvent(DocumentUtil.class, document));

            document.endBatchEditing();
        }
    }

    /**
     * Notifies the document listeners that the namespace prefixes have changed.
     */
    public static void prefixesChanged(Document document) {
        if (document != null) {
            document.notifyDocumentListeners(
                new PrefixesChangedEvent(DocumentUtil.class, document));
        }
    }

    /**
     * Notifies the document listeners that the document is being closed.
     */
    public static void closingDocument(Document document) {
        if (document != null) {
            document.notifyDocumentListeners(
                new ClosingDocumentEvent(DocumentUtil.class, document));
        }
    }

    /**
     * Save document to a file. Documents not having a constrained document
     * type are saved without indentation.
     */
    public static void saveDocument(Document document, File file)
            throws IOException, UnsupportedEncodingException {

        SaveOptions options = new SaveOptions();

        DocumentType docType = (DocumentType)
            document.getProperty("DOCUMENT_TYPE");

        // Unconstrained documents get an indent of -1, which the OutputStream overload turns into
        // a plain DocumentWriter instead of a Formatter. All other SaveOptions fields keep their
        // defaults.
        if (!DocumentTypeUtil.isConstrainedDocumentType(docType)) {
            options.indent = -1;
        }

        saveDocument(document, file, options);
    }

    /**
     * Save document to a file.
     */
    public static void saveDocument(Document document,
                                    File file, SaveOptions options)
            throws IOException, UnsupportedEncodingException {

        // The stream is closed in the finally block even when writing throws.
        OutputStream out = new FileOutputStream(file);

        try {
            saveDocument(document, out, options);

        } finally {
            out.close();        
        }
    }

    /**
     * Save document. 
     */
    public static void saveDocument(Document document,
                                    OutputStream output, SaveOptions options)
            throws IOException, UnsupportedEncodingException {

        DocumentWriter writer = null;

        // A negative indent selects the plain writer. Zero or more selects a Formatter built from
        // the document type, which may be null here.
        if (options.indent < 0) {
            writer = new DocumentWriter();

        } else {
            DocumentType docType = (DocumentType)
                document.getProperty("DOCUMENT_TYPE");

            writer = new Formatter(docType);
        }

        writer.setPreserveInclusions(options.preserveInclusions);
        writer.setEncoding(options.xmlEncoding);

        // Preferred prefixes are set only on request; otherwise the writer keeps its own prefix
        // choice.
        if (options.usePreferredPrefixes) {
            writer.setPreferredPrefixes(document.getPreferredPrefixes(
                                                 options.useDefaultNamespace));
        }

        writer.setSaveCharsAsEntityRefs(options.saveCharsAsEntityRefs);
        writer.setCharsSavedAsEntityRefs(options.charsSavedAsEntityRefs);
        writer.setCdataSectionElements(options.cdataSectionElements);

        // This is the same test as above, so the cast holds: writer is a Formatter exactly when
        // indent is zero or more.
        if (options.indent >= 0) {
            Formatter formatter = (Formatter) writer;

            formatter.setFavorInteroperability(options.favorInteroperability);
            formatter.setIndent(options.indent);
            formatter.setMaxLineLength(options.maxLineLength);
            formatter.setAddingOpenLines(options.addOpenLines);
        }

        writer.writeDocument(document, output);
    }

    /**
     * Sets the description of the topmost undo action of the document, if
     * this action has no description yet.
     */
    public static void describeUndo(Document document, String description) {
        // Nothing happens without an UNDO_MANAGER property. Only an undescribed top action is
        // labelled, so the first call wins: describeUndo(d, "Insert") followed by describeUndo(d,
        // "Paste") leaves "Insert".
        UndoManager undoManager = (UndoManager)
            document.getProperty("UNDO_MANAGER");
        if (undoManager != null) {
            UndoManager.Action action = undoManager.getTopUndoAction();
            if (action != null && action.getDescription() == null) {
                action.setDescription(description);
            }
        }
    }

    /**
     * Returns the first processor in INCLUSION_PROCESSORS whose inclusion type equals type.
     * Returns null when the property is missing or nothing matches; array order decides between
     * duplicates.
     */
    public static InclusionProcessor getInclusionProcessor(Document document,
                                                           String type) {
        InclusionProcessor[] processors = (InclusionProcessor[])
            document.getProperty("INCLUSION_PROCESSORS");
        if (processors != null) {
            for (int i = 0; i < processors.length; ++i) {
                if (processors[i].getInclusionType().equals(type)) {
                    return processors[i];
                }
            }
            return null;

        } else {
            return null;
        }
    }
}
