/*
 * Parses and prints one path step, held as an axis code, a test code and, for name or namespace
 * tests, the tested Name or Namespace. fromString trims the text, strips an axis prefix and then
 * picks the test, returning null for text it cannot read. toString writes the step back in
 * abbreviated form where it can.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.Serializable;

/**
 * One step of a {@link Path}.
 * Axes: 0 self, 1 descendant-or-self, 2 child, 3 attribute.
 * Tests: 0 any node, 1 any element (or attribute), 2 name, 3 namespace.
 */
public final class Step implements Serializable
{
    public int axis;
    public int test;
    /** The tested name (test 2). */
    public Name name;
    /** The tested namespace (test 3). */
    public Namespace namespace;

    public Step() {}

    public static Step fromString(String string, PrefixToNamespace ptn)
    {
        return fromString(string, ptn, false);
    }

    /**
     * Parses ".", "node()", "*", "<i>name</i>", "<i>prefix</i>:*", optionally after
     * "child::", "self::", "attribute::" or "@".
     *
     * @param lenient an undeclared prefix gives a name with no namespace whose
     * local part is the qualified name, instead of a failure
     * @return the step, or null if <code>string</code> is not a step
     */
    public static Step fromString(String string, PrefixToNamespace ptn,
                                  boolean lenient)
    {
        String s = string.trim();
        Step step = new Step();
        // Child is the default axis: "foo" gives axis 2, test 2.
        step.axis = 2;

        // A bare "." is self::node(); test stays at its default 0.
        if (s.equals(".")) {
            step.axis = 0;
            return step;
        }
        if (s.startsWith("@")) {
            step.axis = 3;
            s = s.substring(1);
        } else if (s.startsWith("attribute::")) {
            step.axis = 3;
            // 11 is the length of "attribute::", as 7 and 6 below are those of "child::" and
            // "self::".
            s = s.substring(11);
        } else if (s.startsWith("child::")) {
            s = s.substring(7);
        } else if (s.startsWith("self::")) {
            step.axis = 0;
            s = s.substring(6);
        }

        if (s.equals("node()")) {
            step.test = 0;
        } else if (s.equals("*")) {
            step.test = 1;
        } else if (s.endsWith(":*")) {
            // Drops the trailing ":*": "svg:*" gives prefix "svg", which must be an NCName.
            String prefix = s.substring(0, s.length()-2);
            if (!XMLUtil.isNCName(prefix))
                return null;
            // The xml prefix maps to the XML namespace without consulting ptn. Any other prefix
            // needs ptn, and an unbound prefix makes the whole step fail.
            step.namespace = "xml".equals(prefix) ? Namespace.XML :
                ((ptn == null) ? null : ptn.prefixToNamespace(prefix));
            if (step.namespace == null)
                return null;
            step.test = 3;
        } else {
            step.test = 2;
            step.name = Name.parse(s, true, ptn);
            // In lenient mode a well-formed but unresolvable name such as "p:q" becomes a name
            // with no namespace and local part "p:q".
            if (step.name == null && lenient && XMLUtil.isName(s))
                step.name = Name.get(s);
            if (step.name == null)
                return null;
        }
        return step;
    }

    public int getAxis()
    {
        return axis;
    }

    public int getTest()
    {
        return test;
    }

    public Name getTestedName()
    {
        return name;
    }

    public Namespace getTestedNamespace()
    {
        return namespace;
    }

    public boolean equals(Object object)
    {
        if (!(object instanceof Step))
            return false;
        Step step = (Step) object;
        // Name and namespace are compared with ==, so equal steps need the very same objects.
        return axis == step.axis && test == step.test && name == step.name &&
            namespace == step.namespace;
    }

    public int hashCode()
    {
        // The hash uses only axis and test, which equal steps share, so it agrees with equals.
        return axis * 7 + test;
    }

    public void toString(StringBuffer buf, NamespaceToPrefixes ntp)
    {
        // Self with node() prints ".", descendant-or-self with node() prints nothing, and child
        // adds no axis text.
        switch (axis) {
        case 0:
            buf.append(test == 0 ? "." : "self::");
            if (test == 0)
                return;
            break;
        case 1:
            if (test == 0)
                return;
            buf.append("descendant-or-self::");
            break;
        case 3:
            buf.append('@');
            break;
        }

        switch (test) {
        case 0:
            buf.append("node()");
            break;
        case 1:
            buf.append('*');
            break;
        case 2:
            buf.append(name.format(axis == 3, ntp));
            break;
        case 3:
            // Takes the first non-empty prefix bound to the namespace. With none, or with ntp null
            // as in toString(), it writes the URI in braces, giving "{uri}:*".
            String[] prefixes = (ntp == null) ? null : ntp.namespaceToPrefixes(namespace);
            String prefix = null;
            for (int i = 0; prefixes != null && i < prefixes.length; ++i) {
                if (prefixes[i].length() > 0) {
                    prefix = prefixes[i];
                    break;
                }
            }
            buf.append((prefix == null) ? "{" + namespace.getURI() + "}" : prefix);
            buf.append(":*");
            break;
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        toString(buf, null);
        return buf.toString();
    }
}
