/*
 * Adds editing support to each document it loads, on top of what LoaderBase.annotateInstance
 * already does. annotateInstance runs a fixed sequence: read style sheet PIs, expand inclusions
 * when inclusion marks are wanted, clean up properties, trim whitespace, then attach the mark
 * manager, undo manager and command history according to the flags. processInclusions picks the
 * processors for the document and stores them in the inclusionProcessors field. The
 * checkForInclusion overloads and InclusionChecker read that field, so they are only meaningful
 * during that call. Inclusion errors from every processor of the latest load accumulate in
 * inclusionErrors.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentTrimmer;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionLog;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.util.Console;

import java.io.IOException;
import java.util.HashMap;

/**
 * A Loader that does more things than its superclass {@link LoaderBase}.
 * In particular, it automatically adds to each loaded document various
 * editing aids such as {@link MarkManager}, {@link UndoManager},
 * {@link CommandHistory}.
*/
public final class Loader extends LoaderBase
{
    /**
     * Used for documents whose type is not constrained, and only while ignorable whitespace is
     * being guessed.
     */
    private DocumentTrimmer docTrimmer;
    /**
     * One instance is reused across loads; annotateInstance sets its document type before each
     * trim, so the unconstrained type given in the constructor is only a starting value.
     */
    private Trimmer trimmer;

    private boolean addXXEProcessingInstructions = false;
    private boolean addInclusionMark = false;
    private boolean addStyleSheetInfo = true;

    private boolean addMarkManager = true;
    private boolean addUndoManager = true;
    private boolean addCommandHistory = true;

    private boolean guessIgnorableWhitespace = true;

    /**
     * Used when the detected document type supplies no processors of its own;
     * setDefaultInclusionProcessors keeps it non-null.
     */
    private InclusionProcessor[] defaultInclusionProcessors =
        XIncludeProcessor.AS_LIST;
    /**
     * Chosen anew by each processInclusions call and read by the checkForInclusion overloads and
     * InclusionChecker during that call.
     */
    private InclusionProcessor[] inclusionProcessors;

    private InclusionChecker inclusionChecker = new InclusionChecker();

    /**
     * Package-visible; when false, PropertyProcessor strips LOCATION_INFO from every non-root
     * element outside included subtrees.
     */
    boolean keepLocationInfo = false;
    /**
     * Stays null until the first annotateInstance and is reset to NO_INCLUSION_ERRORS at the start
     * of each one.
     */
    private InclusionError[] inclusionErrors = null;
    private InclusionProcessor[] xincludeProcessor;

    private static final InclusionError[] NO_INCLUSION_ERRORS =
        new InclusionError[0];

    public Loader()
    {
        docTrimmer = new DocumentTrimmer();
        trimmer = new Trimmer(UnconstrainedDocumentType.INSTANCE);
    }

    /**
     * Set these properties to be added to loaded Document's.
     * One or more of the ADDED_XXX flags.
     * By default, only the mark manager, undo manager, command history
     * and style sheet info are added to loaded Document's.
    */
    public void setAddedProperties(int properties)
    {
        // Each flag reads one bit, so unset bits turn features off. For example, 0x180 enables
        // only the mark manager (0x80) and undo manager (0x100) and also disables style sheet
        // info.
        addXXEProcessingInstructions = (properties & 0x8000) != 0;
        addInclusionMark = (properties & 8) != 0;
        addStyleSheetInfo = (properties & 0x200) != 0;

        addMarkManager = (properties & 0x80) != 0;
        addUndoManager = (properties & 0x100) != 0;
        addCommandHistory = (properties & 0x800) != 0;

        // Keeps LoaderBase's inclusion-mark setting in step with this class's own flag, which
        // decides whether processInclusions runs.
        super.setAddingInclusionMark(addInclusionMark);
    }

    /**
     * The set of ADDED_XXX flags that will be added to a loaded
     * Document.
    */
    public int getAddedProperties()
    {
        // Rebuilds the mask from the same bits setAddedProperties reads; with the defaults it
        // returns 0x200|0x80|0x100|0x800 = 0xB80.
        int properties = 0;

        if (addXXEProcessingInstructions)
            properties |= 0x8000;

        if (addInclusionMark)
            properties |= 8;

        if (addStyleSheetInfo)
            properties |= 0x200;

        if (addMarkManager)
            properties |= 0x80;
        if (addUndoManager)
            properties |= 0x100;
        if (addCommandHistory)
            properties |= 0x800;

        return properties;
    }

    /**
     * Are we going to guess ignorable whitespace when loading a Document
     * whose document type is not constrained?
     *
     * <p><i>True</i> by default.
    */
    public void setGuessingIgnorableWhitespace(boolean guess)
    {
        guessIgnorableWhitespace = guess;
    }

    public boolean isGuessingIgnorableWhitespace()
    {
        return guessIgnorableWhitespace;
    }

    public void setDefaultInclusionProcessors(
        InclusionProcessor[] processors)
    {
        // A null argument restores XIncludeProcessor.AS_LIST; an empty array is kept and makes
        // processInclusions return at once.
        if (processors == null)
            processors = XIncludeProcessor.AS_LIST;

        defaultInclusionProcessors = processors;
    }

