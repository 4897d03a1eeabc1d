package com.obdelio.xmledit.xmlutil;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * A qualified Name which is composed of a local part and a Namespace.
 *
 * <p>There is only one instance of a Name for a combination of local
 * part and Namespace.
 */
public final class Name implements Serializable {
    /**
     * Lookup key for the interning table. Namespaces are compared by identity and hashed with
     * identityHashCode, which only works if each namespace URI maps to a single Namespace
     * instance.
     */
    private static final class NameKey {
        public Namespace namespace;
        public String localPart;

        public NameKey(Namespace namespace, String localPart) {
            this.namespace = namespace;
            this.localPart = localPart;
        }

        public boolean equals(Object object) {
            if (object != null && object instanceof NameKey) {
                NameKey nameKey = (NameKey) object;
                return this.namespace == nameKey.namespace &&
                    this.localPart.equals(nameKey.localPart);
            } else
                return false;
        }

        public int hashCode() {
            return System.identityHashCode(this.namespace) ^
                this.localPart.hashCode();
        }
    }

    /**
     * Maps each (Namespace, localPart) key to the one Name instance for it. This is what makes
     * equals by identity valid.
     */
    private static Hashtable names = new Hashtable();
    /**
     * Mutable key that get overwrites on every lookup. It is never stored in the table itself.
     */
    private static NameKey probe = new NameKey(null, null);

    private Namespace namespace;
    private String localPart;

    /**
    * Namespace-qualified "lang" attribute in XML namespace.
    */
    public static Name XML_LANG;

    /**
    * Namespace-qualified "space" attribute in XML namespace.
    */
    public static Name XML_SPACE;

    /**
    * Namespace-qualified "base" attribute in XML namespace.
    */
    public static Name XML_BASE;

    /**
    * Namespace-qualified "id" attribute in XML namespace.
    */
    public static Name XML_ID;

    /**
    * Namespace-qualified "type" attribute in XSI namespace.
    */
    public static Name XSI_TYPE;

    /**
    * Namespace-qualified "nil" attribute in XSI namespace.
    */
    public static Name XSI_NIL;

    /**
    * Namespace-qualified "schemaLocation" attribute in XSI namespace.
    */
    public static Name XSI_SCHEMA_LOCATION;

    /**
    * Namespace-qualified "noNamespaceSchemaLocation" attribute in XSI namespace.
    */
    public static Name XSI_NO_NAMESPACE_SCHEMA_LOCATION;

    /**
    * Namespace-qualified "include" element in XInclude namespace.
    */
    public static Name XI_INCLUDE;

    /**
    * Namespace-qualified "fallback" element in XInclude namespace.
    */
    public static Name XI_FALLBACK;

    static {
        // This block must stay after the names and probe declarations. Static initializers run in
        // textual order, and Name.get would otherwise find names or probe still null.
        XML_LANG  = Name.get(Namespace.XML, "lang");
        XML_SPACE = Name.get(Namespace.XML, "space");
        XML_BASE  = Name.get(Namespace.XML, "base");
        XML_ID  = Name.get(Namespace.XML, "id");

        XSI_TYPE  = Name.get(Namespace.XSI, "type");
        XSI_NIL  = Name.get(Namespace.XSI, "nil");
        XSI_SCHEMA_LOCATION = Name.get(Namespace.XSI, "schemaLocation");
        XSI_NO_NAMESPACE_SCHEMA_LOCATION = Name.get(Namespace.XSI,
            "noNamespaceSchemaLocation");

        XI_INCLUDE  = Name.get(Namespace.XI, "include");
        XI_FALLBACK = Name.get(Namespace.XI, "fallback");
    }

    /**
    * Gets a Name for a local part and the default "none"
    * Namespace.
    */
    public static Name get(String localPart) {
        return get(Namespace.NONE, localPart);
    }

    /**
    * Gets a Name for a local part and Namespace URI.
    *
    */
    public static Name get(String namespaceURI, String localPart) {
        return get(Namespace.get(namespaceURI), localPart);
    }

