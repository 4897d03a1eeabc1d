package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

/**
 * The names of a namespace (RELAX NG nsName) or, when namespace is null, any name (anyName),
 * except the names of an optional name class.
 */
final class NsNameClass extends NameClassBase
{
    public Namespace namespace; // null means any namespace
    public NameClassBase except; // may be null

    public NsNameClass(Namespace namespace, NameClassBase except)
    {
        this.namespace = namespace;
        this.except = except;
    }

    public boolean containsName(Name name)
    {
        return ((namespace == null || name.getNamespace() == namespace) &&
                (except == null || !except.containsName(name)));
    }

    public boolean containsAnyName()
    {
        return (namespace == null && except == null);
    }

    public void toLabel(boolean noEmptyPrefix,
                        NamespaceToPrefixes namespaceToPrefixes,
                        StringBuffer buffer)
    {
        // The prefix of the namespace is found by formatting a name of it.
        if (namespace == null) {
            buffer.append('*');
        } else {
            String label =
                Name.get(namespace, "x").format(noEmptyPrefix, namespaceToPrefixes);
            buffer.append(label.substring(0, label.length()-1));
            buffer.append('*');
        }

        if (except != null) {
            buffer.append(" - (");
            except.toLabel(noEmptyPrefix, namespaceToPrefixes, buffer);
            buffer.append(')');
        }
    }

    public int hashCode()
    {
        return ((namespace == null ? 0 : namespace.hashCode()) ^
                (except == null ? 1 : except.hashCode()));
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof NsNameClass)) {
            return false;
        }

        NsNameClass nc = (NsNameClass) other;
        return (nc.namespace == namespace &&
                (except == null ? nc.except == null : except.equals(nc.except)));
    }
}
