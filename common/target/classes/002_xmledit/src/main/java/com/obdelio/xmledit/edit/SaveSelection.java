package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Tree;

/**
 * Records the MarkManager's node selections, dot and mark as child-index paths relative to an
 * element, so that restore finds them again by position rather than by node identity.
 */
public final class SaveSelection
{
    /**
     * Paths are stored leaf first. Index 0 is the node's index in its parent, and the last entry
     * is the index of the root's child. An empty path means the root itself. Offsets stay -1 when
     * unset.
     */
    public int[] selectedPath;
    public int[] selected2Path;
    public int[] dotPath;
    public int dotOffset;
    public int[] markPath;
    public int markOffset;

    public static SaveSelection save(Element el)
    {
        // Without a MARK_MANAGER there is nothing to save.
        MarkManager mgr = (MarkManager) el.getDocument().getProperty("MARK_MANAGER");
        if (mgr == null) {
            return null;
        }

        int[] selectedPath = null;
        int[] selected2Path = null;
        int[] dotPath = null;
        int dotOffset = -1;
        int[] markPath = null;
        int markOffset = -1;

        // For interim storage.
        IntList list = new IntList();

        NodeMark selected = mgr.getSelected();
        if (selected != null) {
            selectedPath = getPath(selected.getNode(), el, list);
        }

        // The secondary selection is recorded only when the primary one lies inside el.
        if (selectedPath != null) {
            NodeMark selected2 = mgr.getSelected2();

            if (selected2 != null
                && selected2.getNode() != selected.getNode()) {
                // There's a non-empty secondary selection distinct from
                // the primary one.
                selected2Path = getPath(selected2.getNode(), el, list);
            }
        }

        TextLocation dot = mgr.getDot();
        if (dot != null) {
            dotPath = getPath(dot.getTextNode(), el, list);
            if (dotPath != null) {
                dotOffset = dot.getOffset();
            }
        }

        if (dotPath != null) {
            TextLocation mark = mgr.getMark();

            if (mark != null && (mark.getTextNode() != dot.getTextNode()
                                 || mark.getOffset() != dot.getOffset())) {
                // There's a non-empty selection.

                if (mark.getTextNode() == dot.getTextNode()) {
                    // The same array is shared, because both locations are in one text node.
                    markPath = dotPath;
                } else {
                    markPath = getPath(mark.getTextNode(), el, list);
                }

                if (markPath != null) {
                    markOffset = mark.getOffset();
                }
            }
        }

        // Returns null when neither the selection nor the dot lies inside el.
        if (selectedPath == null && dotPath == null) {
            return null;
        } else {
            return new SaveSelection(selectedPath, selected2Path,
                                     dotPath, dotOffset,
                                     markPath, markOffset);
        }
    }

    private SaveSelection(int[] selectedPath, int[] selected2Path,
                          int[] dotPath, int dotOffset,
                          int[] markPath, int markOffset)
    {
        this.selectedPath = selectedPath;
        this.selected2Path = selected2Path;
        this.dotPath = dotPath;
        this.dotOffset = dotOffset;
        this.markPath = markPath;
        this.markOffset = markOffset;
    }

    // Returns null if node is not contained in root.
    // The child indexes are stored from node up to root.
    private static int[] getPath(Node node, Element root, IntList path)
    {
        boolean found = false;
        path.removeAll();

        while (node != null) {
            if (node == root) {
                found = true;
                break;
            }

            Tree t = node.getParent();
            if (t == null) {
                break;
            }

            path.append(t.indexOfChild(node));
            node = t;
        }

        if (! found) {
            return null;
        } else {
            // A copy is returned because the IntList buffer is reused by the next call.
            return path.toArray();
        }
    }

    private static final class IntList
    {
        public int size;
        public int[] list;

        public IntList()
        {
            size = 0;
            list = new int[0];
        }

        public void append(int n)
        {
            if (size + 1 > list.length) {
                // Capacity grows 0 → 10 → 20 → 40.
                int[] t = new int[Math.max(10, 2 * list.length)];
                if (size > 0) {
                    System.arraycopy(list, 0, t, 0, size);
                }
                list = t;
            }

            list[size++] = n;
        }

        private static final int LIMIT = 100;

        public void removeAll()
        {
            // Shrinks buffers larger than 100 so that one deep path does not keep a large array
            // alive.
            if (list.length > LIMIT) {
                list = new int[LIMIT];
            }

            size = 0;
        }

        public int[] toArray()
        {
            int[] t = new int[size];
            System.arraycopy(list, 0, t, 0, size);
            return t;
        }
    }

    /*
     * Restores the saved selection relative to the specified element.
     * Returns <code>true</code> if the information represented by
     * this object could be used to restore the selection.
     * Returns <code>false</code>, otherwise.
     */
    public boolean restore(Element el)
    {
        Node selected = null;
        Node selected2 = null;
        TextNode dot = null;
        TextNode mark = null;

        if (selectedPath != null) {
            selected = getNode(selectedPath, el);

            if (selected != null && selected2Path != null) {
                selected2 = getNode(selected2Path, el);

                if (selected2 != null) {
                    // Both nodes must be siblings.
                    if (selected2.getParent() != selected.getParent()) {
                        selected2 = null;
                    }
                }

                if (selected2 == selected) {
                    selected2 = null;
                }
            }
        }

        if (dotPath != null) {
            Node node = getNode(dotPath, el);

            if (node != null && node instanceof TextNode) {
                dot = (TextNode) node;
                // "==" is OK as well.
                if (dotOffset > dot.getTextLength()) {
                    dotOffset = dot.getTextLength();
                }
            }

            if (dot != null && markPath != null) {
                node = getNode(markPath, el);

                if (node != null && node instanceof TextNode) {
                    mark = (TextNode) node;
                    // "==" is OK as well.
                    if (markOffset > mark.getTextLength()) {
                        markOffset = mark.getTextLength();
                    }
                }

                // A mark collapsed onto the dot is not a selection, so it is dropped.
                if (mark == dot && markOffset == dotOffset) {
                    mark = null;
                }
            }
        }

        if (selected == null && dot == null) {
            return false;
        }

        Document doc = el.getDocument();
        if (doc == null) {
            return false;
        }

        MarkManager mgr = (MarkManager) doc.getProperty("MARK_MANAGER");
        if (mgr == null) {
            return false;
        }

        mgr.beginBatchMarking();

        if (dot != null) {
            if (mark != null) {
                mgr.set("MARK", mark, markOffset, false);
            } else {
                mgr.remove("MARK");
            }

            mgr.set("DOT", dot, dotOffset, true);
        }

        // A text selection takes precedence: node selections are removed. Otherwise MARK is
        // removed and the node selection is set.
        if (mark != null && (mark != dot || markOffset != dotOffset)) {
            mgr.remove("SELECTED2");
            mgr.remove("SELECTED");
        } else if (selected != null) {
            mgr.remove("MARK");

            if (selected2 != null) {
                mgr.set("SELECTED2", selected2);
            } else {
                mgr.remove("SELECTED2");
            }

            mgr.set("SELECTED", selected);
        }

        mgr.endBatchMarking();

        return true;
    }

    private static Node getNode(int[] path, Element root)
    {
        Node node = root;

        // Read from the end because paths are stored leaf first.
        for (int i = path.length - 1; i >= 0; --i) {
            if (!(node instanceof Element)) {
                return null;
            }

            node = ((Element) node).getChild(path[i]);
            // A missing child at the recorded index makes the whole path unresolvable.
            if (node == null) {
                return null;
            }
        }

        return node;
    }
}
