/*
 * An XPath attribute node held as a loose record of element, name and value. Navigation yields
 * only the element, as parent, and document, location and namespace prefixes all come from that
 * element. Identity rests on the element and name objects, not on the value.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;

import java.net.URL;
import java.util.Enumeration;

/**
 * An attribute of an element, as seen by XPath (node type 6). Setting its fields
 * does not change the element.
 */
public final class Attribute implements XNode
{
    public Element element;
    public Name name;
    public String value;

    public Attribute() {}

    public Attribute(Element element, Name name, String value)
    {
        this.element = element;
        this.name = name;
        this.value = value;
    }

    public Attribute copy()
    {
        return new Attribute(element, name, value);
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof Attribute))
            return false;
        Attribute a = (Attribute) other;
        // Compares by reference, so two records of one attribute are equal even when their values
        // differ, while names that are equal but distinct objects do not match.
        return element == a.element && name == a.name;
    }

    public int hashCode()
    {
        // Hashes the same two references that equals compares, so equal attributes get equal hash
        // codes.
        return System.identityHashCode(element) ^ System.identityHashCode(name);
    }

    // XNode

    public int type()
    {
        return 6;
    }

    public XNode document()
    {
        return (element == null) ? null : element.getDocument();
    }

    public XNode parent()
    {
        return element;
    }

    public XNode following()
    {
        return null;
    }

    public XNode preceding()
    {
        return null;
    }

    public XNode firstChild()
    {
        return null;
    }

    public XNode lastChild()
    {
        return null;
    }

    public Name name()
    {
        return name;
    }

    public String data()
    {
        return value;
    }

    public NamespacePrefixMap namespacePrefixMap()
    {
        // The owning element serves as the prefix map, so the prefixes in scope are those of the
        // element, or null when element is unset.
        return element;
    }

    public Enumeration attributes()
    {
        return null;
    }

    public String attributeValue(Name name)
    {
        return null;
    }

    public URL location()
    {
        return (element == null) ? null : element.getLocation();
    }

    public XNode deepCopy()
    {
        return copy();
    }

    public int compareTo(Object other)
    {
        return Node.compare(this, (XNode) other);
    }
}