    public InclusionProcessor[] getDefaultInclusionProcessors()
    {
        return defaultInclusionProcessors;
    }

    /**
     * Retrieves inclusion errors detected during last load.
     * An empty array if no error was detected; <tt>null</tt> if nothing
     * has been loaded yet.
    */
    public InclusionError[] getInclusionErrors()
    {
        return inclusionErrors;
    }

    protected void annotateInstance(Document document) throws IOException
    {
        super.annotateInstance(document);

        DocumentType docType = (DocumentType)
            document.getProperty("DOCUMENT_TYPE");

        // The property is stored only when at least one style sheet PI was found, so an absent
        // property means none.
        if (addStyleSheetInfo)
        {
            StyleSheetInfo[] infos = StyleSheetInfo.loadStyleSheetPI(document);
            if (infos != null && infos.length > 0)
                document.putProperty("STYLE_SHEET_INFO", infos);
        }

        Console console = getConsole();
        // Resetting here means that after any load getInclusionErrors returns an empty array
        // rather than null, even when inclusions are not processed.
        inclusionErrors = NO_INCLUSION_ERRORS;
        if (addInclusionMark)
            processInclusions(document, console);

        processProperties(document);

        // Unconstrained types are trimmed with the guessing DocumentTrimmer, and only if guessing
        // is on; constrained types are always trimmed by the type-aware Trimmer.
        if (! DocumentTypeUtil.isConstrainedDocumentType(docType))
        {
            if (guessIgnorableWhitespace)
            {
                if (console != null)
                {
                    console.showMessage(
                        Msg.msg("L.trimmingDocument",
                                document.getLocation()),
                        0);
                }

                docTrimmer.trim(document);
            }
        }
        else
        {
            if (console != null)
            {
                console.showMessage(
                    Msg.msg("L.trimmingDocument",
                            document.getLocation()),
                    0);
            }

            trimmer.setDocumentType(docType);
            trimmer.trim(document);
        }

        // These aids are created last, once inclusions, property cleanup and trimming have shaped
        // the tree.
        if (addMarkManager)
            document.putProperty("MARK_MANAGER", new MarkManager(document));

        if (addUndoManager)
            document.putProperty("UNDO_MANAGER", new UndoManager(document));

        if (addCommandHistory)
            document.putProperty("COMMAND_HISTORY", new CommandHistory());
    }

    private void processInclusions(Document document, Console console)
    {
        inclusionProcessors = null;
        // Processors of the detected document type take precedence; the defaults apply when no
        // type was detected or it lists none.
        DetectedDocumentType detected = getDetectedDocumentType(document);

        if (detected != null)
            inclusionProcessors = detected.inclusionProcessors;
        if (inclusionProcessors == null)
            inclusionProcessors = defaultInclusionProcessors;

        // No inclusion processors: nothing to do.
        if (inclusionProcessors.length == 0)
            return;

        // Look for at least one inclusion before running the processors.
        boolean checkChildren = false;
        // First ask whether any processor recognizes the document as a whole; if not, scan its
        // top-level children.
        if (! checkForInclusion(document))
        {
            Node child = document.getFirstChild();

        CHECK:
        while (child != null)
        {
            // Elements are searched in depth through InclusionChecker, PIs are checked directly,
            // and other node types are skipped.
            switch (child.getNodeType())
            {
            case Node.ELEMENT:
                if (inclusionChecker.checkForInclusions((Element) child))
                {
                    checkChildren = true;
                    break CHECK;
                }
                break;

            case Node.PROCESSING_INSTRUCTION:
                if (checkForInclusion((ProcessingInstruction) child))
                {
                    checkChildren = true;
                    break CHECK;
                }
                break;
            }

            child = child.getNextSibling();
        }
        }
        else
        {
            checkChildren = true;
        }
           
        if (! checkChildren)
            return;

        // An existing log is reused so that new entries are added to it; a new log is only stored
        // if it ends up non-empty.
        InclusionLog log = (InclusionLog)
            document.getProperty("INCLUSION_LOG");
        if (log == null)
            log = new InclusionLog();

        // Processors run in array order on the same document and share one log.
        for (int i = 0; i < inclusionProcessors.length; ++i)
        {
            InclusionProcessor processor = inclusionProcessors[i];

            if (console != null)
            {
                console.showMessage(
                    Msg.msg("L.processingInclusions",
                            processor.getInclusionType(),
                            document.getLocation()),
                    0);
            }

            processor.processInclusions(document, log,
                docTypeDetector(), docTypeCache());

            InclusionError[] errors = processor.getInclusionErrors();
            // Errors are appended in processor order; for example, 2 errors from the first
            // processor and 1 from the second give a combined array of length 3.
            if (errors != null && errors.length > 0)
            {
                int len = inclusionErrors.length;
                int n = errors.length;

                InclusionError[] combined = new InclusionError[len + n];
                System.arraycopy(inclusionErrors, 0, combined, 0, len);
                System.arraycopy(errors, 0, combined, len, n);

                inclusionErrors = combined;
            }
        }

        if (! log.isEmpty())
            document.putProperty("INCLUSION_LOG", log);
    }

