package com.obdelio.xmledit.modeltool;

import com.obdelio.xmledit.model.BatchEditingEvent;
import com.obdelio.xmledit.model.DocumentEvent;
import com.obdelio.xmledit.model.DocumentListener;
import com.obdelio.xmledit.model.DocumentModel;
import com.obdelio.xmledit.model.ElementAttributeEvent;
import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.ElementStructureEvent;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.model.TextEvent;
import com.obdelio.xmledit.model.TextModel;

/**
 * Records each change reported by the document as an UndoAction. Undo and redo perform the inverse
 * edits, and the events those edits produce are recorded as the opposite action.
 */
public class UndoManager implements DocumentListener
{
    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    // Constructs an unattached instance.
    public UndoManager()
    {
        this(null);
    }

    public UndoManager(DocumentModel doc)
    {
        setDocument(doc);
    }

    // -----------------------------------------------------------------------
    // Setter/getter
    // -----------------------------------------------------------------------

    public void setDocument(DocumentModel doc)
    {
        // History is dropped before detaching, so actions recorded against the old document can
        // never be performed on the new one.
        if (this.doc != null) {
            reset();
            this.doc.removeDocumentListener(this);
            this.doc = null;
        }

        if (doc != null) {
            this.doc = doc;
            doc.addDocumentListener(this, false);
        }
    }

    public DocumentModel getDocument()
    {
        return doc;
    }

    public static final int DEFAULT_UNDO_MAX_COUNT = 10;

    // If less than 1, newLimit will be set to 1.
    public void setUndoMaxCount(int newLimit)
    {
        // A zero-length stack would make push throw on arraycopy with a length of -1, hence the
        // floor of 1.
        if (newLimit < 1) {
            newLimit = 1;
        }

        limit = newLimit;
        // Changing the limit discards all undo and redo history.
        reset();
    }

    public int getUndoMaxCount()
    {
        return limit;
    }

    // -----------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------

    // Reset UndoManager to its initial state.
    public void reset()
    {
        undoStack = new UndoActionStack(limit);
        redoStack = new UndoActionStack(limit);
        // Listeners are notified even when both stacks were already empty.
        notifyUndoManagerListeners();
    }

    public static abstract class Action
    {
        public abstract DocumentEvent[] getDocumentEvents();

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String getDescription()
        {
            return description;
        }

        protected String description;
    }

    public Action getTopUndoAction()
    {
        return undoStack.top();
    }

    public Action getTopRedoAction()
    {
        return redoStack.top();
    }

    public boolean canUndo()
    {
        return (undoStack.top() != null);
    }

    public boolean canRedo()
    {
        return (redoStack.top() != null);
    }

    // Returns a subelement to focus.
    public SubelementModel undo()
    {
        UndoAction action = undoStack.pop();

        if (action == null) {
            return null;
        }

        // Events produced by action.perform go to the redo stack.
        targetStack = redoStack;

        SubelementModel modified = action.perform(doc);

        // Copy top action's description to description of inverse action.
        UndoAction inverseAction = redoStack.top();
        inverseAction.setDescription(action.getDescription());

        notifyUndoManagerListeners();
        return modified;
    }

    // Returns a subelement to focus.
    public SubelementModel redo()
    {
        UndoAction action = redoStack.pop();

        if (action == null) {
            return null;
        }

        // Events produced by action.perform go to the undo stack.
        targetStack = undoStack;

        SubelementModel modified = action.perform(doc);

        // Copy top action's description to description of inverse action.
        UndoAction inverseAction = undoStack.top();
        inverseAction.setDescription(action.getDescription());

        notifyUndoManagerListeners();
        return modified;
    }

    // -----------------------------------------------------------------------
    // Listeners
    // -----------------------------------------------------------------------

    public void addUndoManagerListener(UndoManagerListener l)
    {
        // Listeners are compared by identity; adding one twice has no effect.
        if (indexOfUndoManagerListener(l) >= 0) {
            return;
        }

        UndoManagerListener[] newListeners =
            new UndoManagerListener[listeners.length + 1];

        if (listeners.length > 0) {
            System.arraycopy(listeners, 0,
                             newListeners, 0, listeners.length);
        }

        newListeners[listeners.length] = l;
        listeners = newListeners;
    }

    public void removeUndoManagerListener(UndoManagerListener l)
    {
        int listenerIndex = indexOfUndoManagerListener(l);

        if (listenerIndex < 0) {
            return;
        }

        UndoManagerListener[] newListeners =
            new UndoManagerListener[listeners.length - 1];

        // Example: removing index 1 of 4 copies [0], then tail = 4 - 2 = 2 entries from index 2
        // into index 1.
        if (listenerIndex > 0) { // first part
            System.arraycopy(listeners, 0,
                             newListeners, 0, listenerIndex);
        }

        // first := index of second part
        int first = listenerIndex + 1;
        int tail = listeners.length - first;

        if (tail > 0) { // second part
            System.arraycopy(listeners, first,
                             newListeners, listenerIndex, tail);
        }

        listeners = newListeners;
    }

