package com.obdelio.xmledit.xmlutil;

import java.util.ArrayList;

/**
 * A one-to-one map between namespaces and their preferred prefixes, plus an
 * optional default namespace.
 */
public final class PreferredPrefix implements NamespacePrefixMap {
    private ArrayList entries = new ArrayList();
    private Namespace defaultNamespace;

    public PreferredPrefix() {}

    /**
     * Adds the entries in order; an entry with prefix "" sets the default
     * namespace.
     */
    public PreferredPrefix(PrefixEntry[] prefixes) {
        for (int i = 0; i < prefixes.length; ++i) {
            if (prefixes[i].prefix.length() == 0)
                defaultNamespace = prefixes[i].namespace;
            else
                add(prefixes[i].namespace, prefixes[i].prefix);
        }
    }

    private PrefixEntry find(Namespace namespace) {
        for (int i = entries.size()-1; i >= 0; --i) {
            PrefixEntry e = (PrefixEntry) entries.get(i);
            if (e.namespace == namespace)
                return e;
        }
        return null;
    }

    /**
     * Gives <code>namespace</code> a prefix unless it has one. The prefix is made
     * unique by appending a number if another namespace uses it.
     *
     * @return the prefix of <code>namespace</code>
     */
    public String add(Namespace namespace, String prefix) {
        PrefixEntry e = find(namespace);
        if (e != null)
            return e.prefix;
        String unique = prefix;
        for (int i = 1; get(unique) != null; ++i)
            unique = prefix + i;
        entries.add(new PrefixEntry(unique, namespace));
        return unique;
    }

    /**
     * Removes <code>namespace</code> (and clears the default namespace if it is
     * this one).
     *
     * @return its former prefix, or null
     */
    public String remove(Namespace namespace) {
        PrefixEntry e = find(namespace);
        if (defaultNamespace == namespace)
            defaultNamespace = null;
        if (e == null)
            return null;
        entries.remove(e);
        return e.prefix;
    }

    public String get(Namespace namespace) {
        PrefixEntry e = find(namespace);
        return (e == null) ? null : e.prefix;
    }

    public Namespace get(String prefix) {
        for (int i = entries.size()-1; i >= 0; --i) {
            PrefixEntry e = (PrefixEntry) entries.get(i);
            if (e.prefix.equals(prefix))
                return e.namespace;
        }
        return null;
    }

    public int size() {
        return entries.size();
    }

    /**
     * Returns copies of the entries, in the order of addition.
     */
    public PrefixEntry[] getAll() {
        PrefixEntry[] all = new PrefixEntry[entries.size()];
        for (int i = 0; i < all.length; ++i) {
            PrefixEntry e = (PrefixEntry) entries.get(i);
            all[i] = new PrefixEntry(e.prefix, e.namespace);
        }
        return all;
    }

    public Namespace getDefaultNamespace() {
        return defaultNamespace;
    }

    public void setDefaultNamespace(Namespace namespace) {
        defaultNamespace = namespace;
    }

    public Namespace prefixToNamespace(String prefix) {
        if (prefix.length() == 0)
            return defaultNamespace;
        return "xml".equals(prefix) ? Namespace.XML : get(prefix);
    }

    public String[] namespaceToPrefixes(Namespace namespace) {
        if (namespace == Namespace.XML)
            return XML_PREFIXES;
        String prefix = get(namespace);
        if (namespace == defaultNamespace)
            return (prefix == null) ? new String[] { "" } : new String[] { "", prefix };
        return (prefix == null) ? null : new String[] { prefix };
    }
}
