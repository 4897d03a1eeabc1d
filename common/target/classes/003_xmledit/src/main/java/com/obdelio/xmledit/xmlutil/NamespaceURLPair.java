package com.obdelio.xmledit.xmlutil;

import java.net.URL;

/**
* Keeps pairs of the form Namespace → URL.
*
* <p>
* A Namespace maps to the URL (systemId) of a resource.
*/
public final class NamespaceURLPair {
    /**
    * A Namespace.
    */
    public Namespace namespace;

    /**
    * A URL (systemId).
    */
    public URL url;

    /**
    * Constructs a new NamespaceURLPair.
    */
    public NamespaceURLPair(Namespace namespace, URL url) {
        // Neither argument is checked. Either may be null, and toString then prints "null" for it.
        this.namespace = namespace;
        this.url = url;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("NamespaceURLPair[namespace=\"");
        buffer.append(namespace);
        buffer.append("\", url=\"");
        buffer.append(url);
        buffer.append("\"]");
        return buffer.toString();
    }
}
