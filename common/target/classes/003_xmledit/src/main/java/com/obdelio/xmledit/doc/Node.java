package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;

import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;

/**
 * Base class of all node types.
 */
public abstract class Node implements XNode, Serializable
{
    // ~ Node types.

    public static final int TEXT = 0;
    public static final int COMMENT = 1;
    public static final int PROCESSING_INSTRUCTION = 2;
    public static final int DOCUMENT_TYPE_DECLARATION = 3;
    public static final int ELEMENT = 4;
    public static final int DOCUMENT = 5;

    /**
     * Indexed by the node type constants, so the order must stay TEXT to DOCUMENT, 0 to 5.
     */
    private static final String nodeTypeNames[] = {
        "text",
        "comment",
        "processing-instruction",
        "document-type-declaration",
        "element",
        "document"
    };

    /**
     * Returns a node type as a string.
     *
     * @param nodeType a node type (eg <code>Node.TEXT</code>)
     */
    public static String getNodeTypeName(int nodeType)
    {
        // Any value outside 0..5 yields null, including the attribute type 6 used by compare.
        if (nodeType < 0 || nodeType > 5) {
            return null;
        } else {
            return nodeTypeNames[nodeType];
        }
    }

    // ~ Node attributes.

    /**
     * The parent of that Node.
     *
     */
    protected Tree parent;

    /**
     * The Node that immediately precedes this one.
     *
     */
    protected Node previous;

    /**
     * The Node that immediately follows this one.
     *
     */
    protected Node next;

    /**
     * Any data assigned to this node by DocumentListeners.
     *
     * This array is sized appropriately, see {@link #listenerAdded}.
     */
    protected transient Object[] listenerData;

    /**
     * Constructs a Node object.
     *
     */
    protected Node() {}

    /**
     * Copies that node.
     *
     * A new Node object is created and all but {@link #parent},
     * {@link #previous} and {@link #next} are copied. In addition to this,
     * if this node is an element, any child of this element is recursively
     * copied in the same way (this is known as <i>deep copying</i>).
     *
     * @return the deep copy of this node which is <i>detached</i>
     */
    public abstract Node copy();

    // ~ Getting Node's attributes.

    /**
     * Returns this Node's node type.
     *
     * @return one of the node types ({@link #TEXT}, etc)
     */
    public abstract int getNodeType();

    /**
     * Returns true if the DOM is editable at this node.
     *
     * This node and its descendants are <i>editable</i> unless one of its
     * ancestor gets locked for the edition.
     *
     * @return true if the DOM is editable at this node; otherwise
     * false (while this document is locked for the edition)
     */
    public boolean isEditable()
    {
        // A detached node is always editable; otherwise the parent decides.
        return (parent == null) ? true : parent.isEditable();
    }

    /**
     * Gets the document that contains this node.
     *
     * @return the document that contains this node or <code>null</code> if
     *  this Node object is <i>detached</i>
     */
    public Document getDocument()
    {
        return (parent == null) ? null : parent.getDocument();
    }

    /**
     * Returns the parent of that node or <code>null</code>
     * if this Node object is <i>detached</i>.
     *
     * @return the parent of that node or <code>null</code>
     */
    public final Tree getParent()
    {
        return parent;
    }

    /**
     * Returns the node that immediately precedes that node.
     *
     * @return the node that immediately precedes that node or
     * <code>null</code> if this node is the first node in the list
     * of child nodes of its parent
     */
    public final Node getPreviousSibling()
    {
        return previous;
    }

    /**
     * Returns the node that immediately follows that node.
     *
     * @return the node that immediately follows that node or
     * <code>null</code> if this node is the last node in the list
     * of child nodes of its parent
     */
    public final Node getNextSibling()
    {
        return next;
    }

    // ~ DocumentListener-specific data.

    /**
     * Sets DocumentListener-specific data.
     */
    public final void setDocumentListenerData(int i, Object data)
    {
        // listenerData is null while there are no listeners, and i must be a valid slot; breaking
        // either rule throws.
        listenerData[i] = data;
    }

    /**
     * Returns DocumentListener-specific data.
     */
    public final Object getDocumentListenerData(int i)
    {
        return listenerData[i];
    }

    /**
     * Finds the index of the DocumentListener-specific data object.
     */
    public final int indexOfDocumentListenerData(Object data)
    {
        // Matches by identity, not equals. Like the accessors above, this throws if listenerData
        // is null.
        int n = listenerData.length;
        for (int i = 0; i < n; ++i) {
            if (listenerData[i] == data) {
                return i;
            }
        }
        return -1; // Not expected.
    }

