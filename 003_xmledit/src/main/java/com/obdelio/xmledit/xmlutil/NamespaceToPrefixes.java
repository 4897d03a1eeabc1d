package com.obdelio.xmledit.xmlutil;

/**
 * Maps namespaces to namespace prefixes.
 */
public interface NamespaceToPrefixes {
    /** The prefixes of {@link Namespace#XML}. */
    String[] XML_PREFIXES = { "xml" };

    /**
     * Returns the prefixes of <code>namespace</code>, the preferred one first
     * ("" for the default namespace), or null if it has none.
     */
    String[] namespaceToPrefixes(Namespace namespace);
}
