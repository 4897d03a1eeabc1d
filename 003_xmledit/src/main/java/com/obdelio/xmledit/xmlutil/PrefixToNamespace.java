package com.obdelio.xmledit.xmlutil;

/**
 * Maps namespace prefixes to namespaces.
 */
public interface PrefixToNamespace {
    /**
     * Returns the namespace of <code>prefix</code> ("" for the default
     * namespace), or null if it is not declared.
     */
    Namespace prefixToNamespace(String prefix);
}
