/*
 * Records the edits a Document reports to its listener into bounded undo and redo stacks of
 * actions, and replays their inverses on request. Each change event, or all events of one batch
 * edit, becomes an action on the undo stack. undo() pops one, makes the redo stack the recording
 * target and performs the inverse operations inside a batch, so the events those operations fire
 * are recorded as a new action on the redo stack; redo() works the same way in the other
 * direction. Integer document states tag each version, so callers can tell when an undo or redo
 * returns to an earlier one. Consecutive one-character text edits are coalesced,
 * beginMerge/endMerge collapse a run of actions into one, and a batch tagged BYPASS is not
 * recorded but resets both stacks when it touched a node they refer to.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.util.PropertySet;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Listens to one Document at a time. The stacks, the state counters and the recording target are
 * shared by all methods, and the listener callbacks rely on undo() and redo() setting targetStack
 * before they perform.
 */
public class UndoManager
    implements DocumentListener
{
    // ------------------------------------------------------------------
    // Public

    /**
     ** Argument of a {@link BatchEditingEvent} which tells an UndoManager
     ** not to record the changes made during the batch as an undoable
     ** action.
     **/
    public static final String BYPASS = "BYPASS";

    /**
     ** @see #getUndoMaxCount
     **/
    public static final int DEFAULT_UNDO_MAX_COUNT = 10;

    // ------------------------------------------------------------------

    // Capacity of both undo and redo stack.
    private int capacity;

    /**
     * Actions that undo() can perform, newest on top; reset() replaces it with an empty stack.
     */
    private UndoActionStack undoStack;

    /**
     * Actions recorded while undo() performs; it is emptied whenever a new top-level edit is
     * recorded, so redo is only possible right after undos.
     */
    private UndoActionStack redoStack;

    // ------------------------------------------------------------------

    private Document doc;

    /**
     * Number tagging the current version of the document, or -1 while no document is attached.
     * Each recorded edit moves it to a fresh value from nextDocState(), and undo/redo set it back
     * to the value stored in the action they performed.
     */
    private int currentDocState;

    /**
     * Next unused state number handed out by nextDocState().
     */
    private int nextDocState;

    // Multiple-level merge mechanism: remember document state
    // before first merge and the number of merge levels pushed.
    private int mergeNesting;
    /**
     * Value of currentDocState at the outermost beginMerge(), or -1 when no merge is open;
     * endMerge() looks for the action whose restoredDocState equals it.
     */
    private int firstMerged;

    // ------------------------------------------------------------------

    public abstract class Action
        extends PropertySet
    {
        /**
         * Null until set by a caller or by endMerge(), or until it is copied from the performed
         * action after an undo or redo.
         */
        protected String description;

        public void setDescription(String description)
        {
            this.description = description;
        }

        public String getDescription()
        {
            return description;
        }

        /**
         * Picks a message from the kinds of events in the action. It starts by assuming every
         * kind, and each event clears the kinds it rules out, so only an all-text, all-attribute
         * or all-processing-instruction action gets a message. For example, one text event plus
         * one attribute event clears all three flags and yields null, and any structure event does
         * the same.
         */
        public String getDefaultDescription()
        {
            DocumentEvent[] events = getDocumentEvents();

            boolean textChanges = true;
            boolean attributeChanges = true;
            boolean piTargetChanges = true;

            for (int i = events.length - 1; i >= 0; --i) {
                switch (events[i].getId()) {
                case 0:
                case 1:
                case 2:
                    // Text events.
                    attributeChanges = false;
                    piTargetChanges = false;
                    break;

                case 10:
                case 11:
                case 12:
                    // Structure events.
                    textChanges = false;
                    attributeChanges = false;
                    piTargetChanges = false;
                    break;

                case 20:
                case 21:
                case 22:
                    // Attribute events.
                    textChanges = false;
                    piTargetChanges = false;
                    break;

                case 30:
                    // Processing instruction events.
                    textChanges = false;
                    attributeChanges = false;
                    break;
                }
            }

            // Checked in this order, so an action with no events keeps every flag and gets the
            // text message.
            if (textChanges) {
                return Msg.msg("UM.textChanges");
            }
            if (attributeChanges) {
                return Msg.msg("UM.attributeChanges");
            }
            if (piTargetChanges) {
                return Msg.msg("UM.piTargetChanges");
            }
            return null;
        }

        /**
         * Recorded events in the order they happened.
         */
        public abstract DocumentEvent[] getDocumentEvents();
    }

    // ------------------------------------------------------------------

    public UndoManager()
    {
        // Same count as DEFAULT_UNDO_MAX_COUNT; with no document, nothing is recorded until
        // setDocument() is called.
        this(null, 10);
    }

    public UndoManager(Document doc)
    {
        this(doc, DEFAULT_UNDO_MAX_COUNT);
    }

    public UndoManager(Document doc, int capacity)
    {
        // Capacity must come first because setUndoMaxCount() calls reset(), which builds both
        // stacks with it.
        setUndoMaxCount(capacity);
        setDocument(doc);
    }

    // ------------------------------------------------------------------

    public void setDocument(Document doc)
    {
        // Detaching discards both stacks, since their actions refer to the old document's nodes.
        if (this.doc != null) {
            reset();

            this.doc.removeDocumentListener(this);

            this.doc = null;
            // -1 marks the absence of a document; attaching again restarts numbering at 0, so
            // state numbers from different documents can coincide.
            currentDocState = nextDocState = -1;
        }

        if (doc != null) {
            this.doc = doc;
            currentDocState = 0;
            nextDocState = 1;

            // From here on, every change the document reports arrives at the DocumentListener
            // methods below.
            doc.addDocumentListener(this, false);
        }
    }

    public Document getDocument()
    {
        return doc;
    }

    // ------------------------------------------------------------------

    public int getDocumentState()
    {
        // Lets a caller remember a version and compare later. An edit at state 0 records an action
        // with restoredDocState 0 and moves to a new state, say 1. Undoing it returns to 0, and
        // redoing moves back to 1.
        return currentDocState;
    }

    // ------------------------------------------------------------------

    public void setUndoMaxCount(int count)
    {
        // Zero or negative counts are raised to 1, so each stack holds at least one action.
        if (count < 1) {
            count = 1;
        }

        this.capacity = count;
        // Changing the capacity drops every recorded action, as reset() replaces both stacks.
        reset();
    }

    public int getUndoMaxCount()
    {
        return capacity;
    }

    /**
     * Also ends any open merge by setting nesting back to 0, so a later endMerge() without a new
     * beginMerge() throws. Listeners receive id 4.
     */
    public void reset()
    {
        undoStack = new UndoActionStack(capacity);
        redoStack = new UndoActionStack(capacity);

        mergeNesting = 0;
        firstMerged = -1;

        // Notify listeners.
        notifyUndoManagerListeners(4);
    }

    // ------------------------------------------------------------------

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
        // Only the top action is checked, through canPerform(), which rejects it while a node it
        // would change is non-editable and still in the document.
        UndoAction action = undoStack.top();
        return (action != null && action.canPerform());
    }

    public boolean canRedo()
    {
        UndoAction action = redoStack.top();
        return (action != null && action.canPerform());
    }

    // ------------------------------------------------------------------

    public boolean undo()
    {
        // The action leaves the undo stack before it is performed; only its inverse, recorded
        // during perform(), appears on the redo stack.
        UndoAction action = undoStack.pop();
        if (action == null) {
            return false;
        }

        notifyUndoListeners(true, action, false);

        // Routes the events that perform() makes the document fire: batchEditingCompleted() pushes
        // the batch onto this stack and then clears targetStack.
        targetStack = redoStack;

        // The action recorded by perform() lands at this index, which is how it is found again
        // below; the state before undoing is saved so that redo can return to it.
        int redoSize = targetStack.size();
        int documentState = currentDocState;

        action.perform(doc);

        notifyUndoListeners(false, action, false);

        // Null when nothing was pushed at that index. Otherwise the new redo action inherits the
        // description and client properties, and keeps the pre-undo state as its own restore
        // point.
        UndoAction raction = redoStack.get(redoSize);
        if (raction != null) {
            raction.restoredDocState = documentState;
            raction.description = action.description;
            raction.setClientProperties(action.getClientProperties());
        }

        // Back to the version this action was recorded from.
        currentDocState = action.restoredDocState;

        // Notify listeners.
        notifyUndoManagerListeners(2);

        return true;
    }

    /**
     * Mirror of undo(). The redo action's events are the inverses fired while undoing, so
     * performing it fires the original changes again, and these are recorded as a new undo action.
     * Because they go to targetStack rather than the top-level path, the rest of the redo stack is
     * kept. Listeners receive id 3.
     */
    public boolean redo()
    {
        UndoAction action = redoStack.pop();
        if (action == null) {
            return false;
        }

        notifyUndoListeners(true, action, true);

        targetStack = undoStack;

        int undoSize = targetStack.size();
        int documentState = currentDocState;

        action.perform(doc);

        notifyUndoListeners(false, action, true);

        UndoAction uaction = undoStack.get(undoSize);
        if (uaction != null) {
            uaction.restoredDocState = documentState;
            uaction.description = action.description;
            uaction.setClientProperties(action.getClientProperties());
        }

        currentDocState = action.restoredDocState;

        // Notify listeners.
        notifyUndoManagerListeners(3);

        return true;
    }

    // ------------------------------------------------------------------

    public void beginMerge()
    {
        // Only the outermost call records the starting state; nested calls just count, and only
        // the matching outermost endMerge() merges.
        if (mergeNesting == 0) {
            // Outermost level.
            firstMerged = currentDocState;
        }

        ++mergeNesting;
    }

    /**
     * Example: beginMerge() at state 5, then three separate edits push actions whose
     * restoredDocState values are 5 and two later states. endMerge() finds the action tagged 5 and
     * collapses all three into one action tagged 5, so a single undo returns to state 5.
     */
    public void endMerge(String description)
    {
        if (mergeNesting <= 0) {
            // Thrown for an endMerge() without a matching beginMerge(), including after reset()
            // cleared the nesting.
            throw new IllegalStateException();
        }

        --mergeNesting;

        if (mergeNesting == 0) {
            // Outermost nesting level.
            int start = undoStack.findFirstMerged(firstMerged);
            firstMerged = -1;

            if (start < 0) {
                // No recorded change to document model in-between
                // beginMerge() and endMerge().
                return;
            }

            // When start is the top action, only its description is set. Otherwise nothing is
            // merged if any action carries client properties, and that false result is ignored
            // here.
            undoStack.mergeFrom(start, description);
        }
    }

    // ------------------------------------------------------------------
    // UndoManagerEvent

    /**
     ** Specifies a listener to be notified of any change to the undo-stack
     ** and redo-stack managed by an UndoManager.
     **/
    public void addUndoManagerListener(UndoManagerListener listener)
    {
        // Comparison is by reference; adding the same listener twice keeps one entry.
        if (indexOfUndoManagerListener(listener) >= 0) {
            // Listener already added.
            return;
        }

        // Each change builds a new array instead of editing in place, so a notification loop over
        // the old array is unaffected by listeners added or removed inside a callback.
        UndoManagerListener[] tmp = new UndoManagerListener[listeners.length +
                                                            1];
        if (listeners.length > 0) {
            System.arraycopy(listeners, 0, tmp, 0, listeners.length);
        }
        tmp[listeners.length] = listener;

        listeners = tmp;
    }

    /**
     ** Removes specified listener for UndoManagerEvent events.
     **/
    public void removeUndoManagerListener(UndoManagerListener listener)
    {
        int index = indexOfUndoManagerListener(listener);
        if (index < 0) {
            // Listener not found.
            return;
        }

        UndoManagerListener[] tmp = new UndoManagerListener[listeners.length -
                                                            1];
        if (index > 0) {
            System.arraycopy(listeners, 0, tmp, 0, index);
        }
        // Number of entries after the removed one; they shift down by one place.
        int rightLength = listeners.length - (index + 1);
        if (rightLength > 0) {
            System.arraycopy(listeners, index + 1, tmp, index, rightLength);
        }
        listeners = tmp;
    }

    // Never null; initially of length 0.
    private UndoManagerListener[] listeners = new UndoManagerListener[0];

    private int indexOfUndoManagerListener(UndoManagerListener listener)
    {
        // Reads the field once, so the loop works on the array as it was when the search started.
        UndoManagerListener[] tmp = listeners;
        for (int i = 0; i < tmp.length; ++i) {
            if (tmp[i] == listener) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One event object is reused and re-initialized for every notification, so its contents change
     * with the next notification.
     */
    private UndoManagerEvent undoManagerEvent =
        new UndoManagerEvent(this, 1);

    /**
     * Ids used in this class: 1 after a new action is recorded, 2 after undo, 3 after redo, 4
     * after reset.
     */
    private void notifyUndoManagerListeners(int id)
    {
        undoManagerEvent.initialize(this, id);

        UndoManagerListener[] tmp = listeners;
        for (int i = 0; i < tmp.length; ++i) {
            tmp[i].undoManagerChange(undoManagerEvent);
        }
    }

    // ------------------------------------------------------------------
    // UndoEvent

    /**
     ** Specifies a listener to be notified BEFORE and AFTER any change
     ** to the document model resulting from an undo or a redo action.
     **/
    public void addUndoListener(UndoListener listener)
    {
        if (indexOfUndoListener(listener) >= 0) {
            // Listener already added.
            return;
        }

        UndoListener[] tmp = new UndoListener[actionListeners.length + 1];
        if (actionListeners.length > 0) {
            System.arraycopy(actionListeners, 0, tmp, 0, actionListeners.length);
        }
        tmp[actionListeners.length] = listener;

        actionListeners = tmp;
    }

    /**
     ** Removes specified listener for UndoEvent events.
     **/
    public void removeUndoListener(UndoListener listener)
    {
        int index = indexOfUndoListener(listener);
        if (index < 0) {
            // Listener not found.
            return;
        }

        UndoListener[] tmp = new UndoListener[actionListeners.length - 1];
        if (index > 0) {
            System.arraycopy(actionListeners, 0, tmp, 0, index);
        }
        int rightLength = actionListeners.length - (index + 1);
        if (rightLength > 0) {
            System.arraycopy(actionListeners, index + 1, tmp, index, rightLength);
        }
        actionListeners = tmp;
    }

    // Never null; initially of length 0.
    private UndoListener[] actionListeners = new UndoListener[0];

    private int indexOfUndoListener(UndoListener listener)
    {
        UndoListener[] tmp = actionListeners;
        for (int i = 0; i < tmp.length; ++i) {
            if (tmp[i] == listener) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reused for every undo notification, re-initialized each time like undoManagerEvent.
     */
    private UndoEvent undoEvent = new UndoEvent(this, null, false);

    /**
     * performing true fires performingUndoAction before the document changes; false fires
     * undoActionPerformed afterwards. redo tells listeners which stack the action came from.
     */
    private void notifyUndoListeners(boolean performing,
                                     UndoAction action, boolean redo)
    {
        UndoListener[] tmp = actionListeners;

        undoEvent.initialize(this, action, redo);

        if (performing) {
            for (int i = 0; i < tmp.length; ++i) {
                tmp[i].performingUndoAction(undoEvent);
            }
        } else {
            for (int i = 0; i < tmp.length; ++i) {
                tmp[i].undoActionPerformed(undoEvent);
            }
        }
    }

    // ------------------------------------------------------------------
    // DocumentListener: an UndoManager records the events fired by
    // its Document.

    private UndoAction targetAction;

    /**
     * Scratch buffer shared by every action's canPerform(); it grows as needed and is left all
     * null between calls.
     */
    private Node[] notEditable = new Node[10];

    /**
     * Holds copies of the events of one recorded change, and undoes them by applying each event's
     * inverse, latest event first.
     */
    private class UndoAction
        extends Action
    {
        // When undoing, events are processed from the last one to the
        // first one.
        public DocumentEvent[] events;

        /**
         * State the document returns to when this action is performed; -1 until the manager sets
         * it.
         */
        public int restoredDocState;

        private LinearHashtable properties;

        public UndoAction()
        {
            this(new DocumentEvent[0]);
        }

        public UndoAction(DocumentEvent ev)
        {
            // Stores ev.copy(); mergeTextEvent() later rewrites this stored event in place.
            this(new DocumentEvent[] { ev.copy() });
        }

        public UndoAction(DocumentEvent[] events)
        {
            this.events = events;

            restoredDocState = -1;
        }

        public void setClientProperties(LinearHashtable properties)
        {
            this.properties = properties;
        }

        public LinearHashtable getClientProperties()
        {
            return properties;
        }

        /**
         * True for a batch that reported no events; batchEditingCompleted() does not push such
         * actions outside undo/redo.
         */
        public boolean isEmpty()
        {
            return (events.length == 0);
        }

        public DocumentEvent[] getDocumentEvents()
        {
            return events;
        }

        /**
         * Grows the array by one per event, keeping recording order.
         */
        public void add(DocumentEvent ev)
        {
            int count = this.events.length;
            DocumentEvent[] tmp = new DocumentEvent[count + 1];
            System.arraycopy(this.events, 0, tmp, 0, count);
            this.events = tmp;
            this.events[count] = ev.copy();
        }

        // Returns true if specified event has been merged with the last
        // event of this action.
        public boolean mergeTextEvent(TextEvent ev)
        {
            // Merges only into the last event, and only when it has the same id and the same text
            // node. The stored event is rewritten in place, so one undo reverts the whole run.
            int id = ev.getId();
            TextNode textNode = ev.getTextSource();

            DocumentEvent last;

            if (events.length != 0 &&
                (last = events[events.length - 1]).getId() == id &&
                last.getSource() == textNode) {

                String insert;

                switch (id) {
                case 0:
                    if ((insert = ev.getNewString()).length() != 1) {
                        // Can only merge 1-char insert events.
                        return false;
                    }

                    TextEvent tev = (TextEvent) last;

                    // Insert: a one-character insert right after the stored text extends it. For
                    // example, stored "ab" at 4 plus "c" at 6 gives "abc" at 4, while "c" at 5
                    // starts a new action.
                    int offset0 = tev.getOffset();

                    String newStr = tev.getNewString();

                    // If possible, append insert to newStr.
                    if (offset0 + newStr.length() == ev.getOffset()) {
                        // Yes: merge.
                        tev.initialize(textNode, id, offset0, null, newStr + insert);
                        return true;
                    }
                    break;

                case 1:
                    String removed;
                    if ((removed = ev.getOldString()).length() != 1) {
                        // Can only merge 1-char replace events.
                        return false;
                    }

                    if ((insert = ev.getNewString()).length() != 1) {
                        // Can only merge 1-char replace events.
                        return false;
                    }

                    tev = (TextEvent) last;

                    // Replace, as in overtyping: the removed and inserted strings both grow when
                    // the new replace starts where the stored new text ends. For example, "x" over
                    // "a" at 3, then "y" over "b" at 4, becomes "xy" over "ab" at 3.
                    offset0 = tev.getOffset();

                    String oldStr = tev.getOldString();
                    newStr = tev.getNewString();

                    // If possible, append to oldStr and newStr.
                    if (offset0 + newStr.length() == ev.getOffset()) {
                        // Yes: merge.
                        tev.initialize(textNode, id, offset0,
                                       oldStr + removed, newStr + insert);
                        return true;
                    }
                    break;

                case 2:
                    if ((insert = ev.getOldString()).length() != 1) {
                        // Can only merge 1-char delete events.
                        return false;
                    }

                    // Delete, where insert holds the removed character. Backspace: stored "c"
                    // removed at 6, then "b" removed at 5, gives "bc" at 5. Forward delete: stored
                    // "c" at 6, then "d" at 6, gives "cd" at 6.
                    offset0 = ev.getOffset();

                    tev = (TextEvent) last;
                    int offset = tev.getOffset();
                    oldStr = tev.getOldString();
                    if (offset0 + 1 == offset) {
                        // Yes: merge.
                        tev.initialize(textNode, id, offset0, insert + oldStr, null);
                        return true;
                    } else if (offset == offset0) {
                        // Yes: merge.
                        tev.initialize(textNode, id, offset, oldStr + insert, null);
                        return true;
                    }
                    break;
                }
            }

            // Failed to merge.

            return false;
        }

        // Is the document in a proper state to safely perform this action?
        public boolean canPerform()
        {
            // Walks the events last to first, the order perform() uses, collecting each source
            // node that is non-editable and still attached; a node with no document does not
            // block.
            int count = 0;

            // Each event adds at most one entry, so events.length slots are enough.
            if (events.length > notEditable.length) {
                notEditable = new Node[Math.max(events.length, 2 * notEditable.length)];
            }

            // Collect non-editable source nodes which are still part of
            // the document.

            for (int index = events.length - 1; index >= 0; --index) {
                DocumentEvent ev = events[index];
                Node node;

                switch (ev.getId()) {
                case 0:
                    node = ((TextEvent) ev).getTextSource();
                    if (!node.isEditable() && node.getDocument() != null) {
                        notEditable[count++] = node;
                    }
                    break;

                case 1:
                    node = ((TextEvent) ev).getTextSource();
                    if (!node.isEditable() && node.getDocument() != null) {
                        notEditable[count++] = node;
                    }
                    break;

                case 2:
                    node = ((TextEvent) ev).getTextSource();
                    if (!node.isEditable() && node.getDocument() != null) {
                        notEditable[count++] = node;
                    }
                    break;

                case 10:
                    ElementStructureEvent seev = (ElementStructureEvent) ev;
                    // Child insert, which undo reverses by removing the new child. Entries already
                    // collected that are the new child or lie inside it are cleared, since they
                    // leave the document with it; this happens only when the parent itself does
                    // not block.
                    node = seev.getElementSource();

                    if (!node.isEditable() && node.getDocument() != null) {
                        notEditable[count++] = node;
                    } else {
                        // Non-editable nodes found in the new child do not
                        // prevent removing it.
                        sweepNotEditable(notEditable, count, seev.getNewChild());
                    }
                    break;

                case 11:
                    // Child replace: same handling, because undo swaps the new child out.
                    seev = (ElementStructureEvent) ev;
                    node = seev.getElementSource();

                    if (!node.isEditable() && node.getDocument() != null) {
                        notEditable[count++] = node;
                    } else {
                        // Non-editable nodes found in the new child do not
                        // prevent removing it.
                        sweepNotEditable(notEditable, count, seev.getNewChild());
                    }
                    break;

                case 12:
                    // Child removal: undo reinserts the old child, so nothing is swept.
                    seev = (ElementStructureEvent) ev;
                    node = seev.getElementSource();

                    if (!node.isEditable() && node.getDocument() != null) {
                        notEditable[count++] = node;
                    }
                    break;

                case 20:
                    node = ((ElementAttributeEvent) ev).getElementSource();
                    if (!node.isEditable() && node.getDocument() != null) {
                        notEditable[count++] = node;
                    }
                    break;

                case 21:
                case 22:
                    node = ((ElementAttributeEvent) ev).getElementSource();
                    if (!node.isEditable() && node.getDocument() != null) {
                        notEditable[count++] = node;
                    }
                    break;

                case 30:
                    node = ((ProcessingInstructionEvent) ev).getProcessingInstructionSource();
                    if (!node.isEditable() && node.getDocument() != null) {
                        notEditable[count++] = node;
                    }
                    break;
                }
            }

            // Entries cleared by sweepNotEditable() are null and do not block.
            boolean perform = true;

            // Any remaining non-editable node prevents performing this
            // action.
            for (int index = 0; index < count; ++index) {
                if (notEditable[index] != null) {
                    perform = false;

                    // Clear notEditable[index].
                    notEditable[index] = null;
                }
            }

            // IMPORTANT: All elements of notEditable[] are now null.

            return perform;
        }

        /**
         * Clears the entries among the first count that are node itself or, when node is an
         * Element, one of its descendants according to isAncestorOf().
         */
        private void sweepNotEditable(Node[] notEditable, int count, Node node)
        {
            Element root = null;
            if (node instanceof Element) {
                root = (Element) node;
            }

            for (int i = 0; i < count; ++i) {
                Node notEdit = notEditable[i];

                if (notEdit != null &&
                    (notEdit == node ||
                     (root != null && root.isAncestorOf(notEdit)))) {

                    notEditable[i] = null;
                }
            }
        }

        /**
         * Runs inside one batch so the manager records all inverse changes as a single action.
         * Events are reverted last first: id 0 deletes the inserted text, 2 reinserts removed
         * text, 10 removes the added child, 12 reinserts the old child before its recorded
         * neighbor, 20 removes the added attribute, and 21 and 22 restore the old value.
         */
        public void perform(Document doc)
        {
            doc.beginBatchEditing();

            for (int index = events.length - 1; index >= 0; --index) {
                DocumentEvent ev = events[index];

                switch (ev.getId()) {
                case 10:
                    ElementStructureEvent seev = (ElementStructureEvent) ev;
                    seev.getElementSource().removeChild( seev.getNewChild() );
                    break;

                case 20:
                    ElementAttributeEvent aev = (ElementAttributeEvent) ev;
                    aev.getElementSource().removeAttribute( aev.getName() );
                    break;

                case 30:
                    ProcessingInstructionEvent pev = (ProcessingInstructionEvent) ev;
                    pev.getProcessingInstructionSource().setTarget( pev.getOldTarget() );
                    break;

                case 21:
                case 22:
                    aev = (ElementAttributeEvent) ev;
                    aev.getElementSource().putAttribute( aev.getName(), aev.getOldValue() );
                    break;

                case 11:
                    seev = (ElementStructureEvent) ev;
                    seev.getElementSource().replaceChild( seev.getNewChild(), seev.getOldChild() );
                    break;

                case 12:
                    seev = (ElementStructureEvent) ev;
                    seev.getElementSource().insertChild( seev.getBeforeChild(),
                                                         seev.getOldChild() );
                    break;

                case 2:
                    TextEvent tev = (TextEvent) ev;
                    tev.getTextSource().insertText( tev.getOffset(),
                                                    tev.getOldString() );
                    break;

                case 0:
                    tev = (TextEvent) ev;
                    // The inserted text's length is the amount deleted at the same offset.
                    tev.getTextSource().deleteText( tev.getOffset(),
                                                    tev.getNewString().length() );
                    break;

                case 1:
                    tev = (TextEvent) ev;
                    // Replaces exactly the inserted span with the old string.
                    tev.getTextSource().replaceText( tev.getOffset(),
                                                     tev.getNewString().length(),
                                                     tev.getOldString() );
                    break;
                }
            }

            // Update markers.
            MarkManager markManager = (MarkManager)
                doc.getProperty("MARK_MANAGER");
            // Marks change only when the document has a MarkManager under this property. The loop
            // runs last to first and later assignments win, so the earliest event that yields a
            // node or text position decides it.
            if (markManager != null) {
                Node selected = null;
                TextNode textNode = null;
                int offset = -1;

                for (int index = events.length - 1; index >= 0; --index) {
                    DocumentEvent ev = events[index];

                    switch (ev.getId()) {
                    case 10:
                        // Select the node found at the position of the
                        // removed child.
                        ElementStructureEvent sev = (ElementStructureEvent) ev;
                        Element parent = sev.getElementSource();
                        // Picks the node at the removed child's position: the sibling before
                        // beforeChild, beforeChild itself when it was first, or the last child
                        // when the child had been appended. The parent is used if that node is
                        // detached.
                        Node child = sev.getBeforeChild();
                        if (child == null) {
                            child = parent.getLastChild();
                        } else {
                            Node prev = child.getPreviousSibling();
                            if (prev != null) {
                                child = prev;
                            }
                        }

                        if (child != null && child.getDocument() != null) {
                            selected = child;
                        } else {
                            if (parent.getDocument() != null) {
                                selected = parent;
                            }
                        }
                        break;

                    case 20:
                    case 21:
                    case 22:
                        Element elem = ((ElementAttributeEvent) ev).getElementSource();
                        if (elem.getDocument() != null) {
                            selected = elem;
                        }
                        break;

                    case 30:
                        ProcessingInstruction pi = ((ProcessingInstructionEvent) ev).getProcessingInstructionSource();
                        if (pi.getDocument() != null) {
                            selected = pi;
                        }
                        break;

                    case 11:
                    case 12:
                        // Select the restored child.
                        sev = (ElementStructureEvent) ev;
                        parent = sev.getElementSource();
                        child = sev.getOldChild();
                        if (child.getDocument() != null) {
                            selected = child;
                        } else {
                            if (parent.getDocument() != null) {
                                selected = parent;
                            }
                        }
                        break;

                    case 0:
                        TextEvent tev = (TextEvent) ev;
                        TextNode source = tev.getTextSource();
                        if (source.getDocument() != null) {
                            textNode = source;
                            // Undone insert: the text is gone, so the position is where it
                            // started.
                            offset = tev.getOffset();
                        }
                        break;

                    case 1:
                    case 2:
                        tev = (TextEvent) ev;
                        source = tev.getTextSource();
                        if (source.getDocument() != null) {
                            textNode = source;
                            // Undone replace or delete: the position is after the restored old
                            // text, so "bc" restored at 5 puts DOT at 7.
                            offset = tev.getOffset() + tev.getOldString().length();
                        }
                        break;
                    }
                }

                markManager.beginBatchMarking();

                // MARK and SELECTED2 are always dropped; SELECTED and DOT change only in the
                // branches below, and neither changes when no node or text qualified.
                markManager.remove("MARK");
                markManager.remove("SELECTED2");

                // A node selection takes priority over a text position. DOT moves to offset 0 of
                // the text node Traversal returns from it, and stays where it was if none is
                // returned.
                if (selected != null && selected.getDocument() != null) {
                    // New selection. Reinitialize DOT.
                    markManager.set("SELECTED", selected);

                    TextNode newDot = (TextNode)
                        Traversal.traverse(selected, Traversal.textNodeFinder);
                    if (newDot != null) {
                        markManager.set("DOT", newDot, 0, true);
                    }
                } else if (textNode != null && textNode.getDocument() != null) {
                    // No new selection. Move DOT to the restored text.
                    markManager.set("DOT", textNode, offset, true);

                    // A text-only undo clears the previous node selection.
                    markManager.remove("SELECTED");
                }

                markManager.endBatchMarking();
            }

            // Ending the batch is what makes batchEditingCompleted() push the recorded inverse
            // action.
            doc.endBatchEditing();
        }

        // ------------------------------------------------------------------

        public String toString()
        {
            StringBuffer buf = new StringBuffer();
            buf.append(getClass().getName());
            buf.append('[');

            // A null description is printed as null, without quotes.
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
    }

    // ------------------------------------------------------------------

    private final class BypassingUndoAction
        extends UndoAction
    {
        // Nodes modified by the bypassed changes. On
        // batchEditingCompleted(), if any of the events stored in
        // undoStack or in redoStack refers to one of these nodes, both
        // stacks are reset. Otherwise, undoStack and redoStack remain
        // valid.
        private IdentityHashMap modifiedNodes = new IdentityHashMap(107);

        public BypassingUndoAction()
        {
            super();
        }

        /**
         * Records only the source node of each event, never the event itself, so this action stays
         * empty; the map compares keys by identity.
         */
        public void add(DocumentEvent ev)
        {
            switch (ev.getId()) {
            case 10:
            case 11:
            case 12:
                Element elem = ((ElementStructureEvent) ev).getElementSource();
                modifiedNodes.put(elem, elem);
                break;

            case 20:
            case 21:
            case 22:
                elem = ((ElementAttributeEvent) ev).getElementSource();
                modifiedNodes.put(elem, elem);
                break;

            case 30:
                ProcessingInstruction pi = ((ProcessingInstructionEvent) ev).getProcessingInstructionSource();
                modifiedNodes.put(pi, pi);
                break;

            case 0:
            case 1:
            case 2:
                TextNode textNode = ((TextEvent) ev).getTextSource();
                modifiedNodes.put(textNode, textNode);
                break;
            }
        }

        /**
         * Reports every text event as merged and adds nothing.
         */
        public boolean mergeTextEvent(TextEvent ev)
        {
            return true;
        }

        /**
         * Never performable, so canUndo() and canRedo() return false whenever such an action is on
         * top.
         */
        public boolean canPerform()
        {
            return false;
        }

        public void perform(Document doc)
        {
            // NO-OP
        }

        /**
         * False when any action on either stack has an event whose source node was modified in the
         * bypassed batch. Only source nodes are compared, not the children named in structure
         * events.
         */
        public boolean checkStacks()
        {
            return (checkStack(undoStack) && checkStack(redoStack));
        }

        private boolean checkStack(UndoActionStack stack)
        {
            if (stack.size() > 0) {
                UndoAction[] actions = stack.getAll();
                for (int i = 0; i < actions.length; ++i) {
                    if (!checkAction(actions[i])) {
                        return false;
                    }
                }
                return true;
            } else {
                return true;
            }
        }

        private boolean checkAction(UndoAction action)
        {
            DocumentEvent[] events = action.events;

            for (int i = 0; i < events.length; ++i) {
                DocumentEvent ev = events[i];

                switch (ev.getId()) {
                case 10:
                case 11:
                case 12:
                    Element elem = ((ElementStructureEvent) ev).getElementSource();
                    if (modifiedNodes.containsKey(elem)) {
                        // Invalid stack.
                        return false;
                    }
                    break;

                case 20:
                case 21:
                case 22:
                    elem = ((ElementAttributeEvent) ev).getElementSource();
                    if (modifiedNodes.containsKey(elem)) {
                        // Invalid stack.
                        return false;
                    }
                    break;

                case 30:
                    ProcessingInstruction pi = ((ProcessingInstructionEvent) ev).getProcessingInstructionSource();
                    if (modifiedNodes.containsKey(pi)) {
                        // Invalid stack.
                        return false;
                    }
                    break;

                case 0:
                case 1:
                case 2:
                    TextNode textNode = ((TextEvent) ev).getTextSource();
                    if (modifiedNodes.containsKey(textNode)) {
                        // Invalid stack.
                        return false;
                    }
                    break;
                }
            }

            // Valid stack.
            return true;
        }
    }

    // ------------------------------------------------------------------

    private final class UndoActionStack
    {
        /**
         * Fixed-size array; slots from count upward are null after pop, popAll or mergeFrom.
         */
        private UndoAction[] actions;

        private int count = 0;

        public UndoActionStack(int capacity)
        {
            actions = new UndoAction[capacity];
        }

        public UndoAction top()
        {
            return (count > 0)? actions[count - 1] : null;
        }

        public int size()
        {
            return count;
        }

        public UndoAction get(int index)
        {
            // Out-of-range indexes give null rather than throwing, and undo() and redo() rely on
            // this when nothing was pushed.
            return (index >= 0 && index < count)? actions[index] : null;
        }

        public UndoAction[] getAll()
        {
            // A copy sized to count, so callers iterate only the live actions.
            UndoAction[] tmp = new UndoAction[count];
            System.arraycopy(actions, 0, tmp, 0, count);
            return tmp;
        }

        public UndoAction pop()
        {
            if (count > 0) {
                UndoAction action = actions[count - 1];
                actions[--count] = null;
                return action;
            }
            return null;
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

        public void push(UndoAction action)
        {
            // When full, the oldest action is dropped by shifting left: capacity 3 holding A B C,
            // then pushing D, gives B C D.
            if (count == actions.length) {
                // Full: discard the oldest action.
                System.arraycopy(actions, 1, actions, 0, --count);
            }
            actions[count++] = action;
        }

        /**
         * Searches from the top, so the most recent action tagged docState is found.
         */
        public int findFirstMerged(int docState)
        {
            for (int i = count - 1; i >= 0; --i) {
                if (actions[i].restoredDocState == docState) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Returns false, changing nothing, when any action from start up has client properties.
         * Otherwise events are concatenated oldest first, so perform(), walking backwards, undoes
         * the latest change first; the merged action keeps the oldest restore state. With count 5
         * and start 2, actions 2 to 4 become one at index 2 and count becomes 3.
         */
        public boolean mergeFrom(int start, String description)
        {
            if (start == count - 1) {
                // Single action: just give it a description.
                actions[start].description = description;
                return true;
            }

            // Actions having client properties cannot be merged.
            for (int i = count - 1; i >= start; --i) {
                if (actions[i].getClientProperties() != null) {
                    return false;
                }
            }

            int restoredDocState = actions[start].restoredDocState;

            ArrayList list = new ArrayList();
            for (int i = start; i < count; ++i) {
                DocumentEvent[] events = actions[i].events;
                actions[i] = null;

                for (int j = 0; j < events.length; ++j) {
                    list.add(events[j]);
                }
            }

            DocumentEvent[] events = new DocumentEvent[list.size()];
            list.toArray(events);

            UndoAction merged = new UndoAction(events);
            merged.description = description;
            merged.restoredDocState = restoredDocState;

            actions[start] = merged;
            count = start + 1;
            return true;
        }
    }

    // ------------------------------------------------------------------

    // The current target.
    private UndoActionStack targetStack;

    public void batchEditingStarted(BatchEditingEvent ev, int count)
    {
        // Compared by reference, so only the BYPASS constant itself, not an equal string, selects
        // a bypassing action. Each start replaces any action being built.
        Object argument = ev.getArgument();
        if (argument == BYPASS) {
            targetAction = new BypassingUndoAction();
        } else {
            targetAction = new UndoAction();
        }
    }

    public void batchEditingCompleted(BatchEditingEvent ev, int count)
    {
        // Outside undo/redo, a normal batch becomes one undo action if it recorded something, and
        // a bypassed batch only checks whether the stacks still refer to untouched nodes.
        if (targetStack == null) {
            if (targetAction instanceof BypassingUndoAction) {
                if (!((BypassingUndoAction) targetAction).checkStacks()) {
                    // Invalid stacks.
                    reset();
                }
            } else {
                if (!targetAction.isEmpty()) {
                    // Set restoredDocState of the action we are about to
                    // push before "currentDocState=nextDocState()".
                    targetAction.restoredDocState = currentDocState;
                    // The pushed action keeps the old state as its restore point, and the document
                    // moves to a fresh one.
                    currentDocState = nextDocState();

                    undoStack.push(targetAction);
                    redoStack.popAll();

                    // Notify listeners.
                    notifyUndoManagerListeners(1);
                }
            }
        } else {
            // Undo or redo in progress.
            targetStack.push(targetAction);
            // Consumed by this one batch; later recording goes back to the undo stack.
            targetStack = null;
        }

        // Events arriving after this are recorded one per action by pushEvent() and textChanged().
        targetAction = null;
    }

    public void elementAttributeChanged(ElementAttributeEvent ev, int count)
    {
        pushEvent(ev);
    }

    /**
     * Three cases. Inside a batch, the event joins the batch's action. During undo/redo outside a
     * batch, it becomes one action on the target stack. Otherwise it becomes a new undo action,
     * gets a new state and clears the redo stack.
     */
    private void pushEvent(DocumentEvent ev)
    {
        if (targetAction == null) {
            if (targetStack == null) {
                // This is a top-level EDIT event.
                UndoAction action = new UndoAction(ev);

                // Set restoredDocState of the action we are about to
                // push before "currentDocState=nextDocState()".
                action.restoredDocState = currentDocState;
                currentDocState = nextDocState();

                undoStack.push(action);
                redoStack.popAll();

                // Notify listeners.
                notifyUndoManagerListeners(1);
            } else {
                // Undo or redo in progress.
                targetStack.push(new UndoAction(ev));
                targetStack = null;

                // No currentDocState/nextDocState change.
            }
        } else {
            targetAction.add(ev);
            // No currentDocState/nextDocState change.
        }
    }

    private int nextDocState()
    {
        // Wraps to 0 once MAX_VALUE is reached, so the increment never overflows and MAX_VALUE
        // itself is never returned. With nextDocState 7, the method returns 7 and leaves 8.
        if (nextDocState == Integer.MAX_VALUE) {
            nextDocState = 0;
        }
        return nextDocState++;
    }

    public void elementStructureChanged(ElementStructureEvent ev, int count)
    {
        pushEvent(ev);
    }

    public void processingInstructionChanged(ProcessingInstructionEvent ev,
                                             int count)
    {
        pushEvent(ev);
    }

    public void textChanged(TextEvent ev, int count)
    {
        // Same three cases as pushEvent(), except that top-level and undo/redo text events may
        // merge into the top action of their stack.
        if (targetAction == null) {
            if (targetStack == null) {
                // This is a top-level EDIT event.
                UndoAction action = pushTextEvent(undoStack, ev);

                // Cleared even when the event merged, since any new edit ends the chance to redo.
                redoStack.popAll();

                if (action != null) {
                    // Set restoredDocState of the action we are about to
                    // push before "currentDocState=nextDocState()".
                    action.restoredDocState = currentDocState;
                    currentDocState = nextDocState();

                    // Notify listeners.
                    notifyUndoManagerListeners(1);
                } else {
                    // Merged: the document still changed, so it gets a new state, while the top
                    // action keeps its original restore state; undoing it returns to the state
                    // before the whole run.
                    currentDocState = nextDocState();
                }
            } else {
                // Undo or redo in progress.
                pushTextEvent(targetStack, ev);
                targetStack = null;

                // No currentDocState/nextDocState change.
            }
        } else {
            targetAction.add(ev);
            // No currentDocState/nextDocState change.
        }
    }

    private UndoAction pushTextEvent(UndoActionStack stack, TextEvent ev)
    {
        // Only the top action is tried, so a merge can also extend the last event of an action
        // recorded from a batch.
        UndoAction action = stack.top();

        // Consecutive 1-char text changes made to the same text node are
        // merged into a single UndoAction.

        if (action != null && action.mergeTextEvent(ev)) {
            // Done.
            return null;
        } else {
            // Failed to merge.

            action = new UndoAction(ev);
            stack.push(action);

            // Returned so the caller can set its restore state; null means the event was merged.
            return action;
        }
    }

    /**
     * Custom events are not recorded and cannot be undone.
     */
    public void customEventHappened(DocumentEvent ev, int count)
    {
        // NO-OP.
    }
}