    /**
     * These overloads return true as soon as any processor in inclusionProcessors reports an
     * inclusion; with an empty array they return false.
     */
    private boolean checkForInclusion(Document document)
    {
        for (int i = 0; i < inclusionProcessors.length; ++i)
        {
            if (inclusionProcessors[i].checkForInclusion(document))
                return true;
        }

        return false;
    }

    private boolean checkForInclusion(ProcessingInstruction pi)
    {
        for (int i = 0; i < inclusionProcessors.length; ++i)
        {
            if (inclusionProcessors[i].checkForInclusion(pi))
                return true;
        }

        return false;
    }

    private boolean checkForInclusion(Element element)
    {
        for (int i = 0; i < inclusionProcessors.length; ++i)
        {
            if (inclusionProcessors[i].checkForInclusion(element))
                return true;
        }

        return false;
    }

    /**
     * Finds out whether an element subtree holds any PI or element that a current inclusion
     * processor reports as an inclusion.
     */
    private final class InclusionChecker extends Traversal.HandlerBase
    {
        InclusionChecker()
        {
        }

        public boolean checkForInclusions(Element element)
        {
            // Reports true only when Traversal.traverse yields Boolean.TRUE, the constant
            // processPI and enterElement return on a hit; null from them means keep going.
            return Traversal.traverse(element, this) == Boolean.TRUE;
        }

        public Object processPI(ProcessingInstruction pi)
        {
            if (checkForInclusion(pi))
                return Boolean.TRUE;
            else
                return null;
        }

        public Object enterElement(Element element)
        {
            if (checkForInclusion(element))
                return Boolean.TRUE;
            else
                return null;
        }
    }

    // Removes the DTD property, collects the targets of "xxe-" PIs,
    // makes included elements read-only and drops unwanted properties.
    private void processProperties(Document document)
    {
        // The DTD property is dropped from every loaded document before its tree is walked.
        document.removeProperty("DTD");

        PropertyProcessor processor = new PropertyProcessor();
        processor.traverse(document.getRootElement());

        if (addXXEProcessingInstructions)
        {
            String[] targets = processor.getXXEPITargets();
            if (targets != null)
            {
                document.putProperty("XXE_PROCESSING_INSTRUCTIONS",
                                     targets);
            }
        }
    }

    private final class PropertyProcessor extends Traversal.HandlerBase
    {
        private Element rootElement;
        /**
         * Used as a set: each target is both key and value, so repeated targets appear once.
         */
        private HashMap xxePITargets;

        PropertyProcessor()
        {
        }

        public void traverse(Element rootElement)
        {
            this.rootElement = rootElement;
            xxePITargets = null;
            Traversal.traverse(rootElement, this);
        }

        /**
         * Returns null when no xxe- PI was seen, so processProperties stores nothing; the array
         * follows HashMap order, not document order.
         */
        public String[] getXXEPITargets()
        {
            if (xxePITargets == null)
                return null;

            String[] targets = new String[xxePITargets.size()];
            xxePITargets.values().toArray(targets);
            return targets;
        }

        public Object processPI(ProcessingInstruction pi)
        {
            if (addXXEProcessingInstructions)
            {
                String target = pi.getTarget();
                // Only PI targets with the xxe- prefix are collected, and only when XXE processing
                // instructions are requested.
                if (target.startsWith("xxe-"))
                {
                    if (xxePITargets == null)
                        xxePITargets = new HashMap();
                    xxePITargets.put(target, target);
                }
            }

            return null;
        }

        public Object enterElement(Element element)
        {
            // Without addInclusionMark, INCLUSION_MARK properties are left untouched and such
            // elements go through the location-info branch.
            if (addInclusionMark &&
                element.hasProperty("INCLUSION_MARK"))
            {
                // Only the outermost included element keeps its
                // inclusion mark; it is made read-only.
                for (Node child = element.getFirstChild();
                     child != null; child = child.getNextSibling())
                {
                    if (child instanceof Element)
                        removeInclusionMarks((Element) child);
                }

                element.setReadOnly(true);

                // Unlike the other branch, this one returns Traversal.LEAVE_ELEMENT and does not
                // remove LOCATION_INFO from the marked element.
                return Traversal.LEAVE_ELEMENT;
            }
            else
            {
                // Location info is kept only on the root element unless
                // keepLocationInfo is set.
                if (element != rootElement && ! keepLocationInfo)
                    element.removeProperty("LOCATION_INFO");

                return null;
            }
        }
    };

    /**
     * Recursively removes INCLUSION_MARK from an element and all of its descendant elements; the
     * recursion depth equals the nesting depth of the subtree.
     */
    private static final void removeInclusionMarks(Element element)
    {
        element.removeProperty("INCLUSION_MARK");

        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
                removeInclusionMarks((Element) child);
        }
    }
}
