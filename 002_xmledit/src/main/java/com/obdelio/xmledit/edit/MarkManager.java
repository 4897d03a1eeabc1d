package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doc.TextNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The named marks of a document (document property MARK_MANAGER): the dot ("DOT"), the other
 * end of the text selection ("MARK"), the selected node range ("SELECTED", "SELECTED2") and any
 * other mark, such as bookmarks.
 *
 * <p>Marks follow the changes of the document. The changes of the marks are sent to the
 * {@link MarkChangeListener}s at once, or at the end of a batch of marking. A batch of editing
 * of the document is also a batch of marking.
 */
public class MarkManager implements DocumentListener
{
    private Document document;
    private LinkedHashMap marks = new LinkedHashMap();
    private Mark[] all;

    private int batchNesting;
    private ArrayList changes = new ArrayList();
    private boolean contextChanged;

    private MarkChangeListener[] markListeners = new MarkChangeListener[0];
    private ContextChangeListener[] contextListeners = new ContextChangeListener[0];

    public MarkManager(Document document)
    {
        this.document = document;
        document.addDocumentListener(this, false);
    }

    public Document getDocument()
    {
        return document;
    }

    // ------------------------------------------------------------------------
    // Marks
    // ------------------------------------------------------------------------

    public Mark get(String id)
    {
        return (Mark) marks.get(id);
    }

    /**
     * Returns all the marks, in the order they were added. The array must not be modified.
     */
    public Mark[] getAll()
    {
        if (all == null)
            all = (Mark[]) marks.values().toArray(new Mark[marks.size()]);
        return all;
    }

    public TextLocation getDot()
    {
        Mark m = get("DOT");
        return (m instanceof TextLocation) ? (TextLocation) m : null;
    }

    public TextLocation getMark()
    {
        Mark m = get("MARK");
        return (m instanceof TextLocation) ? (TextLocation) m : null;
    }

    public NodeMark getSelected()
    {
        Mark m = get("SELECTED");
        return (m instanceof NodeMark) ? (NodeMark) m : null;
    }

    public NodeMark getSelected2()
    {
        Mark m = get("SELECTED2");
        return (m instanceof NodeMark) ? (NodeMark) m : null;
    }

    /**
     * Sets the node mark called <code>id</code>, creating it if needed.
     */
    public NodeMark set(String id, Node node)
    {
        id = id.intern();
        Mark m = get(id);
        if (m instanceof NodeMark) {
            NodeMark nm = (NodeMark) m;
            if (nm.node != node) {
                nm.node = node;
                changed(nm, 1, true);
            }
            return nm;
        }

        if (m != null)
            remove(id);
        return (NodeMark) add(new NodeMark(this, id, node));
    }

    /**
     * Moves the text location called <code>id</code>, or creates it (not a cursor).
     */
    public TextLocation set(String id, TextNode text, int offset)
    {
        Mark m = get(id);
        if (m instanceof TextLocation) {
            ((TextLocation) m).moveTo(text, offset);
            return (TextLocation) m;
        }
        return set(id, text, offset, false);
    }

    /**
     * Same as {@link #set(String, TextNode, int)}.
     */
    public TextLocation add(String id, TextNode text, int offset)
    {
        return set(id, text, offset);
    }

    /**
     * Sets the text location called <code>id</code>, creating it if needed.
     *
     * @param cursor a cursor is moved rather than removed when its text is deleted
     */
    public TextLocation set(String id, TextNode text, int offset, boolean cursor)
    {
        id = id.intern();
        Mark m = get(id);
        if (m instanceof TextLocation) {
            TextLocation tl = (TextLocation) m;
            tl.cursor = cursor;
            tl.moveTo(text, offset);
            return tl;
        }

        if (m != null)
            remove(id);
        offset = Math.max(0, Math.min(offset, text.getTextLength()));
        return (TextLocation) add(new TextLocation(this, id, text, offset, cursor));
    }

    private Mark add(Mark mark)
    {
        marks.put(mark.getId(), mark);
        all = null;
        changed(mark, 0, true);
        return mark;
    }