    // ~ Some methods used by Tree.add/removeNode(s) and internal classes.

    /**
     * Sets the node that immediately precedes that node.
     *
     * @param previous the node that immediately precedes that node
     *  or <code>null</code>
     */
    void setPrevious(Node previous)
    {
        this.previous = previous;
    }

    /**
     * Sets the node that immediately follows that node.
     *
     * @param next the node that immediately follows that node
     *  or <code>null</code>
     */
    void setNext(Node next)
    {
        this.next = next;
    }

    /**
     * Attaches that Node.
     *
     */
    void setAttached(Tree parent, Node previous, Node next)
    {
        // parent must be non-null. When the parent has a document, the listener array is
        // reallocated to that document's current listener count, discarding data held before.
        // Otherwise listenerData is left as it was.
        this.parent = parent;
        this.previous = previous;
        this.next = next;

        // About to be inserted => always set Document and listener stuff.
        Document doc = parent.getDocument();
        if (doc != null) {
            setDocument(doc, doc.getDocumentListenerCount(true));
        }
    }

    /**
     * Detaches that Node.
     *
     */
    void setDetached()
    {
        this.parent = null;
        this.previous = null;
        this.next = null;

        // About to be removed => always reset Document and listener stuff.
        if (getDocument() != null) {
            setDocument(null, -1);
        }
    }

    /**
     * Associates or disconnects a node with a document.
     */
    void setDocument(Document doc, int nlisteners)
    {
        // A null document leaves listenerData unchanged and ignores nlisteners. A document with no
        // listeners clears the array.
        if (doc != null) {
            if (nlisteners > 0) {
                listenerData = new Object[nlisteners];
            } else {
                listenerData = null;
            }
        }
    }

    boolean isDetached()
    {
        // Detached means no parent and no sibling links. A node with only its parent cleared still
        // counts as attached.
        return (parent == null && next == null && previous == null);
    }

    /**
     * Grows {@link #listenerData} by one slot, at its front or at its end.
     */
    void listenerAdded(boolean atFront)
    {
        // A null array grows to one slot whatever atFront says. Otherwise [a, b] becomes [null, a,
        // b] at the front or [a, b, null] at the end. Existing indexes shift by one only for a
        // front insert.
        if (listenerData == null) {
            listenerData = new Object[1];
            return;
        }

        Object[] newData = new Object[listenerData.length + 1];
        if (atFront) {
            System.arraycopy(listenerData, 0, newData, 1, listenerData.length);
        } else {
            System.arraycopy(listenerData, 0, newData, 0, listenerData.length);
        }
        listenerData = newData;
    }

    /**
     * Removes the slot at <code>index</code> from {@link #listenerData}.
     */
    void listenerRemoved(int index)
    {
        // Removing index 1 from [a, b, c] gives [a, c]. Removing the only slot sets the array to
        // null, the same state as having no listeners. listenerData must be non-null and index in
        // range.
        if (listenerData.length == 1) {
            listenerData = null;
            return;
        }

        Object[] newData = new Object[listenerData.length - 1];
        if (index > 0) {
            System.arraycopy(listenerData, 0, newData, 0, index);
        }

        int after = index + 1;
        int n = listenerData.length - after;
        if (n > 0) {
            System.arraycopy(listenerData, after, newData, index, n);
        }
        listenerData = newData;
    }

    // ~ Element navigation.

    /**
     * Gets the parent node if it is an Element object.
     *
     * @return the parent node if its node type is <code>ELEMENT</code>,
     * <code>null</code> otherwise
     */
    public final Element getParentElement()
    {
        return (parent instanceof Element) ? (Element) parent : null;
    }