    /**
    * Gets a Name for a local part and Namespace. Note that an
    * (Namespace, localPart) combination is a unique key.
    */
    public static Name get(Namespace namespace, String localPart) {
        // Both parts are required because NameKey.hashCode and equals dereference localPart, and
        // the namespace is the identity half of the key.
        if (namespace == null)
            throw new IllegalArgumentException("null namespace");

        if (localPart == null)
            throw new IllegalArgumentException("null localPart");

        synchronized (names) {
        // A single NameKey is reused for lookups.
        probe.namespace = namespace;
        probe.localPart = localPart;

        Name name = (Name) names.get(probe);
        if (name == null) {
            name = new Name(namespace, localPart);
            // A fresh key is stored rather than probe. Probe is rewritten by the next lookup,
            // which would corrupt the stored entry.
            names.put(new NameKey(namespace, localPart), name);
        }
        return name;
        }
    }

    private Name(Namespace namespace, String localPart) {
        this.namespace = namespace;
        this.localPart = localPart;
    }

    /**
    * Returns the Namespace of this.
    */
    public Namespace getNamespace() {
        return this.namespace;
    }

    /**
    * Returns the local part of this.
    */
    public String getLocalPart() {
        return this.localPart;
    }

    /**
    * True if object is this very Name.
    */
    public boolean equals(Object object) {
        // Identity is enough because get and readResolve never let two instances share the same
        // namespace and local part.
        return object == this;
    }

    /**
    * Computes an hashcode for this.
    */
    public int hashCode() {
        return System.identityHashCode(this);
    }

    /**
    * Parses a format generated by toString() to the corresponding
    * Name.
    *
    * @see #toString
    */
    public static Name fromString(String name) {
        // An empty string gives null. A null string throws NullPointerException here.
        int len = name.length();
        if (len == 0)
            return null;

        int i;

        // The last '}' ends the URI, so "{a}b}c" yields URI "a}b" and local part "c". Without a
        // closing '}', the whole string falls through to the plain-name checks.
        if (name.charAt(0) == '{' && (i = name.lastIndexOf('}')) > 0) {
            if (i + 1 == len)
                // "{...}"
                return null;

            String namespaceURI = name.substring(1, i);
            String localPart = name.substring(i + 1);

            // "{}foo" means no namespace. The local part is checked with isName here, but with
            // isNCName for a real URI.
            if (namespaceURI.length() == 0) {
                if (!XMLUtil.isName(localPart))
                    return null;
                return get(localPart);
            }

            if (namespaceURI.trim().length() == 0) // a URI that contains only
                                                   // white space is invalid
                return null;
            if (!XMLUtil.isNCName(localPart))
                return null;

            return get(namespaceURI, localPart);
        }

        // Reverses toString for Namespace.XML, so "xml:lang" gives XML_LANG.
        if (name.startsWith("xml:")) {
            String localPart = name.substring(4);
            if (!XMLUtil.isNCName(localPart))
                return null;

            // Special case: a qualified XML namespace attribute "xml:foo".
            return get(Namespace.XML, localPart);
        }

        if (!XMLUtil.isName(name))
            return null;

        // A prefix is interpreted as a local name.
        return get(name);
    }

    /**
    * Returns a string representation of this.
    *
    * <ul>
    *
    * <li>"foo" (no Namespace).
    *
    * <li>"xml:foo" in Namespace.XML.
    *
    * <li>"{uri}foo" otherwise.
    *
    * </ul>
    *
    * @see #fromString
    */
    public String toString() {
        // The output of toString is accepted by fromString and parses back to this same instance.
        if (this.namespace == Namespace.NONE)
            return this.localPart;

        if (this.namespace == Namespace.XML)
            return "xml:" + this.localPart;

        StringBuffer buffer = new StringBuffer();
        buffer.append('{');
        buffer.append(this.namespace.getURI());
        buffer.append('}');
        buffer.append(this.localPart);
        return buffer.toString();
    }

    public int compareTo(Name other) {
        // Names in the same namespace sort by local part. Otherwise the order of their namespaces
        // decides.
        if (this.namespace == other.namespace)
            return this.localPart.compareTo(other.localPart);

        return this.namespace.compareTo(other.namespace);
    }