    /**
     * Removes the mark called <code>id</code>.
     *
     * @return false if there is no such mark
     */
    public boolean remove(String id)
    {
        Mark mark = (Mark) marks.remove(id);
        if (mark == null)
            return false;

        mark.manager = null;
        all = null;
        changed(mark, 2, true);
        return true;
    }

    // ------------------------------------------------------------------------
    // Notifications
    // ------------------------------------------------------------------------

    /**
     * Starts a batch of marking: listeners are notified of the changes when the outermost batch
     * ends. Calls must be balanced by {@link #endBatchMarking}.
     */
    public void beginBatchMarking()
    {
        ++batchNesting;
    }

    public void endBatchMarking()
    {
        if (batchNesting > 0 && --batchNesting == 0)
            flush();
    }

    /**
     * Records a change of a mark. A change following another change of the same mark in a
     * batch is merged with it.
     */
    void changed(Mark mark, int type, boolean context)
    {
        if (context)
            contextChanged = true;

        for (int i = changes.size()-1; i >= 0; --i) {
            MarkChangeEvent.Change change = (MarkChangeEvent.Change) changes.get(i);
            if (change.mark == mark) {
                if (type == 2) {
                    if (change.type == 0) {
                        changes.remove(i);
                    } else {
                        change.type = 2;
                    }
                }
                type = -1;
                break;
            }
        }
        if (type >= 0)
            changes.add(new MarkChangeEvent.Change(mark, type));

        if (batchNesting == 0)
            flush();
    }

    private void flush()
    {
        if (changes.size() > 0) {
            MarkChangeEvent event = new MarkChangeEvent((MarkChangeEvent.Change[])
                changes.toArray(new MarkChangeEvent.Change[changes.size()]));
            changes.clear();

            MarkChangeListener[] listeners = markListeners;
            for (int i = 0; i < listeners.length; ++i)
                listeners[i].markChanged(event);
        }

        if (contextChanged) {
            contextChanged = false;
            notifyContextChangeListeners();
        }
    }

    public void addMarkChangeListener(MarkChangeListener listener)
    {
        markListeners = (MarkChangeListener[])
            addListener(markListeners, listener, new MarkChangeListener[markListeners.length+1]);
    }

    public void removeMarkChangeListener(MarkChangeListener listener)
    {
        markListeners = (MarkChangeListener[])
            removeListener(markListeners, listener,
                           new MarkChangeListener[Math.max(0, markListeners.length-1)]);
    }

    public void addContextChangeListener(ContextChangeListener listener)
    {
        contextListeners = (ContextChangeListener[])
            addListener(contextListeners, listener,
                        new ContextChangeListener[contextListeners.length+1]);
    }

    public void removeContextChangeListener(ContextChangeListener listener)
    {
        contextListeners = (ContextChangeListener[])
            removeListener(contextListeners, listener,
                           new ContextChangeListener[Math.max(0, contextListeners.length-1)]);
    }

    /**
     * Tells the ContextChangeListeners that the editing context has changed.
     */
    public void notifyContextChangeListeners()
    {
        ContextChangeEvent event = new ContextChangeEvent(this);
        ContextChangeListener[] listeners = contextListeners;
        for (int i = 0; i < listeners.length; ++i)
            listeners[i].contextChanged(event);
    }

    private static Object[] addListener(Object[] list, Object listener, Object[] newList)
    {
        for (int i = 0; i < list.length; ++i) {
            if (list[i] == listener)
                return list;
        }
        System.arraycopy(list, 0, newList, 0, list.length);
        newList[list.length] = listener;
        return newList;
    }

    private static Object[] removeListener(Object[] list, Object listener, Object[] newList)
    {
        for (int i = 0; i < list.length; ++i) {
            if (list[i] == listener) {
                System.arraycopy(list, 0, newList, 0, i);
                System.arraycopy(list, i+1, newList, i, newList.length - i);
                return newList;
            }
        }
        return list;
    }

    // ------------------------------------------------------------------------
    // DocumentListener
    // ------------------------------------------------------------------------

    public void batchEditingStarted(BatchEditingEvent event, int index)
    {
        beginBatchMarking();
    }

    public void batchEditingCompleted(BatchEditingEvent event, int index)
    {
        endBatchMarking();
    }