    /**
     * Gets the previous sibling node that is an Element object.
     *
     * @return the previous sibling node that is an Element object or
     * <code>null</code> if this node is the first node in the list
     * of child nodes of its parent and/or there is no previous sibling
     * node that is an Element object
     */
    public final Element getPreviousElement()
    {
        for (Node n = previous; n != null; n = n.previous) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * Gets the next sibling node that is an Element object.
     *
     * @return the next sibling node that is an Element object or
     * <code>null</code> if this node is the last node in the list
     * of child nodes of its parent and/or there is no next sibling
     * node that is an Element object
     */
    public final Element getNextElement()
    {
        for (Node n = next; n != null; n = n.next) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    // ~ Utility methods.

    /**
     * Tells whether this node is an <i>ancestor</i> of another node.
     *
     * A node is an ancestor of itself.
     *
     * @param node the node
     * @return true this node is an ancestor of <code>node</code>
     */
    public final boolean isAncestorOf(Node node)
    {
        // A null argument returns false. Cost is proportional to the depth of node.
        while (node != null) {
            if (node == this) {
                return true;
            } else {
                node = node.parent;
            }
        }
        return false;
    }

    /**
     * Tells whether this node is a <i>descendant</i> of another node.
     *
     * A node is a descendant of itself.
     *
     * @param node the node
     * @return true this node is a descendant of <code>node</code>
     */
    public final boolean isDescendantOf(Node node)
    {
        Node n = this;
        while (n != null) {
            if (n == node) {
                return true;
            } else {
                n = n.parent;
            }
        }
        return false;
    }

    /**
     * Finds the most recent ancestor shared by two nodes.
     *
     * @param node the node
     * @return the most recent ancestor shared by two nodes or
     * <code>null</code> if <code>node</code> and this node don't belong
     * to the same tree
     */
    public final Node findCommonAncestor(Node node)
    {
        // Tries this node first, then each ancestor of node from nearest outward, so the first
        // match is the nearest common ancestor. Cost grows with the product of both depths.
        if (isAncestorOf(node)) {
            return this;
        }

        for (Node n = node; n != null; n = n.parent) {
            if (n.isAncestorOf(this)) {
                return n;
            }
        }

        return null;
    }

    /**
     * Tells whether this node is <i>sibling</i> of another node.
     *
     * @param node the node
     * @return true this node is a sibling of <code>node</code>
     */
    public boolean isSiblingOf(Node node)
    {
        // A detached node is never a sibling, not even of itself. An attached node is a sibling of
        // itself. node must be non-null.
        if (parent == null)
            return false;
        return (parent == node.parent);
    }

    /**
     * Returns the first node in the list of siblings of this node.
     *
     * Note: The first sibling node is the Node without any previous
     * sibling (<code>getPreviousSibling()==null</code>). The
     * <code>getFirstSibling()</code> method can be used even if this
     * Node object is detached.
     *
     * @return the first node in the list of child nodes of its parent or
     * <code>null</code> if this node has no previous sibling
     */
    public final Node getFirstSibling()
    {
        // Returns null, not this, when this node is already first. getLastSibling behaves the same
        // at the end.
        Node n = previous;
        if (n == null) {
            return n;
        }

        while (n.previous != null) {
            n = n.previous;
        }
        return n;
    }

    /**
     * Returns the last node in the list of siblings of this node.
     *
     * Note: The last sibling node is the Node without any next sibling
     * (<code>getNextSibling()==null</code>). The <code>getLastSibling</code>
     * method can be used even if this Node object is detached.
     *
     * @return the last node in the list of child nodes of its parent or
     * <code>null</code> if this node has no next sibling
     */
    public final Node getLastSibling()
    {
        Node n = next;
        if (n == null) {
            return n;
        }

        while (n.next != null) {
            n = n.next;
        }
        return n;
    }

    /**
     * Returns that node's <i>absolute XPath</i> as a string.
     *
     *
     * <table border=1 align=left cellpadding=5>
     * <caption>Sample document</caption>
     * <tr>
     * <td><pre>
     * &lt;book xml:lang=&quot;en&quot;&gt;
     *   &lt;title&gt; ... &lt;/title&gt;
     *   &lt;chapter&gt; ... &lt;/chapter&gt;
     *   &lt;chapter&gt;
     *     &lt;title&gt; ... &lt;/title&gt;
     *     -&gt; Hello World
     *   &lt;/chapter&gt;
     * &lt;/book&gt;
     * </pre></td>
     * </tr>
     * </table>
     *
     * <table cellpadding=5 border=1 align=center>
     * <caption>Examples of absolute XPaths</caption>
     * <tr>
     * <th>node</th>
     * <th>typical absolute XPath</th>
     * </tr>
     * <tr>
     * <td>Document</td>
     * <td>/</td>
     * </tr>
     * <tr>
     * <td>&lt;book&gt;</td>
     * <td>/book[1]</td>
     * </tr>
     * <tr>
     * <td>the second &lt;chapter&gt;</td>
     * <td>/book[1]/chapter[2]</td>
     * </tr>
     * <tr>
     * <td>Hello World (the 3rd Node)</td>
     * <td>/book[1]/chapter[2]/text()[1]</td>
     * </tr>
     * </table>
     *
     * @return this node's absolute XPath as a string
     */
    public String toXPath()
    {
        StringBuffer buffer = new StringBuffer();

        // The path is built from this node upward by inserting each step at the front of the
        // buffer.
        int type = getNodeType();
        Tree node;
        boolean xpathStarted;

        switch (type) {
        case ELEMENT:
            xpathStarted = false;
            node = (Tree) this;
            break;

        case DOCUMENT:
            return "/";

        default:
            buffer.append(getNodeTypeName(type));
            if (type == PROCESSING_INSTRUCTION) {
                String target = ((ProcessingInstruction) this).
                    getTarget();
                // The target is quoted with double quotes unless it contains one, then with single
                // quotes.
                int quoteChar = (target.indexOf('\"') < 0) ? '\"' : '\'';
                buffer.append('(');
                buffer.append((char) quoteChar);
                buffer.append(target);
                buffer.append((char) quoteChar);
                buffer.append(')');
            } else {
                buffer.append("()");
            }
            int pos = getPositionInParent();
            // Position is 0 only for a detached node, which then gets no [n] predicate.
            if (pos > 0) {
                buffer.append('[');
                buffer.append(pos);
                buffer.append(']');
            }
            xpathStarted = true;
            node = parent;
            break;
        }

        while (node != null) {
            if (xpathStarted) {
                // Every step after the first is preceded by a slash. The Document adds only that
                // slash, which gives the leading "/", so a detached element gets no leading slash.
                // Example: a text node in the second chapter of book grows from text()[1] to
                // chapter[2]/text()[1], then book[1]/chapter[2]/text()[1], then
                // /book[1]/chapter[2]/text()[1].
                buffer.insert(0, '/');
            } else {
                xpathStarted = true;
            }
            if (node instanceof Element) {
                int pos = node.getPositionInParent();
                if (pos > 0) {
                    buffer.insert(0, ']');
                    buffer.insert(0, pos);
                    buffer.insert(0, '[');
                }
                Element element = (Element) node;
                buffer.insert(0, element.getName().
                    format(true, element));
            }
            node = node.parent;
        }

        return buffer.toString();
    }

    /**
     * Returns this node's position among siblings that share the same
     * name (for Element objects) or target (for ProcessingInstruction
     * objects).
     *
     * @return this node's index among siblings that share the same
     * name (for Element objects) or target (for ProcessingInstruction
     * objects)
     */
    public int getPositionInParent()
    {
        // Positions are 1-based, and 0 means detached. Only preceding siblings of the same node
        // type are counted. Elements must also share the same Name instance, compared with ==.
        // Processing instructions must have an equal target. Text and comment nodes count every
        // preceding node of their type.
        if (parent == null) {
            return 0;
        }

        int position = 1;
        int type = getNodeType();
        Name name = (type == ELEMENT) ? ((Element) this).getName() : null;
        String target = (type == PROCESSING_INSTRUCTION) ?
            ((ProcessingInstruction) this).getTarget() : null;

        Node sibling = getPreviousSibling();
        while (sibling != null) {
            if (sibling.getNodeType() == type &&
                (name == null || ((Element) sibling).getName() == name) &&
                (target == null ||
                    ((ProcessingInstruction) sibling).getTarget().
                    equals(target))) {
                ++position;
            }
            sibling = sibling.getPreviousSibling();
        }

        return position;
    }

    /**
     * Returns a string rendering this node's position in the document tree.
     *
     * The returned <i>path</i> is made of element names separated by
     * slashes. A node which is not an element is designated by
     * <code>#</code> followed by its node type name.
     *
     *
     * <table border=1 align=left cellpadding=5>
     * <caption>Sample document</caption>
     * <tr>
     * <td><pre>
     * &lt;book xml:lang=&quot;en&quot;&gt;
     *   &lt;title&gt; ... &lt;/title&gt;
     *   &lt;chapter&gt; ... &lt;/chapter&gt;
     *   &lt;chapter&gt;
     *     &lt;title&gt; ... &lt;/title&gt;
     *     -&gt; Hello World
     *   &lt;/chapter&gt;
     * &lt;/book&gt;
     * </pre></td>
     * </tr>
     * </table>
     *
     * <table cellpadding=5 border=1 align=center>
     * <caption>Examples of node paths</caption>
     * <tr>
     * <th>node</th>
     * <th>path</th>
     * </tr>
     * <tr>
     * <td>Document</td>
     * <td>/</td>
     * </tr>
     * <tr>
     * <td>&lt;book&gt;</td>
     * <td>/book</td>
     * </tr>
     * <tr>
     * <td>the second &lt;chapter&gt;</td>
     * <td>/book/chapter</td>
     * </tr>
     * <tr>
     * <td>Hello World</td>
     * <td>/book/chapter/#text</td>
     * </tr>
     * </table>
     *
     * @return a string rendering this node's position in the document tree
     * @see #toLabel
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        // Same upward construction as toXPath but without positions, so same-named sibling
        // elements give equal strings.
        int type = getNodeType();
        Tree node;
        boolean markerAdded;

        switch (type) {
        case ELEMENT:
            markerAdded = false;
            node = (Tree) this;
            break;

        case DOCUMENT:
            return "/";

        default:
            buffer.append('#');
            buffer.append(getNodeTypeName(type));
            markerAdded = true;
            node = parent;
            break;
        }

        while (node != null) {
            if (markerAdded) {
                buffer.insert(0, '/');
            } else {
                markerAdded = true;
            }
            if (node instanceof Element) {
                Element element = (Element) node;
                buffer.insert(0, element.getName().
                    format(false, element));
            }
            node = node.parent;
        }

        return buffer.toString();
    }

    /**
     * Returns that node's label as a string.
     *
     * The label of an element is its name. The label of another node is
     * <code>#</code> followed by its node type name, preceded by the
     * name of its parent element (or by <code>/</code> if its parent is
     * the document).
     *
     * @return this node's label as a string
     * @see #toString
     */
    public String toLabel()
    {
        int type = getNodeType();

        switch (type) {
        case ELEMENT:
            Element element = (Element) this;
            return element.getName().format(false, element);

        case DOCUMENT:
            return "/";

        default:
            StringBuffer buffer = new StringBuffer();
            buffer.append('#');
            buffer.append(getNodeTypeName(type));
            // A detached non-element node gets only # and its type name.
            if (parent != null) {
                if (parent instanceof Element) {
                    Element e = (Element) parent;
                    buffer.insert(0, e.getName().format(false, e));
                } else {
                    // Document
                    buffer.insert(0, '/');
                }
            }
            return buffer.toString();
        }
    }

    // ~ Implementation of XNode.

    public int type()
    {
        return getNodeType();
    }

    public XNode document()
    {
        return getDocument();
    }

    public com.obdelio.xmledit.doc.XNode parent()
    {
        return parent;
    }

    public com.obdelio.xmledit.doc.XNode following()
    {
        return next;
    }

    public com.obdelio.xmledit.doc.XNode preceding()
    {
        return previous;
    }

    /**
     * A plain Node has no children, name, data or attributes, so these return null.
     */
    public com.obdelio.xmledit.doc.XNode firstChild()
    {
        return null;
    }

    public com.obdelio.xmledit.doc.XNode lastChild()
    {
        return null;
    }

    public Name name()
    {
        return null;
    }

    public String data()
    {
        return null;
    }

    public NamespacePrefixMap namespacePrefixMap()
    {
        return (parent == null) ? null : parent.namespacePrefixMap();
    }

    public Enumeration attributes()
    {
        return null;
    }

    public String attributeValue(Name name)
    {
        return null;
    }

    /**
     * The location of the parent tree, or null when detached.
     */
    public URL location()
    {
        return (parent == null) ? null : parent.getLocation();
    }

    // ~ Object's methods.

    /**
     * Returns <code>this == o</code>.
     *
     */
    public boolean equals(Object o)
    {
        // Identity equality, limited to Node instances.
        if (o != null && o instanceof Node) {
            return this == o;
        } else {
            return false;
        }
    }

    /**
     * Returns {@link #compare(com.obdelio.xmledit.doc.XNode, XNode)}.
     */
    public int compareTo(Object o)
    {
        // o must be an XNode, or a ClassCastException is thrown.
        return compare(this, (XNode) o);
    }

    /**
     * Compares two nodes according to their position in the XML document.
     *
     * Nodes which belong to the same document are compared according to
     * their position in that document. Nodes which belong to different
     * documents are compared according to the locations of their documents.
     *
     * @param node1 first node
     * @param node2 second node
     * @return { 0 for node1 == node2; a negative number for
     *  node1 < node2; a positive number for node1 > node2 }
     */
    static final int compare(XNode node1, XNode node2)
    {
        // Node type 6 is an attribute node.
        switch (node1.type()) {
        // Document order. A document precedes every node it contains. An attribute (type 6)
        // follows its element and precedes that element's descendants. Attributes of one element
        // are ordered by name.
        case DOCUMENT: {
                if (node2.type() == DOCUMENT) {
                    return (node1 == node2) ? 0 :
                        compareDocuments((Document) node1, (Document) node2);
                }

                // A detached node2 has no document, and compareDocuments handles the null.
                Document doc2 = (Document) node2.document();
                return (node1 == doc2) ? -1 :
                    compareDocuments((Document) node1, doc2);
            }

        case 6: {
                switch (node2.type()) {
                case DOCUMENT: {
                        Document doc1 = (Document) node1.document();
                        return (doc1 == node2) ? 1 :
                            compareDocuments(doc1, (Document) node2);
                    }

                case 6: {
                        XNode attached1 = node1.parent();
                        XNode attached2 = node2.parent();
                        // Attributes of the same element compare by name; otherwise their elements
                        // decide.
                        return (attached1 == attached2) ?
                            node1.name().compareTo(node2.name()) :
                            compare(attached1, attached2);
                    }

                default: {
                        XNode attached1 = node1.parent();
                        if (attached1 == node2) {
                            // An attribute comes after its element.
                            return 1;
                        } else {
                            return compare(attached1, node2);
                        }
                    }
                }
            }

        default: {
                switch (node2.type()) {
                case DOCUMENT: {
                        Document doc1 = (Document) node1.document();
                        return (doc1 == node2) ? 1 :
                            compareDocuments(doc1, (Document) node2);
                    }

                case 6: {
                        // Opposite of above.
                        XNode attached2 = node2.parent();
                        if (node1 == attached2) {
                            return -1;
                        } else {
                            return compare(node1, attached2);
                        }
                    }

                default: {
                        // Neither node1 or node2 are attribute nodes.

                        if (node1 == node2) {
                            return 0;
                        }

                        // Is node2 a descendant of node1?
                        XNode node = node2.parent();
                        // If node2 lies under node1, node1 comes first.
                        while (node != null) {
                            if (node == node1) {
                                return -1;
                            }
                            node = node.parent();
                        }

                        // Walks up from node2. For each ancestor `node` that is a proper ancestor
                        // of node1, sibling1 is the child of `node` on node1's side and ancestor1
                        // the child on node2's side. If `node` is node2 itself, node1 lies inside
                        // node2 and comes after it. Otherwise the two children are siblings, and
                        // node1 is later only when sibling1 appears after ancestor1.
                        XNode ancestor1 = null;
                        node = node2;
                        while (node != null) {
                            boolean found = false;
                            XNode sibling1 = node1;
                            XNode anc = node1.parent();
                            while (anc != null) {
                                if (anc == node) {
                                    found = true;
                                    break;
                                }
                                sibling1 = anc;
                                anc = anc.parent();
                            }

                            if (found) {
                                if (ancestor1 == null) {
                                    return 1;
                                } else {
                                    ancestor1 = ancestor1.following();
                                    while (ancestor1 != null) {
                                        if (ancestor1 == sibling1) {
                                            return 1;
                                        }
                                        ancestor1 = ancestor1.following();
                                    }
                                    return -1;
                                }
                            }

                            ancestor1 = node;
                            node = node.parent();
                        }

                        // Unrelated nodes.
                        Document doc1 = (Document) node1.document();
                        Document doc2 = (Document) node2.document();
                        // The nodes share no ancestor. Without documents they get an arbitrary
                        // identity-based order; otherwise their documents decide.
                        if (doc1 == null && doc2 == null) {
                            return System.identityHashCode(node1) -
                                System.identityHashCode(node2);
                        } else {
                            return compareDocuments(doc1, doc2);
                        }
                    }
                }
            }
        }
    }

    private static final int compareDocuments(Document doc1, Document doc2)
    {
        if (doc1 == doc2) {
            return 0;
        }

        URL url1 = (doc1 == null) ? null : doc1.getLocation();
        URL url2 = (doc2 == null) ? null : doc2.getLocation();

        // Two documents without a location have no natural order and are ordered by identity hash.
        if (url1 == null && url2 == null) {
            return (System.identityHashCode(doc1) -
                System.identityHashCode(doc2));
        }

        // A document without a location sorts as an empty string.
        return ((url1 == null) ? "" : url1.toExternalForm()).
            compareTo((url2 == null) ? "" : url2.toExternalForm());
    }

    // ~ XNode support.

    public XNode deepCopy()
    {
        return (XNode) copy();
    }
}
