package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;

import java.net.URL;
import java.util.Enumeration;

/**
 * The node view used by XPath: implemented by {@link Node} and
 * {@link Attribute}. Nodes compare in document order.
 */
public interface XNode extends Comparable
{
    /**
     * Returns the node type: the Node constants, or 6 for an attribute.
     */
    int type();

    /**
     * Returns the document containing this node, or null if it is detached.
     */
    XNode document();

    /**
     * Returns the parent node (the element of an attribute), or null.
     */
    XNode parent();

    /**
     * Returns the next sibling, or null.
     */
    XNode following();

    /**
     * Returns the previous sibling, or null.
     */
    XNode preceding();

    XNode firstChild();

    XNode lastChild();

    /**
     * Returns the name of an element or attribute, the target of a processing
     * instruction, null otherwise.
     */
    Name name();

    /**
     * Returns the character data of a text, comment or processing instruction, the
     * value of an attribute, null otherwise.
     */
    String data();

    NamespacePrefixMap namespacePrefixMap();

    /**
     * Returns the attributes (Attribute objects) of an element, null otherwise.
     */
    Enumeration attributes();

    String attributeValue(Name name);

    /**
     * Returns the URL of the entity containing this node, or null.
     */
    URL location();

    /**
     * Returns a detached deep copy of this node.
     */
    XNode deepCopy();
}
