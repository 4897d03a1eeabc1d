package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.model.ElementModel;

import fr.bravitec.util.QuickSort;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A sheet of style rules under the form:
 *
 * <pre>
 * selector { property_name1: value1; ... property_namen: valuen }
 * </pre>
 *
 * A StyleSheet contains a collection of Rule:s.
 * <p>
 * Style rules are accumulated inside a StyleSheet by successive calls to
 * {@link #addRule addRule}. They are sorted and indexed lazily, the first
 * time {@link #getRules getRules} or {@link #findRules findRules} is called.
 *
 * @see Rule
 */
public class StyleSheet {
    /**
     * Indices into the three per-name rule arrays and into the specs argument of findStyleSpec.
     * They match the Selector.PSEUDO_ELEMENT_* values.
     */
    public static final int ELEMENT        = 0;
    public static final int BEFORE_ELEMENT = 1;
    public static final int AFTER_ELEMENT  = 2;

    /**
     * Each mask is 1 << index. findStyleSpec returns these bits.
     */
    public static final int ELEMENT_MASK        = 1;
    public static final int BEFORE_ELEMENT_MASK = 2;
    public static final int AFTER_ELEMENT_MASK  = 4;
    
    /**
     * Ascending specificity, then ascending id. findStyleSpec puts the most specific,
     * latest-declared rule last.
     */
    public static class RuleCompare implements QuickSort.Compare {
        public int compare(Object o1, Object o2) {
            Rule r1 = (Rule) o1;
            Rule r2 = (Rule) o2;

            int s1 = r1.getSelector().getSpecificity();
            int s2 = r2.getSelector().getSpecificity();

            if (s1 == s2) {
                return r1.getId() - r2.getId();
            } else
                return s1 - s2;
        }
    };

    public static RuleCompare ruleCompare = new RuleCompare();

    private URL url;    
    private String []defaultMedia;
    private String []otherMedia;

    private int nextRuleId = 0;
    /**
     * Exactly one state holds at a time. Either ruleSet is accumulating, or rules and
     * elementTypeNameToRules hold the sorted index.
     */
    private Hashtable ruleSet = new Hashtable();
    private Rule []rules = null;
    private Hashtable elementTypeNameToRules = null;

    /**
     * Sets the URL of this style sheet.
     */
    public void setURL(URL url) {
        this.url = url;    
    }

    /**
     * Returns the URL of this style sheet.
     */
    public URL getURL() {
        return url;
    }

    //! Sets the default media of this StyleSheet.

    public void setDefaultMedia(String []media) {
        this.defaultMedia = media;
    }

    //! Gets the media set by setDefaultMedia.

    public String []getDefaultMedia() {
        return defaultMedia;
    }

    //! Sets the other media of this StyleSheet.

    public void setOtherMedia(String []media) {
        this.otherMedia = media;
    }

    //! Gets the media set by setOtherMedia.

    public String []getOtherMedia() {
        return otherMedia;
    }

    public void addRule(Selector selector, StyleSpec styleSpec) {
        // Adding after the index was built moves the rules back into ruleSet and drops the index.
        // The next lookup then sorts again.
        if (ruleSet == null)
            addRules();

        Rule rule = (Rule) ruleSet.get(selector);

        // A selector equal to an earlier one merges into that rule and keeps its original id, so
        // it stays in first-declaration order.
        if (rule == null) {
            rule = new Rule(nextRuleId++, selector, styleSpec);
            ruleSet.put(selector, rule);
        } else {
            rule.getStyleSpec().put(styleSpec);
        }
    }

    //! Called by addRule once the rules have been sorted: puts the sorted
    //! rules back into 'ruleSet' and discards the sorted forms.

    private void addRules() {
        // Ids are kept and nextRuleId keeps counting, so the relative order of old and new rules
        // is preserved.
        ruleSet = new Hashtable();

        for (int i = 0; i < rules.length; ++i) {
            Rule rule = rules[i];
            ruleSet.put(rule.getSelector(), rule);
        }

        rules                   = null;
        elementTypeNameToRules  = null;
    }

    public Rule []getRules() {
        if (rules == null)
            sortRules();

        return rules;
    }

    //! Called
    //! - by getRules,
    //! - by findRules.
    //!
    //! ruleSet must be != null.
    //! rules must be == null.
    //! elementTypeNameToRules must be == null.
    //!
    //! Upon return, ruleSet will be == null;
    //! Upon return, rules will be != null;
    //! Upon return, elementTypeNameToRules will be != null;

    private void sortRules() {
        //
        // Sort 'ruleSet' and put the result in 'rules'.
        //
        rules = new Rule[ ruleSet.size() ];

        // Hashtable enumeration order is arbitrary; the sort below restores the specificity and id
        // order.
        Enumeration iter = ruleSet.elements();
        int i = 0;

        while (iter.hasMoreElements()) {
            rules[i++] = (Rule) iter.nextElement();
        }

        QuickSort.sort(rules, ruleCompare);
        ruleSet = null;

        //
        // Group the rules by key (an element type name). Each key is
        // mapped to an array of three Vectors: rules for the element itself,
        // for its ::before and for its ::after pseudo-elements.
        //
        // All rules matching any element go under the key "*".
        //
        Hashtable map = new Hashtable();

        for (i = 0; i < rules.length; ++i) {
            Rule rule = rules[i];

            Selector selector = rule.getSelector();
            // The key is taken only from the first matcher's first test, which sortTests made the
            // type-name test if one exists. Rules without one go under "*". An empty matchers
            // array would fail here.
            Selector.Matcher matcher = selector.getMatchers()[0]; 

            String key;

            if (matcher.tests.length > 0 && 
                matcher.tests[0].type == Selector.TEST_ELEMENT_TYPE_NAME_IS)
                key = matcher.tests[0].name;
            else
                key = "*";

            Vector []lists = (Vector []) map.get(key);

            if (lists == null) {
                lists = new Vector[3];

                for (int j = 0; j < lists.length; ++j)
                    lists[j] = new Vector();

                map.put(key, lists);
            }

            switch (selector.getPseudoElement()) {
            case Selector.PSEUDO_ELEMENT_NONE:
                lists[StyleSheet.ELEMENT].addElement(rule);
                break;

            case Selector.PSEUDO_ELEMENT_BEFORE:
                lists[StyleSheet.BEFORE_ELEMENT].addElement(rule);
                break;

            case Selector.PSEUDO_ELEMENT_AFTER:
                lists[StyleSheet.AFTER_ELEMENT].addElement(rule);
                break;
            }
        }

        //
        // Now for each key found in 'map', add rules matching all elements
        // ("*" rules) and sort the result.
        //
        Vector []anyLists = (Vector []) map.get("*");

        // The "*" lists are handled separately below.
        if (anyLists != null)
            map.remove("*");

        elementTypeNameToRules = new Hashtable();

        iter = map.keys();

        while (iter.hasMoreElements()) {
            String key = (String) iter.nextElement();
            Vector []lists = (Vector []) map.get(key);

            Rule [][]ruleLists = new Rule[lists.length][];

            for (int j = 0; j < lists.length; ++j) {
                // Each named list receives all "*" rules and is then sorted again. This way name
                // and universal rules interleave by specificity and id.
                if (anyLists != null)
                    addElements(lists[j], anyLists[j]);

                Rule []ruleList = new Rule[lists[j].size()];
                lists[j].copyInto(ruleList);

                QuickSort.sort(ruleList, ruleCompare);

                ruleLists[j] = ruleList;
            }

            elementTypeNameToRules.put(key, ruleLists);
        }

        // No sort is needed here: the "*" lists were filled by walking the already sorted 'rules'.
        if (anyLists != null) {
            Rule [][]ruleLists = new Rule[anyLists.length][];

            for (int j = 0; j < anyLists.length; ++j) {
                Rule []ruleList = new Rule[anyLists[j].size()];
                anyLists[j].copyInto(ruleList);

                ruleLists[j] = ruleList;
            }

            elementTypeNameToRules.put("*", ruleLists);
        }
    }

    //! Appends the items of the 'elements' vector to the 'list' vector.

    private static final void addElements(Vector list, Vector elements) {
        int count = elements.size();

        for (int i = 0; i < count; ++i)
            list.addElement(elements.elementAt(i));
    }

    //! Returns 3 arrays: rules for <E>, <E>::before and <E>::after
    //! respectively (<E> = element having elementTypeName as its name).
    //! Falls back to the "*" rules if there are no rules for
    //! elementTypeName; returns null if there are none either.

    public Rule [][]findRules(String elementTypeName) {
        if (rules == null)
            sortRules();

        Rule [][]ruleLists = 
            (Rule [][]) elementTypeNameToRules.get(elementTypeName);

        // An element name without its own rules gets only the "*" rules. The result is null only
        // when neither key exists.
        if (ruleLists == null)
            ruleLists = (Rule [][]) elementTypeNameToRules.get("*");

        return ruleLists;
    }

    /**
     * specs must hold at least three entries, indexed like ELEMENT, BEFORE_ELEMENT and
     * AFTER_ELEMENT; a null entry skips that kind. Returns the mask bits of the kinds that
     * matched, or 0 when there are no rules.
     */
    public int findStyleSpec(ElementModel element, StyleSpec []specs) {
        int found;

        Rule [][]ruleLists = findRules(element.getElementTypeName());

        if (ruleLists == null) {
            return 0;
        }

        found = 0;

        for (int j = 0; j < 3; ++j) {
            StyleSpec spec = specs[j];

            if (spec != null) {
                Rule []ruleList = ruleLists[j];
                // For example, j = 2 gives 4, which is AFTER_ELEMENT_MASK.
                int mask = (1 << j);

                // Rules run in ascending specificity, so each later matching rule is put over the
                // earlier ones.
                for (int i = 0; i < ruleList.length; ++i) {
                    Rule rule = ruleList[i];
    
                    if (rule.getSelector().match(element)) {
                        spec.put(rule.getStyleSpec());
                        found |= mask;
                    }
                }

                // A pseudo-element without content is not generated.
                if (j == BEFORE_ELEMENT || j == AFTER_ELEMENT) {
                    if ((found & mask) != 0 && spec.content == null)
                        found &= ~mask;
                }
            }
        }

        return found;
    }
}
