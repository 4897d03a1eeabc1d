/*
 * Keeps the listeners of a document tree in two arrays, those with a data slot in every node and
 * those without, and turns the change notifications of its nodes into reused event objects that it
 * dispatches to each listener. Adding or removing a listener with data walks the whole tree so
 * that each node's slots stay in step with that array: a listener's position in it is its slot
 * index. Calls to begin and end batch editing nest through a counter, and only the outermost pair
 * notifies. It also reads the NAMESPACE_PREFIX_MAP property and removes properties selected by
 * bits.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

/**
 * The root of a document tree (node type 5). Its children are at most one
 * document type declaration, comments, processing instructions and the root
 * element. It sends the changes of its nodes to its {@link DocumentListener}s.
 */
public class Document extends Tree
{
    /**
     * Listeners with data, in slot order: the listener at position i gets index i in every event
     * and owns slot i of each node, so this array must only change together with addSlot or
     * removeSlot.
     */
    private DocumentListener[] listeners = new DocumentListener[0];
    /**
     * Listeners without data; they always get index -1.
     */
    private DocumentListener[] listenersNoData = new DocumentListener[0];
    /**
     * Number of beginBatchEditing calls not yet matched by endBatchEditing; endBatchEditing never
     * takes it below zero.
     */
    private int batchEditingNesting;

    /**
     * The event objects below are created on first use and reinitialized for each later
     * notification of their kind, so a listener sees the same object again and must copy one it
     * keeps; being transient, they are left out of serialization.
     */
    private transient TextEvent textEvent;
    private transient ElementStructureEvent structureEvent;
    private transient ElementAttributeEvent attributeEvent;
    private transient ProcessingInstructionEvent piEvent;
    private transient BatchEditingEvent batchEvent;

    public Document() {}

