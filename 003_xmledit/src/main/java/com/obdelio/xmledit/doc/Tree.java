/*
 * Base for nodes that hold children, kept as a doubly linked sibling list that starts at first and
 * has no tail pointer, so last-child, count and index queries walk the list. Inserts and
 * replacements accept only detached nodes and rewire the neighbours' links before attaching the
 * new node to this parent. Each node also carries a read-only flag, checked along the ancestor
 * chain, and a property table created on first use and dropped again when emptied. Location and
 * base URLs are resolved by climbing parents, using the LOCATION_INFO property and the xml:base
 * attribute of elements.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/*
 * (non-public)
 *
 * All trees with links to document and parent.
 */

public abstract class Tree extends Node {
    /**
     * Head of the child list; null when there are no children. Every insert, remove or replace
     * that touches the head updates it.
     */
    protected Node first;

    /**
     * Created on the first putProperty and set back to null when its last entry is removed, so
     * null means this node has no properties.
     */
    protected transient LinearHashtable properties;

    /**
     * Applies to this node only; isEditable combines it with every ancestor's flag.
     */
    protected transient boolean readOnly;

    // ------------------------------------------------------------------------

    // Editable only if neither this node nor any of its ancestors is read-only.
    public final boolean isEditable()
    {
        Tree n = this;
        do {
            if (n.readOnly) {
                return false;
            }

            // The walk stops after the root, whose parent is null.
            n = n.parent;
        } while (n != null);

        return true;
    }

    /**
     * Clears the flag on this node and, depth-first, on every Tree descendant; children that are
     * not Trees carry no flag and are skipped. Ancestors are left as they are, so the node can
     * still be non-editable afterwards.
     */
    public final void unsetReadOnly()
    {
        readOnly = false;

        Node child = first;
        for (; child != null; child = child.getNextSibling()) {
            if (child instanceof Tree) {
                ((Tree) child).unsetReadOnly(); // recursive
            }
        }
    }

    /**
     * Returns the first read-only node met in a pre-order walk of this sub-tree, or null if there
     * is none; a read-only node is returned without searching below it.
     */
    public final Tree findReadOnlyDescendant()
    {
        if (readOnly) {
            // The top of the sub-tree.
            return this;
        }

        Node child = first;
        for (; child != null; child = child.getNextSibling()) {
            if (child instanceof Tree) {
                Tree ro = ((Tree) child).findReadOnlyDescendant(); // recurs
                if (ro != null) {
                    return ro;
                }
            }
        }

        return null;
    }

    /**
     * Sets only this node's flag, unlike unsetReadOnly, which also clears descendants.
     */
    public final void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public final boolean isReadOnly()
    {
        return readOnly;
    }

    // ------------------------------------------------------------------------

    public final void appendChild(Node child)
    {
        insertChild(null, child);
    }

    /**
     * Inserts child just before before, or appends it when before is null. child must be detached
     * and before must be a child of this node; otherwise IllegalArgumentException is thrown before
     * anything changes.
     */
    public void insertChild(Node before, Node child)
    {
        if (!child.isDetached()) {
            throw new IllegalArgumentException("added already attached");
        }

        Node prev;

        if (before == null) {
            // Appending means the new node follows the current last child, found by walking the
            // whole list.
            prev = getLastChild();
        } else {
            if (before.getParent() != this) {
                throw new IllegalArgumentException("before not a child");
            }

            prev = before.getPreviousSibling();
        }

        if (prev != null)
            prev.setNext(child);

        if (before != null)
            before.setPrevious(child);

        // Done after the neighbours point at child, so all three links agree once child is
        // attached.
        child.setAttached(this, prev, before);

        // Covers two cases: inserting before the head (first == before), and appending to an empty
        // list, where first and before are both null. Appending to a non-empty list leaves first
        // alone, because first is then not null.
        if (this.first == before) {
            this.first = child;
        }
    }

    public final void removeChild(Node child)
    {
        replaceChild(child, null);
    }

    /**
     * Puts with in child's place between the same neighbours, or just removes child when with is
     * null. child must belong to this node and with must be detached; each is checked with
     * IllegalArgumentException.
     */
    public void replaceChild(Node child, Node with)
    {
        if (child.getParent() != this) {
            throw new IllegalArgumentException("removed not a child");
        }

        // The neighbours are read before child is detached so that the list can be relinked around
        // it.
        Node prev = child.getPreviousSibling();
        Node next = child.getNextSibling();

        if (with == null) {
            child.setDetached();
            if (prev != null)
                prev.setNext(next);
            if (next != null)
                next.setPrevious(prev);

            // Removing the head makes its successor, possibly null, the new head.
            if (child == this.first) {
                this.first = next;
            }
        } else {
            if (!with.isDetached()) {
                throw new IllegalArgumentException("added already attached");
            }

            // The check on with comes first, so a rejected replacement leaves child attached and
            // the list unchanged.
            child.setDetached();
            if (prev != null)
                prev.setNext(with);
            if (next != null)
                next.setPrevious(with);

            with.setAttached(this, prev, next);

            if (child == this.first) {
                this.first = with;
            }
        }
    }