    // -----------------------------------------------------------------------
    // DocumentListener interface
    // -----------------------------------------------------------------------

    public void batchEditingStarted(BatchEditingEvent e, int listenerIndex)
    {
        // Every event until completion goes into this one action.
        targetAction = new UndoAction();
    }

    public void batchEditingCompleted(BatchEditingEvent e, int listenerIndex)
    {
        // A user edit makes redo history meaningless, so it is cleared. On the undo/redo path,
        // undo() and redo() notify instead.
        if (targetStack == null) {
            undoStack.push(targetAction);
            redoStack.popAll();
            notifyUndoManagerListeners();
        } else {
            targetStack.push(targetAction);
            targetStack = null;
        }

        targetAction = null;
    }

    public void elementAttributeChanged(ElementAttributeEvent e,
                                        int listenerIndex)
    {
        pushEvent(e);
    }

    public void elementStructureChanged(ElementStructureEvent e,
                                        int listenerIndex)
    {
        pushEvent(e);
    }

    public void textChanged(TextEvent e, int listenerIndex)
    {
        if (targetAction == null) {
            if (targetStack == null) {
                // Outside a batch edit, consecutive typing merges into the top action. Listeners
                // are told only when a new action appears, but redo is cleared on every edit.
                boolean pushed = undoStack.pushTextEvent(e);
                redoStack.popAll();
                if (pushed) {
                    notifyUndoManagerListeners();
                }
            } else {
                targetStack.pushTextEvent(e);
                targetStack = null;
            }
        } else {
            // Inside a batch edit, text events are appended without merging.
            targetAction.add(e);
        }
    }

    public void documentEventHappened(DocumentEvent e, int listenerIndex)
    {}

    // -----------------------------------------------------------------------
    // Private stuff
    // -----------------------------------------------------------------------

    // This class represents a type that can be placed in a stack. This type
    // can undo text modifications or structure modifications.
    private final static class UndoAction extends Action
    {
        public UndoAction(DocumentEvent e)
        {
            events = new DocumentEvent[1];
            events[0] = e.duplicate();
        }

        public UndoAction()
        {
            events = new DocumentEvent[0];
        }

        public DocumentEvent[] getDocumentEvents()
        {
            return events;
        }
        
        /**
         * Grows by one slot per event; order is preserved because perform replays it backwards.
         */
        public void add(DocumentEvent e)
        {
            int count = events.length;
            DocumentEvent[] newEvents = new DocumentEvent[count + 1];
            System.arraycopy(events, 0, newEvents, 0, count);
            events = newEvents;
    
            events[count] = e.duplicate();
        }
    
        // Returns false if e could not be merged.
        public boolean mergeTextEvent(TextEvent e)
        {
            int id = e.getId();
            TextModel text = e.getTextSource();
            DocumentEvent last = null;
    
            // Merges only into the last event of the same id on the same TextModel. The top action
            // may be a batch action, and the merge changes its stored event in place.
            if (events.length == 0 ||
                (last = events[events.length-1]).getId() != id ||
                last.getSource() != text)
            {
                return false;
            }
    
            switch (id) {
            case 0: //======================== INSERTED
            {
                String s = e.getNewString();
    
                // Only merges single characters.
                if (s.length() > 1) {
                    return false;
                }
    
                TextEvent eLast = (TextEvent) last;
                int lastOffset = eLast.getOffset();
                String lastString = eLast.getNewString();
    
                if (lastOffset + lastString.length() == e.getOffset()) {
                    lastString = new StringBuffer()
                        .append(lastString)
                        .append(s)
                        .toString();
    
                    eLast.initialize(text, id, lastOffset,
                        null, lastString);
                    return true;
                }
    
                break;
            }
    
            case 2: //======================== DELETED
            {
                String s = e.getOldString();
                int sLength = s.length();
    
                // Only merges single characters.
                if (sLength > 1) {
                    return false;
                }
    
                TextEvent eLast = (TextEvent) last;
                int lastOffset = eLast.getOffset();
                String lastString = eLast.getOldString();
                int offset = e.getOffset();
    
                // Example: last deleted "b" at 6, now "a" deleted at 5: 5 + 1 == 6, giving "ab" at
                // 5.
                if (offset + sLength == lastOffset) { // backspace key
                    lastString = new StringBuffer()
                        .append(s)
                        .append(lastString)
                        .toString();
    
                    eLast.initialize(text, id, offset,
                        lastString, null);
                    return true;
                } else if (lastOffset == offset) { // delete key
                    lastString = new StringBuffer()
                        .append(lastString)
                        .append(s)
                        .toString();
    
                    eLast.initialize(text, id, lastOffset,
                        lastString, null);
                    return true;
                }
    
                break;
            }
    
            default:
                break;
            }
    
            return false;
        }
    
