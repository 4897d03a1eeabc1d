/*
 * Keeps a movable mark on one subelement of a document and tells registered listeners each time it
 * moves. Moving to the parent pushes the subelement it leaves onto a stack, so a later moveToChild
 * can return to it. With an empty stack, moveToChild goes down to the first subelement instead.
 * setSubelement jumps anywhere and empties the stack. As a document listener, the mark clears
 * itself or trims the stack when a structure event removes a subtree that holds them.
 */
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

import java.util.Stack;

public class SubelementMark implements DocumentListener {
    private DocumentModel doc;
    private SubelementModel marked;
    /**
     * Subelements left by moveToParent, most recent on top; while only moveToParent and
     * moveToChild change it, each entry is a child of the entry above it, and the top is a child
     * of the current mark.
     */
    private Stack stack;

    private SubelementMarkListener[] listeners;
    /**
     * One event object reused for every notification, so a listener should read it during the call
     * rather than keep it.
     */
    private SubelementMarkEvent subelementMarkEvent;

    public SubelementMark() {
        this(null);
    }

    public SubelementMark(DocumentModel doc) {
        // Starts null so that setDocument below has no previous document to detach from.
        this.doc = null;
        this.marked = null;
        this.stack = new Stack();

        this.listeners = new SubelementMarkListener[0];
        subelementMarkEvent = new SubelementMarkEvent();

        setDocument(doc);
    }

    /**
     * Before detaching, the mark is cleared, which notifies listeners with the old mark and null.
     */
    public void setDocument(DocumentModel doc) {
        if (this.doc != null) {
            setSubelement(null);
            this.doc.removeDocumentListener(this);
            this.doc = null;
        }

        if (doc != null) {
            this.doc = doc;
            doc.addDocumentListener(this, false);
        }
    }

    public DocumentModel getDocument() {
        return doc;
    }

    /**
     * Returns false and leaves the stack untouched when subelement is already marked; otherwise it
     * discards the saved path, which no longer leads to the new mark.
     */
    public boolean setSubelement(SubelementModel subelement) {
        if (!moveTo(subelement)) {
            return false;
        }

        popAll();
        return true;
    }

    private boolean moveTo(SubelementModel subelement) {
        // Identity comparison: marking the same subelement again neither notifies listeners nor
        // reports a change.
        if (subelement == marked) {
            return false;
        }

        SubelementModel previousSubelement = marked;
        marked = subelement;
        notifySubelementMarkListeners(previousSubelement, subelement);

        return true;
    }

    private void popAll() {
        while (!stack.empty()) {
            stack.pop();
        }
    }

    public SubelementModel getSubelement() {
        return marked;
    }

    /**
     * Fails without moving when nothing is marked or the mark has no parent element. Example: with
     * paragraph P inside section S marked, this pushes P and marks S; a following moveToChild pops
     * P and marks it again.
     */
    public boolean moveToParent() {
        if (marked == null) {
            return false;
        }

        ElementModel parent = marked.getParentElement();
        if (parent == null) {
            return false;
        }

        stack.push(marked);

        return moveTo(parent);
    }

    /**
     * With saved history it retraces the last moveToParent; otherwise it goes down to the first
     * subelement of the marked element.
     */
    public boolean moveToChild() {
        if (stack.empty()) {
            // Subelement type 0 is a text subelement, which has no child.
            if (marked == null ||
                marked.getSubelementType() == 0)
            {
                return false;
            }
            SubelementModel firstChild =
                ((ElementModel) marked).getFirstSubelement();
            if (firstChild == null) {
                return false;
            }

            return moveTo(firstChild);
        } else {
            SubelementModel nextMark = (SubelementModel) stack.peek();
            stack.pop();
            return moveTo(nextMark);
        }
    }

    /**
     * A listener already present, by identity, is not added twice; the array is replaced by a copy
     * one longer rather than changed in place.
     */
    public void addSubelementMarkListener(SubelementMarkListener listener) {
        if (indexOfSubelementMarkListener(listener) >= 0) {
            return;
        }

        SubelementMarkListener[] newListeners =
                new SubelementMarkListener[this.listeners.length + 1];

        if (this.listeners.length > 0) {
            System.arraycopy(this.listeners, 0, newListeners, 0,
                this.listeners.length);
        }

        newListeners[this.listeners.length] = listener;

        this.listeners = newListeners;
    }

    public void removeSubelementMarkListener(SubelementMarkListener listener) {
        int listenerIndex = indexOfSubelementMarkListener(listener);
        if (listenerIndex < 0) {
            return;
        }

        // Copies the entries before and after the removed index into an array one shorter;
        // removing index 1 of [a, b, c] copies a, then c into slot 1.
        SubelementMarkListener[] newListeners =
                new SubelementMarkListener[this.listeners.length - 1];

        if (listenerIndex > 0) {
            System.arraycopy(this.listeners, 0, newListeners, 0,
                listenerIndex);
        }

        int i = listenerIndex + 1;
        int count = this.listeners.length - i;
        if (count > 0) {
            System.arraycopy(this.listeners, i, newListeners, listenerIndex,
                count);
        }

        this.listeners = newListeners;
    }

    private int indexOfSubelementMarkListener(SubelementMarkListener listener) {
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] == listener) {
                return i;
            }
        }

        return -1;
    }

    private void notifySubelementMarkListeners(SubelementModel previousMark,
        SubelementModel mark)
    {
        // The shared event is refilled before the loop, so every listener sees the same previous
        // and new mark.
        subelementMarkEvent.initialize(this, previousMark, mark);

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].subelementMarkMoved(subelementMarkEvent);
        }
    }

    public void batchEditingStarted(BatchEditingEvent event, int listenerIndex) {
    }

    public void batchEditingCompleted(BatchEditingEvent event, int listenerIndex) {
    }

    public void documentEventHappened(DocumentEvent event, int listenerIndex) {
    }

    public void elementStructureChanged(ElementStructureEvent event,
        int listenerIndex)
    {
        // Events 11 and 12 take a subelement out of the document.
        switch (event.getId()) {
            case 11:
            case 12: {
                // The marked subelement and each stacked one is compared, with its ancestors, by identity.
                if (isWithin(marked, event.getOldChild())) {
                    // This also empties the whole stack, so the loop below then finds nothing.
                    setSubelement(null);
                }
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (isWithin((SubelementModel) stack.get(i), event.getOldChild())) {
                        // Entries below i were pushed earlier from deeper in the same subtree, so
                        // they are dropped with it; entries above i stay.
                        stack.subList(0, i + 1).clear();
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Walks from subelement up through its parent elements; a null subelement gives false.
     */
    private boolean isWithin(SubelementModel subelement, Object removed) {
        for (SubelementModel s = subelement; s != null; s = s.getParentElement()) {
            if (s == removed) {
                return true;
            }
        }
        return false;
    }

    public void elementAttributeChanged(ElementAttributeEvent event,
        int listenerIndex)
    {
    }

    public void textChanged(TextEvent event, int listenerIndex) {
    }

}