    public final Node getFirstChild()
    {
        return first;
    }

    public final Node getLastChild()
    {
        Node rv = null;
        Node child = first;
        for (; child != null; child = child.getNextSibling()) {
            rv = child;
        }
        return rv;
    }

    public final int getChildCount()
    {
        int rv = 0;
        Node child = first;
        for (; child != null; child = child.getNextSibling()) {
            ++rv;
        }
        return rv;

    }

    public final boolean hasNoChildren()
    {
        return first == null;
    }

    /**
     * Walks from the head counting positions; an index that is negative or not below the child
     * count gives null rather than an exception.
     */
    public final Node getChild(int index)
    {
        int count = 0;
        Node child = first;
        for (; child != null; child = child.getNextSibling()) {
            if (count == index) {
                return child;
            }
            ++count;
        }

        return null;
    }

    /**
     * Compares by identity, not equals; gives -1 when node is not a child of this one.
     */
    public final int indexOfChild(Node node)
    {
        int index = 0;
        Node child = first;
        for (; child != null; child = child.getNextSibling()) {
            if (child == node) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    public final Node[] getChildren()
    {
        // Counts in one pass and fills in a second, so the array has exactly one slot per child.
        Node[] children = new Node[getChildCount()];

        int index = 0;
        Node child = first;
        for (; child != null; child = child.getNextSibling()) {
            children[index++] = child;
        }

        return children;
    }

    public final void removeAllChildren()
    {
        Node child = first;
        Node next;

        for (; child != null; child = next) {
            // The successor is saved before removal so the walk does not depend on the removed
            // child's links.
            next = child.getNextSibling();
            removeChild(child);
        }
    }

    // ------------------------------------------------------------------------

    void setDocument(Document doc, int priority)
    {
        // Records the document and priority on this node, then passes them to every child,
        // recursing through sub-trees.
        super.setDocument(doc, priority);

        Node child = first;
        for (; child != null; child = child.getNextSibling()) {
            child.setDocument(doc, priority); // recursive
        }
    }

    // ------------------------------------------------------------------------

    // null value means undefined

    public Object putProperty(Object key, Object value)
    {
        if (properties == null) {
            properties = new LinearHashtable();
        }

        return properties.put(key, value);
    }

    public Object removeProperty(Object key)
    {
        if (properties == null) {
            return null;
        }

        Object rv = properties.remove(key);
        // Dropping the empty table lets getPropertyCount, getProperties and the lookups take their
        // null shortcut again.
        if (properties.size() == 0) {
            properties = null;
        }

        return rv;
    }

    public void removeAllProperties()
    {
        properties = null;
    }

    public boolean hasProperty(Object key)
    {
        // A key mapped to null counts as absent, matching the rule that a null value means
        // undefined.
        return properties == null ? false : (properties.get(key) != null);
    }

    public Object getProperty(Object key)
    {
        return properties == null ? null : properties.get(key);
    }

    public int getPropertyCount()
    {
        return properties == null ? 0 : properties.size();
    }

    public Enumeration getProperties()
    {
        if (properties == null) {
            // One shared empty enumeration serves every node without properties, so none needs a
            // table of its own.
            return Tree.NO_PROPERTY_ENUMERATION;
        } else {
            return new PropertyEnumeration(properties);
        }
    }

    /**
     * Yields each entry as a two-element array holding the key and then its value.
     */
    private static class PropertyEnumeration implements Enumeration {
        private LinearHashtable properties;
        private Enumeration keys;
        /**
         * A single array is reused for every element: each nextElement overwrites the previous
         * pair, so callers must copy it before advancing.
         */
        private Object[] keyValuePair;

        public PropertyEnumeration(LinearHashtable properties)
        {
            keyValuePair = new Object[2];

            this.properties = properties;
            keys = properties.keys();
        }

        @Override
        public boolean hasMoreElements()
        {
            return keys.hasMoreElements();
        }

        @Override
        public Object nextElement()
        {
            // Keys are cast to String, so this enumeration expects properties stored under String
            // keys.
            String key = (String) keys.nextElement();
            keyValuePair[0] = key;
            keyValuePair[1] = properties.get(key);
            return keyValuePair;
        }
    }

    private static final Enumeration NO_PROPERTY_ENUMERATION = new PropertyEnumeration(
            new LinearHashtable());

    // Looks up a property in this node and then in parent, etc.
    public Object lookupProperty(Object key)
    {
        Tree n = this;

        // The nearest node wins, starting with this one; nodes whose table lacks key or maps it to
        // null are passed over, and null comes back if no node up to the root has a value.
        for (; n != null; n = n.parent) {
            if (n.properties != null) {
                Object value = n.properties.get(key);
                if (value != null) {
                    return value;
                }
            }
        }

        return null;
    }

    public boolean containsProperty(Object key)
    {
        return findPropertyInTree(key) != null;
    }

    /**
     * Pre-order search of this node and its Element descendants; children that are Trees but not
     * Elements are neither searched nor descended into. The first non-null value found is
     * returned.
     */
    public Object findPropertyInTree(Object key)
    {
        Object value;

        value = getProperty(key);
        if (value != null) {
            return value;
        }

        Node child = first;
        Object result;

        for (; child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                result = ((Element) child).findPropertyInTree(key); // recurs.
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    public void removePropertyFromTree(Object key)
    {
        // Removes key here and from every Element descendant, following the same traversal as
        // findPropertyInTree.
        removeProperty(key);

        Node child = first;

        for (; child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                ((Element) child).removePropertyFromTree(key); // recursive
            }
        }
    }

    // ------------------------------------------------------------------------

    /*
     * LOCATION_INFO
     */

    public void putLocationInfo(String location, boolean xmlBase)
    {
        // Stored under the fixed LOCATION_INFO key that getLocation and getBase look for; the flag
        // decides what a relative location is resolved against.
        LocationInfo info = new LocationInfo(location, xmlBase);
        putProperty("LOCATION_INFO", info);
    }

    /**
     * Returns the URL of the nearest node, from this one upward, that has LOCATION_INFO, or null
     * if none does. An absolute location is used as is; a relative one is resolved against the
     * parent's base when xmlBaseAware is set, else the parent's location. For example 'ch1.xml'
     * against a URL ending in '/book/main.xml' gives one ending in '/book/ch1.xml'. If no URL can
     * be built, null is returned without looking further up.
     */
    public URL getLocation()
    {
        Tree n = this;

        while (n != null) {
            Tree parent = n.getParent();
            LocationInfo info = (LocationInfo) n
                    .getProperty("LOCATION_INFO");

            if (info != null) {
                URL url = null;
                try {
                    // URL(String) throws for a string without a scheme, which is how a relative
                    // location is told apart here.
                    url = new URL(info.location);
                } catch (MalformedURLException ignored) {
                }

                if (url == null && parent != null) {
                    URL base = (info.xmlBaseAware ? parent.getBase()
                            : parent.getLocation());
                    if (base != null) {
                        try {
                            url = new URL(base, info.location);
                        } catch (MalformedURLException ignored) {
                        }
                    }
                }

                return url;
            }

            n = parent;
        }

        return null;
    }

    /**
     * Walks upward. At each Element, an attribute named by Name.XML_BASE wins, resolved against
     * the parent's base if relative; otherwise a node with LOCATION_INFO ends the walk with its
     * location. On the same node the attribute is checked first. Returns null when neither is
     * found up to the root.
     */
    public URL getBase()
    {
        Tree n = this;

        for (; n != null; n = n.getParent()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                String href = e.getAttribute(Name.XML_BASE);
                if (href != null) {
                    URL url = null;
                    try {
                        url = new URL(href);
                    } catch (MalformedURLException ignored) {
                    }

                    if (url == null) {
                        Tree parent = n.getParent();
                        if (parent != null) {
                            URL base = parent.getBase();
                            if (base != null) {
                                try {
                                    url = new URL(base, href);
                                } catch (MalformedURLException ignored) {
                                }
                            }
                        }
                    }

                    // Returned even when null: a base that cannot be resolved does not fall back
                    // to higher ancestors.
                    return url;
                }
            }

            if (n.hasProperty("LOCATION_INFO")) {
                return n.getLocation();
            }
        }

        return null;
    }

    // ------------------------------------------------------------------------
    // XMLDOM compatibility.
    // ------------------------------------------------------------------------

    public XNode firstChild()
    {
        // The cast requires every child to be an XNode; an empty list gives null.
        return (XNode) getFirstChild();
    }

    public XNode lastChild()
    {
        return (XNode) getLastChild();
    }

    public URL location()
    {
        return getLocation();
    }
}