        // Undoes the events in reverse order and returns a subelement to
        // focus.
        public SubelementModel perform(DocumentModel doc)
        {
            SubelementModel modified; 
    
            doc.beginBatchEditing();
            boolean normalizeParent = false;
    
            // Inverses run newest first; each event's offsets and reference children are valid
            // only for the state right after it was recorded.
            for (int i = events.length-1; i >= 0; --i) {
                DocumentEvent e = events[i];
    
                switch (e.getId()) {
                case 0: // text inserted
                {
                    TextEvent eText = (TextEvent) e;
                    TextModel text = eText.getTextSource();
    
                    String s = eText.getNewString();
                    // Undoing an insertion deletes exactly the inserted length at the recorded
                    // offset.
                    text.deleteText(eText.getOffset(), s.length());
                    break;
                }
    
                case 1: // text replaced
                {
                    TextEvent eText = (TextEvent) e;
                    TextModel text = eText.getTextSource();
    
                    String s = eText.getNewString();
                    text.replaceText(eText.getOffset(), s.length(),
                                     eText.getOldString());
                    break;
                }
    
                case 2: // text deleted
                {
                    TextEvent eText = (TextEvent) e;
                    TextModel text = eText.getTextSource();
    
                    text.insertText(eText.getOffset(), eText.getOldString());
                    break;
                }
    
                case 10: // new child
                {
                    ElementStructureEvent eElement =
                        (ElementStructureEvent) e;
    
                    ElementModel element = eElement.getElementSource();
                    element.removeSubelement(eElement.getNewChild());
    
                    normalizeParent = true;
                    break;
                }
    
                case 11: // child replaced
                {
                    ElementStructureEvent eElement =
                        (ElementStructureEvent) e;
    
                    ElementModel element = eElement.getElementSource();
    
                    element.replaceSubelement(eElement.getNewChild(),
                                               eElement.getOldChild());
                    normalizeParent = true;
                    break;
                }
    
                case 12: // child removed
                {
                    ElementStructureEvent eElement =
                        (ElementStructureEvent) e;
    
                    ElementModel element = eElement.getElementSource();
    
                    // The removed child goes back before the recorded reference child.
                    element.insertSubelement(eElement.getReferenceChild(),
                                              eElement.getOldChild());
    
                    normalizeParent = true;
                    break;
                }
    
                case 20: // new attribute
                {
                    ElementAttributeEvent eAttr = (ElementAttributeEvent) e;
    
                    ElementModel element = eAttr.getElementSource();
                    String name = eAttr.getName();
                    element.removeElementAttribute(name);
                    break;
                }
    
                case 21:
                case 22:
                {
                    ElementAttributeEvent eAttr = (ElementAttributeEvent) e;
    
                    ElementModel element = eAttr.getElementSource();
                    String name = eAttr.getName();
                    String oldAttrValue = eAttr.getOldValue();
                    // Both ids are undone by putting the recorded old value back.
                    element.putElementAttribute(name, oldAttrValue);
                    break;
                }
    
                default:
                    break;
                }
            }
    
            // Runs only after every inverse has been applied, and only if some structure event was
            // undone. A parent named by several events is processed once per event.
            if (normalizeParent) {
                for (int i = events.length-1; i >= 0; --i) {
                    DocumentEvent e = events[i];
                    ElementModel parent;
    
                    switch (e.getId()) {
                    case 10:
                    {
                        ElementStructureEvent eElement =
                            (ElementStructureEvent) e;
    
                        parent = eElement.getElementSource();
                        ElementUtil.normalizeTextContainer(parent, doc);
                        break;
                    }
    
                    case 11:
                    case 12:
                    {
                        ElementStructureEvent eElement =
                            (ElementStructureEvent) e;
    
                        parent = eElement.getElementSource();
                        ElementUtil.mergeContiguousTexts(parent);
                        break;
                    }
    
                    default:
                        break;
                    }
                }
            }
    
            // Determine the last modified object still attached to the
            // document, to focus on that object.
            // This loop must come after the normalizing loop because
            // normalizing may detach models from the document.
            modified = null;
    
            // Focus goes to the newest recorded model still attached. Every exit must call
            // endBatchEditing, which is why each return does so.
            for (int i = events.length-1; i >= 0; --i) {
                DocumentEvent e = events[i];
    
                switch (e.getId()) {
                case 0:
                case 1:
                case 2:
                {
                    TextEvent eText = (TextEvent) e;
                    TextModel text = eText.getTextSource();
    
                    if (text.getDocument() != null) {
                        modified = text;
                        doc.endBatchEditing();
                        return modified;
                    }
    
                    break;
                }
    
                case 10:
                case 11:
                case 12:
                {
                    ElementStructureEvent eElement =
                        (ElementStructureEvent) e;
    
                    ElementModel element = eElement.getElementSource();
                    if (element.getDocument() != null) {
                        modified = element;
                        doc.endBatchEditing();
                        return modified;
                    }
    
                    break;
                }
    
                case 20:
                case 21:
                case 22:
                {
                    ElementAttributeEvent eAttr = (ElementAttributeEvent) e;
    
                    ElementModel element = eAttr.getElementSource();
    
                    if (element.getDocument() != null) {
                        modified = element;
                        doc.endBatchEditing();
                        return modified;
                    }
    
                    break;
                }
    
                default:
                    break;
                }
            }
    
            // null when nothing touched is still attached.
            doc.endBatchEditing();
            return modified;
        }

