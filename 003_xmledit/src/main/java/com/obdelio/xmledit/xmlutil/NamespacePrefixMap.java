package com.obdelio.xmledit.xmlutil;

/**
 * Maps namespace prefixes to namespaces, and back.
 */
public interface NamespacePrefixMap extends PrefixToNamespace, NamespaceToPrefixes {
}