    /**
    * Parses a qualified name into a Name.
    *
    * @param qualifiedName a qualified name of the form "prefix:localPart" or
    * simply "localPart".
    *
    * @param unprefixedNone if true and qualifiedName does not have a prefix,
    * Namespace.NONE is used as Namespace. Else,
    * prefixToNamespace.prefixToNamespace("") is used as Namespace, falling
    * back to Namespace.NONE.
    *
    * @param prefixToNamespace a corresponce prefix → Namespace. Prefix ""
    * is interpreted as "the default namespace URI".
    */
    public static Name parse(String qualifiedName, boolean unprefixedNone,
        PrefixToNamespace prefixToNamespace) {
        String prefix;
        String localPart;

        // The split is at the first colon. "a:b:c" gives local part "b:c", which fails isNCName,
        // so the result is null.
        int i = qualifiedName.indexOf(':');
        if (i < 0) {
            prefix = "";
            localPart = qualifiedName;
            if (!XMLUtil.isNCName(localPart))
                return null;
        } else {
            // ":foo" and "foo:" are rejected.
            if (i == 0 || i == qualifiedName.length() - 1)
                return null;

            prefix = qualifiedName.substring(0, i);
            localPart = qualifiedName.substring(i + 1);
            if (!XMLUtil.isNCName(prefix) || !XMLUtil.isNCName(localPart))
                return null;
        }

        // The "xml" prefix always means Namespace.XML, without consulting prefixToNamespace. An
        // unbound empty prefix falls back to NONE, but an unbound non-empty prefix makes the
        // result null.
        Namespace namespace = null;
        if (prefix.length() == 0) {
            if (unprefixedNone)
                // The QName does not have a prefix.
                namespace = Namespace.NONE;
            else {
                namespace = (prefixToNamespace == null) ? null :
                    prefixToNamespace.prefixToNamespace("");
                if (namespace == null)
                    namespace = Namespace.NONE;
            }
        } else if ("xml".equals(prefix))
            namespace = Namespace.XML;
        else {
            namespace = (prefixToNamespace == null) ? null :
                prefixToNamespace.prefixToNamespace(prefix);
            if (namespace == null)
                return null;
        }

        return Name.get(namespace, localPart);
    }

    /**
    * Formats this Name.
    *
    * @param noEmptyPrefix if true, do not use the empty prefix (the default
    * namespace) to format this Name.
    *
    * @param namespaceToPrefixes a corresponce Namespace → prefix. Prefix ""
    * is interpreted as "the default namespace URI".
    *
    * @return a qualified name which can be one of:
    * <ul>
    *
    * <li>"prefix:localPart" (a prefix is used)
    *
    * <li>"localPart" (no Namespace or the default namespace is used)
    *
    * <li>"{uri}localPart" (a generic format)
    *
    * </ul>
    */
    public String format(boolean noEmptyPrefix,
        NamespaceToPrefixes namespaceToPrefixes) {
        // NONE and XML never need a prefix lookup.
        if (this.namespace == Namespace.NONE)
            return this.localPart;

        String prefix = null;

        if (this.namespace == Namespace.XML)
            prefix = "xml";
        else {
            String prefixes[] = (namespaceToPrefixes == null) ? null :
                namespaceToPrefixes.namespaceToPrefixes(this.namespace);

            if (prefixes != null) {
                // The first acceptable prefix in array order wins. For prefixes {"", "p"},
                // noEmptyPrefix gives "p:foo"; otherwise the result is "foo".
                for (int i = 0; i < prefixes.length; i++) {
                    String p = prefixes[i];
                    if (p.length() > 0 || !noEmptyPrefix) {
                        prefix = p;
                        break;
                    }
                }
            }

            // No usable prefix: fall back to the "{uri}localPart" form.
            if (prefix == null)
                return toString(); // {uri}localPart
        }

        StringBuffer buffer = new StringBuffer();
        // The empty prefix stands for the default namespace, so only the local part is written.
        if (prefix.length() > 0) {
            buffer.append(prefix);
            buffer.append(':');
        }
        buffer.append(this.localPart);
        return buffer.toString();
    }

    /**
     * Replaces each deserialized copy with the interned instance, re-interning the Namespace by
     * URI first, so that equals by identity still holds.
     */
    private Object readResolve() throws ObjectStreamException {
        return Name.get(Namespace.get(namespace.getURI()), localPart);
    }
}
