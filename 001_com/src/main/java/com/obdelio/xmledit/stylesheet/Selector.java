/*
 * Represents a parsed style selector as a chain of matchers and tests it against elements of the
 * model. The constructor sorts each matcher's tests with TestCompare and then derives a
 * specificity number, so tests are in a fixed order before equals, hashCode or any caller reads
 * them. match walks outward from the given element. Each matcher first picks its subject (the same
 * element, its parent, its preceding subelement or some ancestor) relative to the subject left by
 * the preceding matcher. Then test checks every test of that matcher against it.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.model.ElementModel;
import com.obdelio.xmledit.model.SubelementModel;
import com.obdelio.xmledit.modeltool.ElementUtil;

import fr.bravitec.util.QuickSort;
import com.obdelio.xmledit.util.StringUtil;

import java.util.StringTokenizer;

public class Selector {
    public static final int SUBJECT_CURRENT     = 0;
    public static final int SUBJECT_PARENT      = 1;
    public static final int SUBJECT_PREDECESSOR = 2;
    public static final int SUBJECT_ANCESTOR    = 3;

    public static class Test {
        /**
         * One of the TEST_* constants.
         */
        public int type;

        /**
         * Element type name or attribute name, depending on type.
         */
        public String name;

        /**
         * Value to compare with, depending on type.
         */
        public String value;
    }

    /**
     * One step of the chain: subject is one of the SUBJECT_* constants and says where to look,
     * relative to the previous step's subject; every test in tests must pass there.
     */
    public static class Matcher {
        public int subject;
        public Test []tests;
    }

    /**
     * Orders tests first by type number, then within a type by name and, where the type carries
     * one, value; first-child tests of the same type compare as 0.
     */
    public static class TestCompare implements QuickSort.Compare {
        public int compare(Object o1, Object o2) {
            Test t1 = (Test) o1;
            Test t2 = (Test) o2;

            if (t1 == t2)
                return 0;

            // The type difference alone decides order across types, so element-name tests (type 0)
            // sort to the front of each matcher.
            if (t1.type != t2.type) 
                return (t1.type - t2.type);

            int delta;

            switch (t1.type) {
              case TEST_ELEMENT_TYPE_NAME_IS:
              case TEST_HAS_ATTRIBUTE:
                delta = t1.name.compareTo(t2.name);
                break;
 
              case TEST_ATTRIBUTE_EQUALS:
              case TEST_ATTRIBUTE_CONTAINS:
              case TEST_ATTRIBUTE_DASH_MATCH:
                delta = t1.name.compareTo(t2.name);
                if (delta == 0)
                    delta = t1.value.compareTo(t2.value);

                break;

              case TEST_LANGUAGE_IS:
                delta = t1.value.compareTo(t2.value);
                break;

              default:
                delta = 0;
                break;
            }

            return delta;
        }
    };

    /**
     * Shared, stateless comparator instance used by sortTests.
     */
    public static TestCompare testCompare = new TestCompare();

    public static final int TEST_ELEMENT_TYPE_NAME_IS = 0;
    public static final int TEST_IS_FIRST_CHILD       = 1;
    public static final int TEST_HAS_ATTRIBUTE        = 2;
    public static final int TEST_ATTRIBUTE_EQUALS     = 3;
    public static final int TEST_ATTRIBUTE_CONTAINS   = 4;
    public static final int TEST_ATTRIBUTE_DASH_MATCH = 5;
    public static final int TEST_LANGUAGE_IS          = 6;

    public static final int PSEUDO_ELEMENT_NONE   = 0;
    public static final int PSEUDO_ELEMENT_BEFORE = 1;
    public static final int PSEUDO_ELEMENT_AFTER  = 2;

    private Matcher []matchers;
    private int pseudoElement;
    private int specificity = -1;

    public Selector(Matcher []matchers, int pseudoElement) {
        this.matchers = matchers;
        this.pseudoElement = pseudoElement;

        // Sorting puts any element-name test at index 0 of its matcher, which StyleSheet.sortRules
        // reads as the rule's lookup key. It also gives equals a fixed order in which to compare
        // tests position by position.
        sortTests();
        computeSpecificity();
    }

    private void sortTests() {
        for (int i = 0; i < matchers.length; ++i) {
            Matcher matcher = matchers[i];
            QuickSort.sort(matcher.tests, testCompare);
        }
    }

    //! Computes the specificity of this selector: id tests weigh most,
    //! then other attribute and pseudo-class tests, then element type names.

    private void computeSpecificity() {
        int a = 0;
        int b = 0;
        int c = 0;

        for (int i = 0; i < matchers.length; ++i) {
            Matcher matcher = matchers[i];

            int count = matcher.tests.length;

            for (int j = 0; j < count; ++j) {
                Test test = matcher.tests[j];

                switch (test.type) {
                case TEST_ELEMENT_TYPE_NAME_IS:
                    ++c;
                    break;

                case TEST_IS_FIRST_CHILD:
                case TEST_HAS_ATTRIBUTE:
                case TEST_ATTRIBUTE_CONTAINS:
                case TEST_ATTRIBUTE_DASH_MATCH:
                case TEST_LANGUAGE_IS:
                    ++b;
                    break;

                case TEST_ATTRIBUTE_EQUALS:
                    // Only an equality test on an attribute named exactly id or ID counts as an id
                    // test; a has-attribute test on id still counts in b.
                    if (test.name.equals("id") || test.name.equals("ID"))
                        ++a;
                    else
                        ++b;
                    break;
                }
            }
        }

        // Packs the three counts in base 512. For example, one id test, two attribute tests and
        // one element name give 1*262144 + 2*512 + 1 = 263169, so a single id test outranks fewer
        // than 512 b tests.
        specificity = a * 512*512 + b * 512 + c;
    }

    public Matcher []getMatchers() {
        return matchers;
    }

    public int getPseudoElement() {
        return pseudoElement;
    }

    public int getSpecificity() {
        return specificity;
    }

    //! Returns true if 'element' matches this selector (considered as a 
    //! pattern).

    public boolean match(ElementModel element) {
        // Move along (element.getParentElement()).
        //
        ElementModel subject = element; 

        // Matchers are consumed in array order, and each one may move 'subject' so the next one
        // starts from where this one matched.
        for (int i = 0; i < matchers.length; ++i) {
            Matcher matcher = matchers[i];

            switch (matcher.subject) {
            case SUBJECT_CURRENT:
                if (! test(subject, matcher.tests))
                    return false;

                break;

            case SUBJECT_PARENT:
                // The root element has no parent, which fails the whole match.
                subject = subject.getParentElement();

                if (subject == null || ! test(subject, matcher.tests))
                    return false;

                break;

            case SUBJECT_PREDECESSOR:
                {
                    // The subject must have a preceding subelement whose type code is not 0; only
                    // then is that subelement cast to an element and tested.
                    SubelementModel sub = subject.getPreviousSubelement();

                    if (sub == null || 
                        sub.getSubelementType() == 0)
                        return false;

                    subject = (ElementModel) sub;

                    if (! test(subject, matcher.tests))
                        return false;
                }
                break;

            case SUBJECT_ANCESTOR:
                // Climbs one parent at a time until an ancestor passes the tests. The nearest such
                // ancestor becomes the subject, and running out of parents fails the match.
                do {
                    subject = subject.getParentElement();

                    if (subject == null)
                        return false;
                } while (! test(subject, matcher.tests));

                break;
            }
        }

        // Every matcher passed; an empty matcher array therefore matches any element.
        return true;
    }

    /**
     * Returns true only when every test passes on 'element'; an empty test array passes.
     */
    private static final boolean test(ElementModel element, Test []tests) {
        int count = tests.length;

        for (int j = 0; j < count; ++j) {
            Test test = tests[j];

            switch (test.type) {
            case TEST_ELEMENT_TYPE_NAME_IS:
                if (! element.getElementTypeName().equals(test.name))
                    return false;

                break;

            case TEST_IS_FIRST_CHILD:
                // Any preceding subelement makes this test fail, whatever its kind.
                if (element.getPreviousSubelement() != null)
                    return false;

                break;

            case TEST_HAS_ATTRIBUTE:
                if (element.getElementAttribute(test.name) == null)
                    return false;

                break;

            case TEST_ATTRIBUTE_EQUALS:
                {
                    String attrVal = element.getElementAttribute(test.name);

                    if (attrVal == null || ! attrVal.equals(test.value))
                        return false;
                }
                break;

            // With value "red", the attribute "big red" passes. "reddish" gets past the indexOf
            // check, but no whitespace-separated word equals "red", so it fails.
            case TEST_ATTRIBUTE_CONTAINS:
                {
                    String attrVal = element.getElementAttribute(test.name);

                    // Preliminary check.
                    if (attrVal == null || attrVal.indexOf(test.value) < 0)
                        return false;

                    boolean found = false;

                    StringTokenizer words = 
                        new StringTokenizer(attrVal, " \n\r\t");

                    while (words.hasMoreTokens()) {
                        String word = words.nextToken();

                        if (word.equals(test.value)) {
                            found = true;
                            break;
                        }
                    }

                    if (! found)
                        return false;
                }
                break;

            case TEST_ATTRIBUTE_DASH_MATCH:
                {
                    String attrVal = element.getElementAttribute(test.name);

                    // Preliminary check.
                    if (attrVal == null || attrVal.indexOf(test.value) < 0)
                        return false;

                    boolean found = false;
                    // Only the whole value or its leading part before a dash is accepted. For
                    // example, "en-US" matches "en" but not "US".
                    String []words = StringUtil.split(attrVal, '-');

                    for (int i = 0; i < words.length; ++i) {
                        if (attrVal.equals(test.value) ||
                            attrVal.startsWith(test.value + "-")) {
                            found = true;
                            break;
                        }
                    }

                    if (! found)
                        return false;
                }
                break;

            case TEST_LANGUAGE_IS:
                {
                    String lang = ElementUtil.getLanguage(element);

                    // No language found means no match. The language itself or its leading
                    // part before a dash matches, case-sensitively: "en" matches "en-US".
                    if (lang == null || ! (lang.equals(test.value) ||
                                           lang.startsWith(test.value + "-")))
                        return false;
                }
                break;
            }
        }

        return true;
    }

    public boolean equals(Object other) {
        if (other == null || ! (other instanceof Selector))
            return false;

        Selector s = (Selector) other;

        if (s.matchers.length != matchers.length ||
            s.pseudoElement != pseudoElement)
            return false;

        for (int i = 0; i < matchers.length; ++i) {
            Matcher matcher = matchers[i];
            Matcher otherMatcher = s.matchers[i];

            // Matchers and their sorted tests must agree position by position. Names and values
            // are compared so that null equals only null.
            if (otherMatcher.subject != matcher.subject ||
                otherMatcher.tests.length != matcher.tests.length)
                return false;

            int count = matcher.tests.length;

            for (int j = 0; j < count; ++j) {
                Test test = matcher.tests[j];
                Test otherTest = otherMatcher.tests[j];

                if (test.type != otherTest.type ||
                    (test.name == null && otherTest.name != null) ||
                    (test.name != null && ! test.name.equals(otherTest.name)) ||
                    (test.value == null && otherTest.value != null) ||
                    (test.value != null && ! test.value.equals(otherTest.value)))
                    return false;
            }
        }

        return true;
    }

    /**
     * Equal selectors share the pseudo-element and the same test types and names, hence the same
     * specificity, so they hash alike as the Hashtable keys in StyleSheet need. The pseudo-element
     * is scaled by 512 cubed to sit above the specificity digits.
     */
    public int hashCode() {
        return pseudoElement * 512 * 512 * 512 + specificity;
    }
}
