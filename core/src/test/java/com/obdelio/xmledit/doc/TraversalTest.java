/*
 * Builds a small tree, a(b("1","2"), comment "3", c("4")), and walks it with Traversal using a
 * handler that logs elements and text. The tests cover forward and backward order, skipping an
 * element's children, stopping early with a result, and starting after a given node.
 */
package com.obdelio.xmledit.doc;

import static org.junit.Assert.*;

import com.obdelio.xmledit.xmlutil.Name;
import org.junit.Test;

public class TraversalTest {
    /** Records the walk; stops at the node whose text or name is stop. */
    static class Recorder extends Traversal.HandlerBase {
        final StringBuilder walk = new StringBuilder();
        String skip, stop;
        Object text(TextNode t) { walk.append(t.getText()); return t.getText().equals(stop) ? t : null; }
        public Object processText(Text t) { return text(t); }
        public Object processComment(Comment c) { return text(c); }
        public Object enterElement(Element e) {
            String n = e.getLocalName();
            walk.append('<').append(n);
            // LEAVE_ELEMENT skips both the children and leaveElement, so the walk shows "<b" with
            // no "12>".
            return n.equals(skip) ? Traversal.LEAVE_ELEMENT : null;
        }
        public Object leaveElement(Element e) { walk.append('>'); return null; }
    }

    static Element element(String name, Node... children) {
        Element e = new Element(Name.get(name));
        for (Node c : children)
            e.appendChild(c);
        return e;
    }

    final Text t2 = new Text("2");
    final Element b = element("b", new Text("1"), t2);
    final Element root = element("a", b, new Comment("3"), element("c", new Text("4")));

    @Test
    public void walksInDocumentOrder() {
        Recorder r = new Recorder();
        assertNull(Traversal.traverse(root, r));
        assertEquals("<a<b12>3<c4>>", r.walk.toString());

        r = new Recorder();
        Traversal.traverseBackwards(root, r);
        // Backward traversal reverses sibling order but still enters each element before its
        // children.
        assertEquals("<a<c4>3<b21>>", r.walk.toString());
    }

    @Test
    public void skipsAndStops() {
        Recorder r = new Recorder();
        r.skip = "b";
        r.stop = "4";
        assertEquals("4", ((Text) Traversal.traverse(root, r)).getText());
        assertEquals("<a<b3<c4", r.walk.toString());

        r = new Recorder();
        // Starting after t2 logs the rest of the tree but no leave marks for b or a, which were
        // entered before the starting point.
        assertNull(Traversal.traverseAfter(t2, r));
        assertEquals("3<c4>", r.walk.toString());
        // The first text node found is "1", whose next sibling is t2.
        assertSame(t2, ((Node) Traversal.traverse(root, Traversal.textNodeFinder)).getNextSibling());
    }
}
