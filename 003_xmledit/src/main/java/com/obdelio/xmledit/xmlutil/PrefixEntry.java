/*
 * Holds one prefix and namespace pair; two entries are equal when the prefix strings are equal and
 * the namespace is the very same object, and they sort by prefix before namespace.
 */
package com.obdelio.xmledit.xmlutil;

import java.io.Serializable;

/**
 * A namespace prefix ("" for the default namespace) and its namespace.
 */
public final class PrefixEntry implements Comparable, Serializable {
    public String prefix;
    public Namespace namespace;

    public PrefixEntry(String prefix, Namespace namespace) {
        this.prefix = prefix;
        this.namespace = namespace;
    }

    public boolean equals(Object other) {
        if (!(other instanceof PrefixEntry))
            return false;
        PrefixEntry e = (PrefixEntry) other;
        return prefix.equals(e.prefix) && namespace == e.namespace;
    }

    public int hashCode() {
        // Uses identity hashing for the namespace so that the hash agrees with the == test in
        // equals.
        return prefix.hashCode() ^ System.identityHashCode(namespace);
    }

    /**
     * Orders by prefix, then by namespace URI.
     */
    public int compareTo(Object other) {
        PrefixEntry e = (PrefixEntry) other;
        int diff = prefix.compareTo(e.prefix);
        return (diff != 0) ? diff : namespace.compareTo(e.namespace);
    }
}