    /**
     * Locations following the change are shifted. A location inside deleted or replaced text is
     * removed, unless it is a cursor, which moves after the inserted text.
     */
    public void textChanged(TextEvent event, int index)
    {
        TextNode source = event.getTextSource();
        int eventOffset = event.getOffset();
        Mark[] list = getAll();

        for (int i = 0; i < list.length; ++i) {
            if (!(list[i] instanceof TextLocation))
                continue;
            TextLocation location = (TextLocation) list[i];
            int offset = location.getOffset();
            if (location.getTextNode() != source || offset < eventOffset)
                continue;

            String newString = event.getNewString();
            int inserted = (newString == null) ? 0 : newString.length();
            String oldString = event.getOldString();
            int deleted = (oldString == null) ? 0 : oldString.length();

            if (event.getId() == 0 || eventOffset + deleted <= offset) {
                location.moveTo(source, offset - deleted + inserted);
            } else if (offset == eventOffset) {
                continue;
            } else if (location.cursor) {
                location.moveTo(source, eventOffset + inserted);
            } else {
                remove(location.getId());
            }
        }
    }

    /**
     * The marks found in a removed or replaced node are removed, except cursors, which move to
     * the nearest text: the new child, else the text before, else the text after.
     */
    public void elementStructureChanged(ElementStructureEvent event, int index)
    {
        if (event.getId() == 10)
            return;

        Node oldChild = event.getOldChild();
        Mark[] list = getAll();

        for (int i = 0; i < list.length; ++i) {
            Mark mark = list[i];
            Node node = (mark instanceof NodeMark) ?
                ((NodeMark) mark).node : ((TextLocation) mark).getTextNode();
            if (!node.isDescendantOf(oldChild))
                continue;

            if (mark instanceof TextLocation && ((TextLocation) mark).cursor &&
                moveCursor((TextLocation) mark, event)) {
                continue;
            }
            remove(mark.getId());
        }
    }

    private static boolean moveCursor(TextLocation cursor, ElementStructureEvent event)
    {
        TextNode text = EditUtil.firstText(event.getNewChild());
        if (text != null) {
            cursor.moveTo(text, 0);
            return true;
        }

        Element parent = event.getElementSource();
        Node before = event.getBeforeChild();
        if (before != null) {
            text = EditUtil.previousText(before);
        } else {
            text = EditUtil.lastText(parent);
            if (text == null)
                text = EditUtil.previousText(parent);
        }
        if (text != null) {
            cursor.moveTo(text, text.getTextLength());
            return true;
        }

        if (before != null) {
            text = EditUtil.firstText(before);
            if (text == null)
                text = EditUtil.nextText(before);
        } else {
            text = EditUtil.nextText(parent);
        }
        if (text != null) {
            cursor.moveTo(text, 0);
            return true;
        }
        return false;
    }

    public void elementAttributeChanged(ElementAttributeEvent event, int index)
    {
    }

    public void processingInstructionChanged(ProcessingInstructionEvent event, int index)
    {
    }

    /**
     * On a {@link TextTransferEvent}, the cursors in the transferred characters follow them; a
     * cursor pushed by them to the end of the destination text goes back before them.
     */
    public void customEventHappened(DocumentEvent event, int index)
    {
        if (!(event instanceof TextTransferEvent))
            return;

        TextTransferEvent e = (TextTransferEvent) event;
        Mark[] list = getAll();
        for (int i = 0; i < list.length; ++i) {
            if (!(list[i] instanceof TextLocation) || !((TextLocation) list[i]).cursor)
                continue;
            TextLocation location = (TextLocation) list[i];
            int offset = location.getOffset();
            if (location.getTextNode() == e.srcText && offset >= e.srcOffset &&
                offset <= e.srcOffset + e.charCount) {
                location.moveTo(e.dstText, e.dstOffset + (offset - e.srcOffset));
            } else if (location.getTextNode() == e.dstText && e.charCount > 0 &&
                       offset == e.dstOffset + e.charCount) {
                // Was at the end of dstText, before the characters were appended.
                location.moveTo(e.dstText, e.dstOffset);
            }
        }
    }
}
