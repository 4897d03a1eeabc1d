/*
 * Holds a union of location paths parsed from text separated by '|', each parsed and evaluated by
 * Path. Selection runs every path from the given document or element and merges the results with
 * union, which drops nodes equal to ones already found. match succeeds when any path matches.
 * equals compares the paths in order, while sameAs ignores their order.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.io.Serializable;

/**
 * small subset of xpath
 */
public final class XPath implements XNodeSelector, Serializable {
    /**
     * Never empty once built by fromString, which returns null instead of creating an XPath with
     * no paths.
     */
    private Path[] paths;

    private XPath()
    {
    }

    public static XPath fromString(String s, PrefixToNamespace ptn)
    {
        return fromString(s, ptn, false);
    }

    /**
     * Splits on '|', trims each part and parses the non-blank ones; returns null if any part fails
     * to parse or if all are blank. Example: the parts 'a', ' ' and 'b' give count 2, so the
     * three-slot array is cut down to two.
     */
    public static XPath fromString(
        String s, PrefixToNamespace ptn, boolean forDom)
    {
        String[] paths = StringUtil.split(s, '|');
        Path[] tmp = new Path[paths.length];

        String s1;
        int count;

        count = 0;
        for (int i = 0; i < paths.length; ++i) {
            s1 = paths[i].trim();
            if (s1.length() != 0) {
                tmp[count] = Path.fromString(s1, ptn, forDom);
                if (tmp[count] == null) {
                    return null;
                }

                ++count;
            }
        }

        if (count == 0) {
            return null;
        }

        XPath path = new XPath();

        if (count != tmp.length) {
            path.paths = new Path[count];
            System.arraycopy(tmp, 0, path.paths, 0, count);
        } else {
            path.paths = tmp;
        }

        return path;
    }

    public Path[] getPaths()
    {
        return paths;
    }

    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof XPath)) {
            return false;
        }

        XPath p = (XPath) o;

        if ((this.paths == null || p.paths == null)) {
            return this.paths == p.paths;
        }

        int n = this.paths.length;
        if (n != p.paths.length) {
            return false;
        }

        for (int i = 0; i < n; ++i) {
            if (!this.paths[i].equals(p.paths[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Like equals but ignores order: each path must match a distinct path of p, and matched
     * entries are nulled in a copy so none is used twice. For example A|B is the same as B|A, but
     * A|A is not the same as A|B.
     */
    public boolean sameAs(XPath p)
    {
        if (p == null) {
            return false;
        }

        if ((this.paths == null || p.paths == null)) {
            return this.paths == p.paths;
        }

        int n = this.paths.length;
        if (n != p.paths.length) {
            return false;
        }

        // With a single path order cannot matter, so no copy is made.
        if (n == 1) {
            return this.paths[0].equals(p.paths[0]);
        }

        Path[] tmp = p.paths.clone();

        for (int i = 0; i < n; ++i) {
            Path q = this.paths[i];
            boolean found = false;

            for (int j = 0; j < n; ++j) {
                if (tmp[j] == null) {
                    continue;
                }

                if (q.equals(tmp[j])) {
                    found = true;
                    tmp[j] = null;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    public String toString(NamespaceToPrefixes ntp)
    {
        // Joins the paths with '|', each path writing itself into the shared buffer using prefixes
        // from ntp.
        StringBuffer sbuf = new StringBuffer();

        for (int i = 0; i < paths.length; ++i) {
            if (i > 0) {
                sbuf.append('|');

            }
            paths[i].toString(sbuf, ntp);
        }

        return sbuf.toString();
    }

    public XNode[] select(Document ref)
    {
        return select(ref, false);
    }

    public XNode[] select(Document ref, boolean forDom)
    {
        // EMPTY_SET is compared by identity to spot the first non-empty result, which is kept
        // without copying; later results are merged into it with union. If no path selects
        // anything, the shared empty array is returned.
        XNode[] selection = XPath.EMPTY_SET;

        for (int i = 0; i < paths.length; ++i) {
            XNode[] s = paths[i].select(ref, forDom);
            if (s == null || s.length == 0) {
                continue;
            }

            if (selection == XPath.EMPTY_SET) {
                selection = s;
            } else {
                selection = XPath.union(selection, s);
            }
        }

        return selection;
    }

    public XNode[] select(Element ref)
    {
        return select(ref, false);
    }

    public XNode[] select(Element ref, boolean forDom)
    {
        XNode[] selection = XPath.EMPTY_SET;

        for (int i = 0; i < paths.length; ++i) {
            XNode[] s = paths[i].select(ref, forDom);
            if (s == null || s.length == 0) {
                continue;
            }

            if (selection == XPath.EMPTY_SET) {
                selection = s;
            } else {
                selection = XPath.union(selection, s);
            }
        }

        return selection;
    }

    private static final XNode[] EMPTY_SET = new XNode[0];

    /**
     * Concatenates set1 with those nodes of set2 not equal to any node of set1, keeping their
     * order. Each set2 node is checked only against set1's entries, so repeats within set2 are
     * kept. Example: [a,b] and [b,c] fill three of four slots and give [a,b,c].
     */
    public static XNode[] union(XNode[] set1, XNode[] set2)
    {
        int n1 = set1.length;
        int n2 = set2.length;

        XNode[] tmp = new XNode[n1 + n2];
        System.arraycopy(set1, 0, tmp, 0, n1);

        int count = n1;
        XNode n;

        for (int i = 0; i < n2; ++i) {
            n = set2[i];

            boolean duplicate = false;

            for (int j = 0; j < n1; ++j) {
                if (n.equals(tmp[j])) {
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) {
                tmp[count++] = n;
            }
        }

        XNode[] result = null;

        // The array is trimmed only when some nodes were dropped as duplicates.
        if (count != tmp.length) {
            result = new XNode[count];
            System.arraycopy(tmp, 0, result, 0, count);
        } else {
            result = tmp;
        }

        return result;
    }

    public boolean match(XNode n)
    {
        for (int i = 0; i < paths.length; ++i) {
            if (paths[i].match(n)) {
                return true;
            }
        }

        return false;
    }
}
