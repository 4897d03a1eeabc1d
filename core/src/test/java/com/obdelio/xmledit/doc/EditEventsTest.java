/*
 * Checks that edits to a document reach its listeners as events, in the order the edits happen.
 * The nested Recorder turns each callback into an "id:detail@index" string, so one list comparison
 * checks event kinds, payloads and order together. One listener is registered with a data slot and
 * one without; both receive the same number of events, and only the index passed to them differs.
 */
package com.obdelio.xmledit.doc;

import static org.junit.Assert.*;

import com.obdelio.xmledit.xmlutil.Name;
import java.util.ArrayList;
import org.junit.Test;

public class EditEventsTest {
    /** Records each event as "id:detail". */
    static class Recorder implements DocumentListener {
        final ArrayList<String> events = new ArrayList<>();
        /**
         * A missing node is written as "-" so that a null old, new or before child still shows up
         * in the string.
         */
        static String label(Node n) { return (n == null) ? "-" : n.toLabel(); }
        void add(DocumentEvent e, Object detail, int index) { events.add(e.getId() + ":" + detail + "@" + index); }
        public void batchEditingStarted(BatchEditingEvent e, int i) { add(e, e.getArgument(), i); }
        public void batchEditingCompleted(BatchEditingEvent e, int i) { add(e, null, i); }
        public void elementStructureChanged(ElementStructureEvent e, int i) {
            // Format is old>new<before: an insertion reads "->e<r#text" and a removal reads
            // "e>-<r#text".
            add(e, label(e.getOldChild()) + ">" + label(e.getNewChild()) + "<" + label(e.getBeforeChild()), i);
        }
        public void elementAttributeChanged(ElementAttributeEvent e, int i) {
            add(e, e.getOldValue() + ">" + e.getNewValue(), i);
        }
        public void processingInstructionChanged(ProcessingInstructionEvent e, int i) { add(e, e.getOldTarget(), i); }
        public void textChanged(TextEvent e, int i) {
            // The offset is glued directly onto the old string, so inserting "X" at offset 1 with
            // no old text records "1null>X".
            add(e, e.getOffset() + e.getOldString() + ">" + e.getNewString(), i);
        }
        public void customEventHappened(DocumentEvent e, int i) { add(e, null, i); }
    }

    @Test
    public void editsAreSentToListeners() {
        Document doc = new Document();
        Element root = new Element(Name.get("r"));
        doc.appendChild(root);
        Recorder withData = new Recorder(), noData = new Recorder();
        doc.addDocumentListener(withData, true);
        doc.addDocumentListener(noData, false);

        Text text = new Text("ab");
        Element e = new Element(Name.get("e"));
        doc.beginBatchEditing("arg");
        root.appendChild(text);
        root.insertChild(text, e);
        // This nested begin/end pair adds no entry; the expected list holds just one started and
        // one completed batch event.
        doc.beginBatchEditing();
        text.insertText(1, "X");
        // The text is "aXb" here, so replacing two characters at 0 records old "aX" and new "Y"
        // and leaves "Yb"; the delete then removes "b".
        text.replaceText(0, 2, "Y");
        text.deleteText(1, 1);
        doc.endBatchEditing();
        e.putAttribute(Name.get("a"), "1");
        e.putAttribute(Name.get("a"), "2");
        // Putting the value that is already stored produces no entry in the expected list.
        e.putAttribute(Name.get("a"), "2");
        e.removeAttribute(Name.get("a"));
        root.removeChild(e);
        doc.endBatchEditing();

        // In the expected list, 40 and 41 are batch start and end, 10 and 12 are child insert and
        // remove, 0 to 2 are text insert, replace and delete, and 20 to 22 are attribute add,
        // change and remove.
        assertEquals(java.util.Arrays.asList(
            "40:arg@0", "10:->r#text<-@0", "10:->e<r#text@0",
            "0:1null>X@0", "1:0aX>Y@0", "2:1b>null@0",
            "20:null>1@0", "21:1>2@0", "22:2>null@0", "12:e>-<r#text@0", "41:null@0"),
            withData.events);
        assertEquals(withData.events.size(), noData.events.size());
        assertTrue(noData.events.get(0).endsWith("@-1"));
        assertEquals("Y", text.getText());
    }

    @Test
    public void listenerDataSlotsFollowTheListeners() {
        Document doc = new Document();
        Element root = new Element(Name.get("r"));
        doc.appendChild(root);
        Recorder first = new Recorder(), second = new Recorder();
        doc.addDocumentListener(first, true);
        root.setDocumentListenerData(0, "first");
        // Passing true as the third argument puts second at index 0, which moves the data root
        // stored in slot 0 to slot 1.
        doc.addDocumentListener(second, true, true);
        assertEquals(0, doc.indexOfDocumentListener(second, true));
        assertEquals("first", root.getDocumentListenerData(1));

        Text added = new Text("t");
        root.appendChild(added);
        added.setDocumentListenerData(1, "x");
        // Removing the listener at index 0 moves the slot data stored at index 1 down to index 0.
        doc.removeDocumentListener(second);
        assertEquals("x", added.getDocumentListenerData(0));
        assertEquals(1, doc.getDocumentListenerCount(true));

        // Once detached from the document, the text node's edits produce no events.
        root.removeChild(added);
        int count = first.events.size();
        added.insertText(0, "no event");
        assertEquals(count, first.events.size());
    }
}
