package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A parsed style sheet: its rules, the namespace prefixes it declares and its @extension's. Rules
 * are applied in ascending specificity, then in the order they were added, so the most specific
 * and latest rule overrides the others.
 *
 * @see StyleSheetLoader
 */
public class StyleSheet implements StyleSpecs, PrefixToNamespace, NamespaceToPrefixes
{
    /**
     * An @extension: the name of a class and its parameters (null when there are none).
     */
    public static class ExtensionInfo
    {
        public String className;
        public String[] parameters;

        public ExtensionInfo(String className, String[] parameters)
        {
            this.className = className;
            this.parameters = parameters;
        }
    }

    private URL url;
    private String[] defaultMedia;
    private String[] otherMedia;

    private ArrayList ruleList = new ArrayList();
    private Rule[] rules = null; // sorted; null when rules were added since
    private HashMap prefixToNamespace = new HashMap();
    private ExtensionInfo[] extensions = null;

    public void setURL(URL url)
    {
        this.url = url;
    }

    public URL getURL()
    {
        return url;
    }

    public void setDefaultMedia(String[] media)
    {
        defaultMedia = media;
    }

    /**
     * Records media named by the style sheet, once each.
     */
    public void addOtherMedia(String[] media)
    {
        for (int i = 0; media != null && i < media.length; ++i) {
            if (otherMedia == null) {
                otherMedia = new String[] {media[i]};
            } else if (!StringUtil.contains(otherMedia, media[i])) {
                otherMedia = StringUtil.append(otherMedia, media[i]);
            }
        }
    }

    public String[] getOtherMedia()
    {
        return otherMedia;
    }

    public void addRule(Selector selector, StyleSpec spec)
    {
        ruleList.add(new Rule(ruleList.size(), selector, spec));
        rules = null;
    }

    /**
     * Adds the rules, namespace prefixes and extensions of other, as if declared here.
     */
    public void addRules(StyleSheet other)
    {
        Rule[] otherRules = other.getRules();

        // Added in their original order, so ties between them keep it.
        Rule[] byId = (Rule[]) other.ruleList.toArray(new Rule[otherRules.length]);
        for (int i = 0; i < byId.length; ++i) {
            addRule(byId[i].getSelector(), byId[i].getStyleSpec());
        }

        prefixToNamespace.putAll(other.prefixToNamespace);
        addOtherMedia(other.otherMedia);
        for (int i = 0; other.extensions != null && i < other.extensions.length; ++i) {
            putExtensionInfo(other.extensions[i]);
        }
    }

    /**
     * Returns the rules sorted by ascending specificity, then by ascending order of addition.
     */
    public Rule[] getRules()
    {
        if (rules == null) {
            rules = (Rule[]) ruleList.toArray(new Rule[ruleList.size()]);
            Arrays.sort(rules, (r1, r2) -> {
                int s1 = r1.getSelector().getSpecificity();
                int s2 = r2.getSelector().getSpecificity();
                return (s1 != s2) ? Integer.compare(s1, s2) : (r1.id - r2.id);
            });
        }

        return rules;
    }

    public void addNamespacePrefix(String prefix, String uri)
    {
        prefixToNamespace.put(prefix, Namespace.get(uri));
    }

    public Namespace prefixToNamespace(String prefix)
    {
        return (Namespace) prefixToNamespace.get(prefix);
    }

    public String[] namespaceToPrefixes(Namespace namespace)
    {
        if (namespace == Namespace.XML) {
            return XML_PREFIXES;
        }

        String[] prefixes = null;
        Object[] keys = prefixToNamespace.keySet().toArray();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; ++i) {
            if (prefixToNamespace.get(keys[i]) == namespace) {
                prefixes = (prefixes == null) ? new String[] {(String) keys[i]} :
                    StringUtil.append(prefixes, (String) keys[i]);
            }
        }

        return prefixes;
    }

    /**
     * Adds an @extension; one naming the same class as an earlier one replaces it.
     */
    public void putExtensionInfo(ExtensionInfo info)
    {
        for (int i = 0; extensions != null && i < extensions.length; ++i) {
            if (extensions[i].className.equals(info.className)) {
                extensions[i] = info;
                return;
            }
        }

        ExtensionInfo[] list = new ExtensionInfo[(extensions == null) ? 1 : extensions.length + 1];
        if (extensions != null) {
            System.arraycopy(extensions, 0, list, 0, extensions.length);
        }
        list[list.length - 1] = info;
        extensions = list;
    }

    /**
     * Returns null when there is no @extension.
     */
    public ExtensionInfo[] getAllExtensionInfo()
    {
        return extensions;
    }

    public int findStyleSpec(Element element, StyleSpec[] specs)
    {
        Rule[] rules = getRules();
        int found = 0;

        for (int i = 0; i < rules.length; ++i) {
            Rule rule = rules[i];
            Selector selector = rule.getSelector();
            int pseudo = selector.getPseudoElement();

            // Slot 0 receives the element's rules, slots 1 and 2 those of ::before and ::after.
            if (pseudo <= 2 && selector.match(element)) {
                specs[pseudo].put(rule.getStyleSpec());
                found |= (1 << pseudo);
            }
        }

        // A pseudo-element without content is not generated.
        for (int pseudo = 1; pseudo <= 2; ++pseudo) {
            if (specs[pseudo].content == null) {
                found &= ~(1 << pseudo);
            }
        }

        return found;
    }

    /**
     * The rules of the :comment pseudo-element are matched against the parent element of
     * comment.
     */
    public int findStyleSpec(Comment comment, StyleSpec spec)
    {
        return findStyleSpec(comment.getParentElement(), 3, null, spec);
    }

    /**
     * The rules of the :processing-instruction pseudo-element are matched against the parent
     * element of pi; a rule with an argument applies only to that target.
     */
    public int findStyleSpec(ProcessingInstruction pi, StyleSpec spec)
    {
        return findStyleSpec(pi.getParentElement(), 4, pi.getTarget(), spec);
    }

    private int findStyleSpec(Element parent, int pseudo, String target, StyleSpec spec)
    {
        Rule[] rules = getRules();
        int found = 0;

        for (int i = 0; parent != null && i < rules.length; ++i) {
            Selector selector = rules[i].getSelector();
            Object parameter = selector.getPseudoElementParameter();

            if (selector.getPseudoElement() == pseudo &&
                (parameter == null || parameter.equals(target)) &&
                selector.match(parent)) {
                spec.put(rules[i].getStyleSpec());
                found = 1;
            }
        }

        return found;
    }
}