    public Node copy()
    {
        // The copy gets a clone of the properties table, the read-only flag and a deep copy of
        // each child, appended in order; listeners and the batch nesting are not copied, so the
        // new document starts with none.
        Document copy = new Document();
        if (properties != null)
            copy.properties = (LinearHashtable) properties.clone();
        copy.readOnly = readOnly;
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling())
            copy.appendChild(child.copy());
        return copy;
    }

    public int getNodeType()
    {
        return DOCUMENT;
    }

    public Document getDocument()
    {
        return this;
    }

    public Name name()
    {
        return null;
    }

    public Element getRootElement()
    {
        // The first Element child is the root element; null when the document has none yet.
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                return (Element) child;
        }
        return null;
    }

    /**
     * The prefixes in scope at the document node: the NAMESPACE_PREFIX_MAP
     * property if any, else those of the root element.
     */
    public NamespacePrefixMap namespacePrefixMap()
    {
        Object map = getProperty("NAMESPACE_PREFIX_MAP");
        if (map != null)
            return (NamespacePrefixMap) map;
        // Without the property the root element serves as the map, which is null when there is no
        // root element.
        return getRootElement();
    }

    public DocumentTypeDeclaration getDocumentTypeDeclaration()
    {
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof DocumentTypeDeclaration)
                return (DocumentTypeDeclaration) child;
        }
        return null;
    }

    /**
     * Returns the prefixes of the NAMESPACE_PREFIX_MAP property (a
     * PreferredPrefix), or null if there is none.
     *
     * @param withDefaultNamespace add an entry with prefix "" for the default
     * namespace, if any
     */
    public PrefixEntry[] getPreferredPrefixes(boolean withDefaultNamespace)
    {
        Object map = getProperty("NAMESPACE_PREFIX_MAP");
        // Also null when the property holds a NamespacePrefixMap other than a PreferredPrefix.
        if (!(map instanceof PreferredPrefix))
            return null;
        PreferredPrefix prefixes = (PreferredPrefix) map;
        PrefixEntry[] entries = prefixes.getAll();
        Namespace defaultNS = prefixes.getDefaultNamespace();
        // Example: two entries and a default namespace give a new array of three, with ("",
        // default) last; otherwise the array from getAll is returned as is.
        if (withDefaultNamespace && defaultNS != null) {
            PrefixEntry[] all = new PrefixEntry[entries.length + 1];
            System.arraycopy(entries, 0, all, 0, entries.length);
            all[entries.length] = new PrefixEntry("", defaultNS);
            entries = all;
        }
        return entries;
    }

    /**
     * Removes the properties selected by <code>which</code> (bits of the
     * StandardProperty constants, e.g. 8 for INCLUSION_MARK) from this document
     * and from its elements.
     */
    public void removeProperties(int which)
    {
        // Bit i of which selects names[i]: 8 is 1 << 3, so "INCLUSION_MARK"; 16 is 1 << 4, so
        // "NAMESPACE_PREFIX_MAP". There are 15 names, so only bits 0 to 14 act here.
        String[] names = {
            "LOCATION_INFO", "LINE_COLUMN", "DECLARED_PREFIXES", "INCLUSION_MARK",
            "NAMESPACE_PREFIX_MAP", "DTD", "DOCUMENT_TYPE", "MARK_MANAGER",
            "UNDO_MANAGER", "STYLE_SHEET_INFO", "ELEMENT_TEMPLATES",
            "COMMAND_HISTORY", "DOCUMENT_RESOURCES", "INCLUSION_LOG", "CHAR_ENTITIES"
        };
        for (int i = 0; i < names.length; ++i) {
            if ((which & (1 << i)) != 0)
                removeProperty(names[i]);
        }
        Element root = getRootElement();
        // The whole mask goes to the root element; other children such as comments or the document
        // type declaration are not passed it.
        if (root != null)
            root.removeProperties(which);
    }

    // ------------------------------------------------------------------------
    // Listeners
    // ------------------------------------------------------------------------

    public void addDocumentListener(DocumentListener listener, boolean hasData)
    {
        addDocumentListener(listener, hasData, false);
    }

    /**
     * Adds a listener. A listener with data gets a data slot in every node;
     * <code>atFront</code> puts it (and its slot) before the others.
     */
    public void addDocumentListener(DocumentListener listener, boolean hasData,
                                    boolean atFront)
    {
        // A listener already present in either list is ignored, so none is registered twice and a
        // second call's hasData or atFront has no effect.
        if (indexOfDocumentListener(listener, true) >= 0 ||
            indexOfDocumentListener(listener, false) >= 0)
            return;

        if (hasData) {
            listeners = insert(listeners, listener, atFront);
            // Each node, starting with the document itself, gets a new slot at the same end where
            // the listener went, so slot indices keep matching positions in listeners.
            addSlot(this, atFront);
        } else {
            listenersNoData = insert(listenersNoData, listener, atFront);
        }
    }

    /**
     * Recursion depth follows the depth of the tree.
     */
    private static void addSlot(Node node, boolean atFront)
    {
        node.listenerAdded(atFront);
        if (node instanceof Tree) {
            for (Node child = ((Tree) node).getFirstChild(); child != null;
                 child = child.getNextSibling())
                addSlot(child, atFront);
        }
    }

    private static void removeSlot(Node node, int index)
    {
        node.listenerRemoved(index);
        if (node instanceof Tree) {
            for (Node child = ((Tree) node).getFirstChild(); child != null;
                 child = child.getNextSibling())
                removeSlot(child, index);
        }
    }

    private static DocumentListener[] insert(DocumentListener[] list,
                                             DocumentListener listener,
                                             boolean atFront)
    {
        DocumentListener[] newList = new DocumentListener[list.length + 1];
        // Example: with two listeners and atFront, they move to positions 1 and 2 and the new one
        // goes to 0; without atFront the new one goes to 2.
        System.arraycopy(list, 0, newList, atFront ? 1 : 0, list.length);
        newList[atFront ? 0 : list.length] = listener;
        return newList;
    }

    private static DocumentListener[] remove(DocumentListener[] list, int index)
    {
        // Example: length 3, index 1 copies element 0, then element 2 into position 1; index must
        // be in range.
        DocumentListener[] newList = new DocumentListener[list.length - 1];
        System.arraycopy(list, 0, newList, 0, index);
        System.arraycopy(list, index + 1, newList, index, newList.length - index);
        return newList;
    }

    public void removeDocumentListener(DocumentListener listener)
    {
        // The data list is searched first; removing a listener with data shifts the later ones
        // down by one, which removeSlot mirrors by dropping the same index from every node.
        int index = indexOfDocumentListener(listener, true);
        if (index >= 0) {
            listeners = remove(listeners, index);
            removeSlot(this, index);
        } else if ((index = indexOfDocumentListener(listener, false)) >= 0) {
            listenersNoData = remove(listenersNoData, index);
        }
    }

    /**
     * Returns the index of a listener among those with data (its data slot) or
     * among those without data, or -1.
     */
    public int indexOfDocumentListener(DocumentListener listener, boolean hasData)
    {
        DocumentListener[] list = hasData ? listeners : listenersNoData;
        for (int i = 0; i < list.length; ++i) {
            if (list[i] == listener)
                return i;
        }
        return -1;
    }

    public int getDocumentListenerCount(boolean hasData)
    {
        return hasData ? listeners.length : listenersNoData.length;
    }

    public DocumentListener getDocumentListener(int index, boolean hasData)
    {
        // The index is not checked here; out of range it throws ArrayIndexOutOfBoundsException.
        return hasData ? listeners[index] : listenersNoData[index];
    }

    /**
     * Sends an event to the listeners with data, then to the others (index -1).
     */
    public void notifyDocumentListeners(DocumentEvent event)
    {
        // The array is read once into a local: adding or removing a listener replaces the array
        // rather than changing it, so a listener that does so while an event is being dispatched
        // does not disturb this loop.
        DocumentListener[] list = listeners;
        for (int i = 0; i < list.length; ++i)
            dispatch(list[i], event, i);
        list = listenersNoData;
        for (int i = 0; i < list.length; ++i)
            dispatch(list[i], event, -1);
    }

    private static void dispatch(DocumentListener l, DocumentEvent event, int index)
    {
        // A typed method is chosen only when both the id range and the class match; the ranges are
        // tested in rising order, so for example an ElementStructureEvent with id 12 reaches
        // elementStructureChanged, while a TextEvent with id 15 falls through to
        // customEventHappened.
        int id = event.getId();
        if (id < 10 && event instanceof TextEvent)
            l.textChanged((TextEvent) event, index);
        else if (id < 20 && event instanceof ElementStructureEvent)
            l.elementStructureChanged((ElementStructureEvent) event, index);
        else if (id < 30 && event instanceof ElementAttributeEvent)
            l.elementAttributeChanged((ElementAttributeEvent) event, index);
        else if (id < 40 && event instanceof ProcessingInstructionEvent)
            l.processingInstructionChanged((ProcessingInstructionEvent) event, index);
        else if (id == BatchEditingEvent.BATCH_STARTED && event instanceof BatchEditingEvent)
            l.batchEditingStarted((BatchEditingEvent) event, index);
        else if (id == BatchEditingEvent.BATCH_COMPLETED && event instanceof BatchEditingEvent)
            l.batchEditingCompleted((BatchEditingEvent) event, index);
        else
            l.customEventHappened(event, index);
    }

    // ------------------------------------------------------------------------
    // Batch editing
    // ------------------------------------------------------------------------

    /**
     * Starts a batch of changes; calls nest, and only the outermost ones are
     * notified.
     */
    public void beginBatchEditing()
    {
        beginBatchEditing(null);
    }

    /**
     * @param argument passed to the listeners in the BatchEditingEvent
     */
    public void beginBatchEditing(Object argument)
    {
        // Post-increment: only the call that raises the count from 0 to 1 notifies.
        if (batchEditingNesting++ == 0)
            batchNotification(BatchEditingEvent.BATCH_STARTED, argument);
    }

    public void endBatchEditing()
    {
        // A call at zero does nothing; only the call that brings the count back to 0 sends
        // BATCH_COMPLETED, with a null argument.
        if (batchEditingNesting > 0 && --batchEditingNesting == 0)
            batchNotification(BatchEditingEvent.BATCH_COMPLETED, null);
    }

    private void batchNotification(int id, Object argument)
    {
        if (batchEvent == null)
            batchEvent = new BatchEditingEvent();
        // The same batch event object serves both the start and the completion.
        batchEvent.initialize(this, id, argument);
        notifyDocumentListeners(batchEvent);
    }

    // ------------------------------------------------------------------------
    // Notifications (from the nodes of this document)
    // ------------------------------------------------------------------------

    void textNotification(TextNode source, int id, int offset,
                          String oldString, String newString)
    {
        // Called by the nodes of this document, package-private; like the methods below it reuses
        // one event object per kind.
        if (textEvent == null)
            textEvent = new TextEvent();
        textEvent.initialize(source, id, offset, oldString, newString);
        notifyDocumentListeners(textEvent);
    }

    void elementStructureNotification(Element source, int id, Node beforeChild,
                                      Node oldChild, Node newChild)
    {
        if (structureEvent == null)
            structureEvent = new ElementStructureEvent();
        structureEvent.initialize(source, id, beforeChild, oldChild, newChild);
        notifyDocumentListeners(structureEvent);
    }

    void elementAttributeNotification(Element source, int id, Name name,
                                      String oldValue, String newValue)
    {
        if (attributeEvent == null)
            attributeEvent = new ElementAttributeEvent();
        attributeEvent.initialize(source, id, name, oldValue, newValue);
        notifyDocumentListeners(attributeEvent);
    }

    void processingInstructionNotification(ProcessingInstruction source, int id,
                                           String oldTarget)
    {
        if (piEvent == null)
            piEvent = new ProcessingInstructionEvent();
        piEvent.initialize(source, id, oldTarget);
        notifyDocumentListeners(piEvent);
    }
}