        public String toString()
        {
            StringBuffer buf = new StringBuffer();

            buf.append(getClass().getName());
            buf.append('[');
            if (description == null) {
                buf.append(description);
            } else {
                buf.append("description=\"");
                buf.append(description);
                buf.append('"');
            }

            for (int i = 0; i < events.length; ++i) {
                buf.append(",\nevents[");
                buf.append(i);
                buf.append("]=");
                buf.append(events[i]);
            }

            buf.append("\n]");

            return buf.toString();
        }

        private DocumentEvent[] events;
    }

    /**
     * Fixed capacity set by limit.
     */
    private final static class UndoActionStack
    {
        public UndoActionStack(int limit)
        {
            actions = new UndoAction[limit];
            count = 0;
        }

        public UndoAction top()
        {
            return (count > 0) ? actions[count-1] : null;
        }

        public UndoAction pop()
        {
            if (count > 0) {
                UndoAction last = actions[count-1];
                actions[--count] = null;
                return last;
            } else {
                return null;
            }
        }
    
        public void popAll()
        {
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    actions[i] = null;
                }
    
                count = 0;
            }
        }

        // When full, the oldest action is dropped.
        public void push(UndoAction action)
        {
            // Full stack: entries 1..n-1 shift down, dropping index 0. Example with limit 10:
            // entries 1..9 move to 0..8 and the new action lands at 9.
            if (count == actions.length) {
                System.arraycopy(actions, 1, actions, 0, --count);
            }
    
            actions[count++] = action;
        }

        // Returns true if a whole new UndoAction was added.
        public boolean pushTextEvent(TextEvent e)
        {
            // A new action is pushed when the stack is empty or the top action refuses the merge.
            if (count == 0 || !actions[count-1].mergeTextEvent(e)) {
                push(new UndoAction(e));
                return true;
            }

            return false;
        }

        private UndoAction[] actions;
        private int count;
    }

    // Records a structure or attribute event.
    private void pushEvent(DocumentEvent e)
    {
        // Same routing as textChanged, but structure and attribute events are never merged.
        if (targetAction == null) {
            if (targetStack == null) {
                undoStack.push(new UndoAction(e));
                redoStack.popAll();
                notifyUndoManagerListeners();
            } else {
                targetStack.push(new UndoAction(e));
                targetStack = null;
            }
        } else {
            targetAction.add(e);
        }
    }

    private int indexOfUndoManagerListener(UndoManagerListener l)
    {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == l) {
                return i;
            }
        }

        return -1;
    }

    private void notifyUndoManagerListeners()
    {
        for (int i = 0; i < listeners.length; ++i) {
            // Every notification passes the same event object.
            listeners[i].undoManagerChange(undoManagerEvent);
        }
    }

    private DocumentModel doc = null;
    private int limit = DEFAULT_UNDO_MAX_COUNT;
    /**
     * Field initializers run in order, so limit is set before the stacks are sized.
     */
    private UndoActionStack undoStack = new UndoActionStack(limit);
    private UndoActionStack redoStack = new UndoActionStack(limit);
    private UndoManagerListener[] listeners = new UndoManagerListener[0];
    private UndoManagerEvent undoManagerEvent;

    // Events reported during a batch edit are collected into targetAction
    // and, when the batch edit is complete, this action is added to:
    //   - the undoStack if targetStack == null
    //   - targetStack otherwise.
    // targetStack is non-null only during undo/redo.

    private UndoAction targetAction;
    private UndoActionStack targetStack;

    {
        // Runs before any constructor body, so the event exists before setDocument can lead to
        // reset and notifyUndoManagerListeners.
        undoManagerEvent = new UndoManagerEvent(this);
        targetAction = null;
        targetStack = null;
    }
}
