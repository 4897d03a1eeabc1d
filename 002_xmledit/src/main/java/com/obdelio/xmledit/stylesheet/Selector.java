/*
 * Decides whether a document element matches a compiled stylesheet selector, and ranks selectors
 * by specificity. A Selector holds a chain of Matchers. Each is a subject step (the element
 * itself, its parent, its previous element or some ancestor) plus an array of Tests that must all
 * pass. The constructor sorts each matcher's tests with TestCompare and then computes a three-tier
 * specificity number. match walks the chain from the given element, moving a candidate step by
 * step and calling test on it; attribute tests can fall back to defaults declared in the document
 * type.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

/**
 * Element selector.
 */
public final class Selector
{
    /**
     * Subject steps, stored in Matcher.subject: match applies them in array order, each moving the
     * candidate on from where the previous matcher left it before that matcher's tests run.
     */
    public static final int SUBJECT_CURRENT = 0;
    public static final int SUBJECT_PARENT = 1;
    public static final int SUBJECT_PREDECESSOR = 2;
    public static final int SUBJECT_ANCESTOR = 3;

    /**
     * Test kinds, stored in Test.type. Their numeric order also decides how TestCompare sorts
     * tests of different types, so renumbering them changes the sort order and therefore the
     * position-by-position comparison in equals.
     */
    public static final int TEST_ELEMENT_NAME_IS = 0;
    public static final int TEST_ELEMENT_NAMESPACE_IS = 1;
    public static final int TEST_IS_FIRST_CHILD = 2;
    public static final int TEST_HAS_ATTRIBUTE = 3;
    public static final int TEST_ATTRIBUTE_EQUALS = 4;
    public static final int TEST_ATTRIBUTE_CONTAINS = 5;
    public static final int TEST_ATTRIBUTE_DASH_MATCH = 6;
    public static final int TEST_LANGUAGE_IS = 7;
    public static final int TEST_IS_LAST_CHILD = 8;
    public static final int TEST_IS_FIRST_OF_TYPE = 9;
    public static final int TEST_IS_LAST_OF_TYPE = 10;
    public static final int TEST_HAS_PROPERTY = 11;
    public static final int TEST_PROPERTY_EQUALS = 12;
    public static final int TEST_IS_READ_ONLY = 13;

    public static final int TEST_ATTRIBUTE_STARTS_WITH = 14; // CSS3
    public static final int TEST_ATTRIBUTE_ENDS_WITH = 15;
    public static final int TEST_ATTRIBUTE_HAS_SUBSTRING = 16;

    public static final int TEST_CONTAINS_PI = 17;
    public static final int TEST_CONTAINS_ELEMENT = 18;

    public static final int TEST_IS_ROOT = 19; // CSS3
    public static final int TEST_IS_EMPTY = 20;

    public static final int TEST_PROPERTY_STARTS_WITH = 21; // XMLEdit extensions
    public static final int TEST_PROPERTY_ENDS_WITH = 22;
    public static final int TEST_PROPERTY_HAS_SUBSTRING = 23;

    /**
     * Pseudo-element kinds; this class only stores the chosen one and uses it in equals and
     * hashCode, while match ignores it.
     */
    public static final int PSEUDO_ELEMENT_NONE = 0;
    public static final int PSEUDO_ELEMENT_BEFORE = 1;
    public static final int PSEUDO_ELEMENT_AFTER = 2;
    public static final int PSEUDO_ELEMENT_COMMENT = 3;
    public static final int PSEUDO_ELEMENT_PI = 4;
    public static final int PSEUDO_ELEMENT_ATTRIBUTE = 5;

    /**
     * Sentinel namespace for wildcard names such as *:id; tests check for it by reference and then
     * compare local parts only.
     */
    public static final Namespace ANY_NAMESPACE = Namespace.get("*");
    public static final Name CLASS = Name.get("class");
    public static final Name ID = Name.get("id");

    /**
     * A single condition evaluated on a candidate element; each type reads only some fields, for
     * example TEST_HAS_PROPERTY reads only key while TEST_ATTRIBUTE_EQUALS reads name and value.
     */
    public static class Test
    {
        public int type;
        public Name name; // Attribute or element name or namespace.
        public String key; // Property name.
        public String value; // Attribute, property or language value, or PI target.
    }

    /**
     * One step of the selector chain: subject says where to move from the previous candidate, and
     * every test in tests must pass on the element reached.
     */
    public static class Matcher
    {
        public int subject; // One of SUBJECT_*.
        public Test[] tests;
    }

    /**
     * Comparator over Test objects, used to put each matcher's tests into a canonical order.
     */
    public static class TestCompare
        implements Comparator
    {
        public TestCompare()
        {}

        /**
         * Orders by type first, then by the operands that type uses: name then value for attribute
         * tests, key then value for property tests, value alone for language and PI tests. Types
         * with no operand, such as first-child or root, compare equal to each other.
         */
        public int compare(Object o1, Object o2)
        {
            Test t1 = (Test) o1;
            Test t2 = (Test) o2;

            if (t1.type == t2.type) {
                switch (t1.type) {
                case TEST_ELEMENT_NAME_IS:
                case TEST_ELEMENT_NAMESPACE_IS:
                case TEST_HAS_ATTRIBUTE:
                case TEST_CONTAINS_ELEMENT:
                    return t1.name.compareTo(t2.name);
                case TEST_ATTRIBUTE_EQUALS:
                case TEST_ATTRIBUTE_CONTAINS:
                case TEST_ATTRIBUTE_DASH_MATCH:
                case TEST_ATTRIBUTE_STARTS_WITH:
                case TEST_ATTRIBUTE_ENDS_WITH:
                case TEST_ATTRIBUTE_HAS_SUBSTRING:
                    {
                        int nameComparison = t1.name.compareTo(t2.name);
                        if (nameComparison == 0) { 
                            return t1.value.compareTo(t2.value);
                        }
                        return nameComparison;
                    }
                case TEST_LANGUAGE_IS:
                    return t1.value.compareTo(t2.value);
                case TEST_HAS_PROPERTY:
                    return t1.key.compareTo(t2.key);
                case TEST_PROPERTY_EQUALS:
                case TEST_PROPERTY_STARTS_WITH:
                case TEST_PROPERTY_ENDS_WITH:
                case TEST_PROPERTY_HAS_SUBSTRING:
                    {
                        int keyComparison = t1.key.compareTo(t2.key);
                        if (keyComparison == 0) { 
                            return t1.value.compareTo(t2.value);
                        }
                        return keyComparison;
                    }
                case TEST_IS_FIRST_CHILD:
                case TEST_IS_LAST_CHILD:
                case TEST_IS_FIRST_OF_TYPE:
                case TEST_IS_LAST_OF_TYPE:
                case TEST_IS_READ_ONLY:
                case TEST_IS_ROOT:
                case TEST_IS_EMPTY:
                    return 0;
                case TEST_CONTAINS_PI:
                    return t1.value.compareTo(t2.value);
                }
            } else {
                // Different types order by their constants, e.g. TEST_ELEMENT_NAME_IS (0) against
                // TEST_HAS_ATTRIBUTE (3) gives -3, so name tests sort first.
                return t1.type - t2.type;
            }

            // Reached only for a type value outside the defined test constants.
            return 0;
        }
    }

    /**
     * Shared comparator instance used by sortTests.
     */
    public static TestCompare testCompare = new TestCompare();

    /**
     * Chain applied in array order by match; these are the caller's Matcher objects, and their
     * tests arrays are reordered in place by the constructor.
     */
    private final Matcher[] matchers;

    // If true, default attribute values are ignored. 
    private final boolean ignoreDefaultAttributeValues; 

    /**
     * Carried for the stylesheet; match does not consult it.
     */
    private final int pseudoElement;
    private final Object pseudoElementParameter;

    /**
     * Always overwritten by computeSpecificity inside the constructor, so getSpecificity never
     * returns the initial -1.
     */
    private int specificity;

    /**
     * Sorts the tests and computes specificity at once, so the matchers must be fully filled in
     * before the call; later changes to their tests are not reflected in the cached specificity or
     * the sort order. useDefaultAttributeValues is stored inverted.
     */
    public Selector(Matcher[] matchers, boolean useDefaultAttributeValues,
        int pseudoElement, Object pseudoElementParameter)
    {
        this.specificity = -1; // Not yet computed.

        this.matchers = matchers;
        this.ignoreDefaultAttributeValues = !useDefaultAttributeValues;
        this.pseudoElement = pseudoElement;
        this.pseudoElementParameter = pseudoElementParameter;

        sortTests();
        computeSpecificity();
    }

    /**
     * Sorts the tests of each matcher.
     */
    private void sortTests()
    {
        for (int i = 0; i < matchers.length; ++i) {
            Matcher matcher = matchers[i];
            // Sorting reorders the caller's tests array itself; equals relies on this to compare
            // tests position by position, whatever order the comparator-distinguishable tests were
            // supplied in.
            Arrays.sort(matcher.tests, Selector.testCompare);
        }
    }

    /**
     * Counts tests across all matchers into three tiers, as CSS does. The top tier holds id
     * equality tests. The middle tier holds attribute, property, structural and state tests. The
     * bottom tier holds element-name tests, and namespace-only tests count for nothing.
     */
    private void computeSpecificity()
    {
        int idCount = 0;
        int classCount = 0;
        int elementCount = 0;
        
        for (int i = 0; i < matchers.length; ++i) {
            Matcher matcher = matchers[i];

            int n = matcher.tests.length;
            for (int j = 0; j < n; ++j) {
                Test test = matcher.tests[j];

                switch (test.type) {
                // Structural, property and has-attribute tests all fall through to the class tier.
                case TEST_IS_FIRST_CHILD:
                case TEST_IS_LAST_CHILD:
                case TEST_IS_FIRST_OF_TYPE:
                case TEST_IS_LAST_OF_TYPE:
                case TEST_CONTAINS_ELEMENT:
                case TEST_IS_ROOT:

                case TEST_HAS_PROPERTY:
                case TEST_PROPERTY_EQUALS:
                case TEST_PROPERTY_STARTS_WITH:
                case TEST_PROPERTY_ENDS_WITH:
                case TEST_PROPERTY_HAS_SUBSTRING:

                case TEST_HAS_ATTRIBUTE:
                    ++classCount;
                    break;

                case TEST_ATTRIBUTE_EQUALS:
                    // Only an equality test on the very ID name object (reference comparison)
                    // counts as an id; a test like [id~=x], or one using another Name instance,
                    // goes to the class tier.
                    if (test.name == ID) {
                        ++idCount;
                    } else { 
                        ++classCount;
                    }
                    break;

                case TEST_ATTRIBUTE_CONTAINS:
                case TEST_ATTRIBUTE_DASH_MATCH:
                case TEST_LANGUAGE_IS:

                case TEST_ATTRIBUTE_STARTS_WITH:
                case TEST_ATTRIBUTE_ENDS_WITH:
                case TEST_ATTRIBUTE_HAS_SUBSTRING:

                case TEST_CONTAINS_PI:

                case TEST_IS_EMPTY:
                case TEST_IS_READ_ONLY:
                    ++classCount;
                    break;

                case TEST_ELEMENT_NAME_IS:
                    ++elementCount;
                    break;

                // Namespace-only tests add no specificity.
                case TEST_ELEMENT_NAMESPACE_IS:
                    break;
                }
            }
        }

        // Each tier is scaled by 512. For example, one id test, two class-tier tests and one
        // element name give 1*262144 + 2*512 + 1 = 263169. Tiers stay separate while the lower
        // counts are below 512.
        final int b = 512;
        specificity = idCount*b*b + classCount*b + elementCount; 
    }

    // Public methods
        
    public Matcher[] getMatchers()
    {
        return matchers;
    }

    public int getPseudoElement()
    {
        return pseudoElement;
    }

    public Object getPseudoElementParameter()
    {
        return pseudoElementParameter;
    }

    public int getSpecificity()
    {
        return specificity;
    }

    /**
     * Returns true only if every matcher passes in order. Parent and predecessor steps move once
     * and fail when there is no such element. An ancestor step climbs to the first ancestor whose
     * tests pass and fails past the root. Later matchers continue from that ancestor; a farther
     * ancestor is not tried if a later matcher fails.
     */
    public boolean match(Element element)
    {
        Element candidate = element;

        for (int i = 0; i < matchers.length; ++i) {
            Matcher matcher = matchers[i];

            switch (matcher.subject) {
            // A current step tests the candidate without moving it; as the first matcher it tests
            // element itself.
            case SUBJECT_CURRENT:
                if (!test(candidate, matcher.tests)) {
                    return false;
                }
                break;

            case SUBJECT_PARENT:
                candidate = candidate.getParentElement();
                if (candidate == null || !test(candidate, matcher.tests)) {
                    return false;
                }
                break;

            case SUBJECT_PREDECESSOR:
                // No predecessor element makes the whole match fail.
                candidate = candidate.getPreviousElement();
                if (candidate == null || !test(candidate, matcher.tests)) {
                    return false;
                }
                break;

            // Example: for the chain current(name is b), ancestor(name is a), starting at b inside
            // c inside a, the loop tests c, fails, then tests a and stops there.
            case SUBJECT_ANCESTOR:
                while (true) {
                    candidate = candidate.getParentElement();
                    if (candidate == null) {
                        return false;
                    }
                    if (test(candidate, matcher.tests)) {
                        break;
                    }
                }
                break;
            }
        }

        return true;
    }

    /**
     * Returns true when every test in the array passes on element, stopping at the first failure;
     * an empty array passes.
     */
    private boolean test(Element element, Test[] tests)
    {
        for (Test test : tests) {
            switch (test.type) {
            case TEST_ELEMENT_NAME_IS:
                {
                    Name name = element.getName();
                    // Passes when the names are the same object, or when the test name is in
                    // ANY_NAMESPACE and the local parts are equal; otherwise names are compared by
                    // reference only.
                    if (name != test.name &&
                        (test.name.getNamespace() != ANY_NAMESPACE ||
                         !name.getLocalPart().equals(
                             test.name.getLocalPart()))) { // xs:string, *:string
                        return false;
                    }
                }
                break;

            case TEST_ELEMENT_NAMESPACE_IS:
                // Namespaces are compared by reference, and ANY_NAMESPACE gets no special
                // treatment here.
                if (element.getName().getNamespace() != test.name.getNamespace()) {
                    return false;
                }
                break;

            case TEST_IS_FIRST_CHILD:
                if (element.getPreviousElement() != null) {
                    return false;
                }
                break;

            // Scans all earlier siblings and fails on any element whose Name is the same object as
            // this element's name.
            case TEST_IS_FIRST_OF_TYPE:
                {
                    Name name = element.getName();
                    for (Node sibling = element.getPreviousSibling();
                         sibling != null; sibling = sibling.getPreviousSibling()) {
                        if (sibling instanceof Element &&
                            ((Element) sibling).getName() == name) {
                            return false;
                        }
                    }
                }
                break;

            case TEST_IS_LAST_CHILD:
                if (element.getNextElement() != null) {
                    return false;
                }
                break;

            case TEST_IS_LAST_OF_TYPE:
                {
                    Name name = element.getName();
                    for (Node sibling = element.getNextSibling();
                         sibling != null; sibling = sibling.getNextSibling()) {
                        if (sibling instanceof Element &&
                            ((Element) sibling).getName() == name) {
                            return false;
                        }
                    }
                }
                break;

            // Root here means getParentElement returns null.
            case TEST_IS_ROOT:
                if (element.getParentElement() != null) {
                    return false;
                }
                break;

            // Empty means no element child and no text child of non-zero length; zero-length text
            // nodes and children of any other node type leave the element empty.
            case TEST_IS_EMPTY:
                {
                    boolean empty = true;
                    for (Node child = element.getFirstChild();
                         child != null; child = child.getNextSibling()) {
                        switch (child.getNodeType()) {
                        case Node.TEXT:
                            if (((Text) child).getTextLength() > 0) {
                                empty = false;
                                break;
                            }
                            break;

                        case Node.ELEMENT:
                            empty = false;
                            break;
                        }

                        // The breaks inside the switch leave only the switch, so this check is
                        // what ends the scan at the first non-empty child.
                        if (!empty) {
                            break;
                        }
                    }
                    if (!empty) {
                        return false;
                    }
                }
                break;

            case TEST_ATTRIBUTE_EQUALS:
                {
                    // The exact name is looked up first, with a declared default as fallback
                    // unless defaults are ignored. A found value that differs fails at once. The
                    // wildcard scan runs only when nothing was found.
                    String value = getAttribute(element, test.name);

                    if (value != null) {
                        if (!value.equals(test.value)) {
                            return false;
                        }
                    } else {
                        // For a wildcard name, any attribute from getAttributes with the same
                        // local part and an equal value satisfies the test; declared defaults are
                        // not consulted in this scan.
                        if (test.name.getNamespace() == ANY_NAMESPACE) { // [*:id="..."]
                            String localPart = test.name.getLocalPart();
                            boolean matched = false;
                    
                            for (Enumeration e = element.getAttributes();
                                 e.hasMoreElements(); ) {
                                Attribute attr = (Attribute) e.nextElement();
                                if (attr.name.getLocalPart().equals(localPart) &&
                                    attr.value.equals(test.value)) {
                                    matched = true;
                                    break;
                                }
                            }
                    
                            if (!matched) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
                break;

            case TEST_ATTRIBUTE_CONTAINS:
                {
                    // Same lookup and wildcard pattern as the equality test, but passes when the
                    // value holds test.value as a whitespace-separated word, e.g. "a b" holds "b".
                    String value = getAttribute(element, test.name);

                    if (value != null) {
                        if (!containsWord(value, test.value)) {
                            return false;
                        }
                    } else {
                        if (test.name.getNamespace() == ANY_NAMESPACE) { // [*:class~="..."]
                            String localPart = test.name.getLocalPart();
                            boolean matched = false;
                    
                            for (Enumeration e = element.getAttributes();
                                 e.hasMoreElements(); ) {
                                Attribute attr = (Attribute) e.nextElement();
                                if (attr.name.getLocalPart().equals(localPart) &&
                                    containsWord(attr.value, test.value)) {
                                    matched = true;
                                    break;
                                }
                            }
                    
                            if (!matched) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
                break;

            case TEST_ATTRIBUTE_DASH_MATCH:
                {
                    // Passes when the value equals test.value or starts with it followed by '-',
                    // e.g. en matches en-GB but not eng.
                    String value = getAttribute(element, test.name);

                    if (value != null) {
                        if (!containsField(value, test.value)) {
                            return false;
                        }
                    } else {
                        if (test.name.getNamespace() == ANY_NAMESPACE) { // [*:class|="..."]
                            String localPart = test.name.getLocalPart();
                            boolean matched = false;
                    
                            for (Enumeration e = element.getAttributes();
                                 e.hasMoreElements(); ) {
                                Attribute attr = (Attribute) e.nextElement();
                                if (attr.name.getLocalPart().equals(localPart) &&
                                    containsField(attr.value, test.value)) {
                                    matched = true;
                                    break;
                                }
                            }
                    
                            if (!matched) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
                break;

            case TEST_ATTRIBUTE_STARTS_WITH:
                {
                    // Plain prefix check on the raw value with the same exact-then-wildcard
                    // lookup; an empty test.value matches any present attribute, since every
                    // string starts with the empty string.
                    String value = getAttribute(element, test.name);

                    if (value != null) {
                        if (!value.startsWith(test.value)) {
                            return false;
                        }
                    } else {
                        if (test.name.getNamespace() == ANY_NAMESPACE) { // [*:class^="..."]
                            String localPart = test.name.getLocalPart();
                            boolean matched = false;
                    
                            for (Enumeration e = element.getAttributes();
                                 e.hasMoreElements(); ) {
                                Attribute attr = (Attribute) e.nextElement();
                                if (attr.name.getLocalPart().equals(localPart) &&
                                    attr.value.startsWith(test.value)) {
                                    matched = true;
                                    break;
                                }
                            }
                    
                            if (!matched) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
                break;

            case TEST_ATTRIBUTE_ENDS_WITH:
                {
                    String value = getAttribute(element, test.name);

                    if (value != null) {
                        if (!value.endsWith(test.value)) {
                            return false;
                        }
                    } else {
                        if (test.name.getNamespace() == ANY_NAMESPACE) { // [*:class$="..."]
                            String localPart = test.name.getLocalPart();
                            boolean matched = false;
                    
                            for (Enumeration e = element.getAttributes();
                                 e.hasMoreElements(); ) {
                                Attribute attr = (Attribute) e.nextElement();
                                if (attr.name.getLocalPart().equals(localPart) &&
                                    attr.value.endsWith(test.value)) {
                                    matched = true;
                                    break;
                                }
                            }
                    
                            if (!matched) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
                break;

            case TEST_ATTRIBUTE_HAS_SUBSTRING:
                {
                    // indexOf of an empty test.value is 0, so an empty value likewise matches any
                    // present attribute.
                    String value = getAttribute(element, test.name);

                    if (value != null) {
                        if (value.indexOf(test.value) < 0) {
                            return false;
                        }
                    } else {
                        if (test.name.getNamespace() == ANY_NAMESPACE) { // [*:class*="..."]
                            String localPart = test.name.getLocalPart();
                            boolean matched = false;
                    
                            for (Enumeration e = element.getAttributes();
                                 e.hasMoreElements(); ) {
                                Attribute attr = (Attribute) e.nextElement();
                                if (attr.name.getLocalPart().equals(localPart) &&
                                    attr.value.indexOf(test.value) >= 0) {
                                    matched = true;
                                    break;
                                }
                            }
                    
                            if (!matched) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
                break;

            case TEST_HAS_ATTRIBUTE:
                // Presence only: a declared default counts as present unless defaults are ignored,
                // and a wildcard name passes on any attribute with that local part.
                if (getAttribute(element, test.name) == null) {
                    if (test.name.getNamespace() == ANY_NAMESPACE) { // [*|id]
                        String localPart = test.name.getLocalPart();
                        boolean matched = false;

                        for (Enumeration e = element.getAttributes();
                             e.hasMoreElements(); ) {
                            Attribute attr = (Attribute) e.nextElement();
                            if (attr.name.getLocalPart().equals(localPart)) {
                                matched = true;
                                break;
                            }
                        }

                        if (!matched) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                break;

            case TEST_HAS_PROPERTY:
                if (!element.hasProperty(test.key)) {
                    return false;
                }
                break;

            case TEST_PROPERTY_EQUALS:
                {
                    // Property values may be any object and are compared through toString; a
                    // missing property (null) fails.
                    Object value = element.getProperty(test.key);
                    if (value == null || !test.value.equals(value.toString())) {
                        return false;
                    }
                }
                break;

            case TEST_PROPERTY_STARTS_WITH:
                {
                    Object value = element.getProperty(test.key);
                    if (value == null || !value.toString().startsWith(test.value)) {
                        return false;
                    }
                }
                break;

            case TEST_PROPERTY_ENDS_WITH:
                {
                    Object value = element.getProperty(test.key);
                    if (value == null || !value.toString().endsWith(test.value)) {
                        return false;
                    }
                }
                break;

            case TEST_PROPERTY_HAS_SUBSTRING:
                {
                    Object value = element.getProperty(test.key);
                    if (value == null || value.toString().indexOf(test.value) < 0) {
                        return false;
                    }
                }
                break;

            // The xml:lang value is trimmed and must equal the test value or start with it
            // followed by '-', so "en" matches "en-US", and case matters. A missing value never
            // matches.
            case TEST_LANGUAGE_IS:
                {
                    String lang = element.lookupAttribute(Name.XML_LANG, null);
                    if (lang == null || !containsField(lang.trim(), test.value)) {
                        return false;
                    }
                }
                break;

            case TEST_IS_READ_ONLY:
                if (!element.isReadOnly()) {
                    return false;
                }
                break;

            case TEST_CONTAINS_PI:
                {
                    // Passes when some direct child is a processing instruction whose target
                    // equals test.value exactly; deeper descendants are not searched.
                    boolean contains = false;
                    for (Node child = element.getFirstChild();
                         child != null; child = child.getNextSibling()) {
                        if (child instanceof ProcessingInstruction &&
                            ((ProcessingInstruction) child).getTarget()
                            .equals(test.value)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        return false;
                    }
                }
                break;

            case TEST_CONTAINS_ELEMENT:
                {
                    // Passes when some direct child element has the test's Name (same object) or,
                    // for a name in ANY_NAMESPACE, the same local part.
                    Name name = test.name;
                    boolean hasNamespace = (name.getNamespace() == ANY_NAMESPACE);
                    String localPart = name.getLocalPart();
                    boolean contains = false;

                    for (Node child = element.getFirstChild();
                         child != null; child = child.getNextSibling()) {
                        if (child instanceof Element) {
                            Name childName = ((Element) child).getName();
                            if (childName == name ||
                                (hasNamespace &&
                                 localPart.equals(childName.getLocalPart()))) {
                                contains = true;
                                break;
                            }
                        }
                    }
                    if (!contains) {
                        return false;
                    }
                }
                break;
            }
        }

        return true;
    }

    /**
     * Returns the attribute's value. When it is absent and defaults are not ignored, returns the
     * default declared for this element type, formatted against the element. Each missing link (no
     * document, no DOCUMENT_TYPE property, no element type, no default) yields null, which the
     * attribute tests treat as absent.
     */
    private String getAttribute(Element element, Name attrName)
    {
        String value = element.getAttribute(attrName);

        // if ignoreDefaultAttributeValues is true, don't return any default
        // attribute value.
        if (!ignoreDefaultAttributeValues && value == null) {
            Document doc = element.getDocument();
            if (doc == null) {
                // Cannot consider default attributes if doc is not specified.
                return null;
            }

            // The document type is read from the document property DOCUMENT_TYPE; a value of
            // another class there makes this cast throw ClassCastException.
            DocumentType doctype = (DocumentType) doc.getProperty("DOCUMENT_TYPE");
            if (doctype == null) {
                return null;
            }

            ElementType elementType = doctype.getElementType(element);
            if (elementType == null) {
                return null;
            }

            Data data = elementType.getAttributeDefaultValue(attrName);
            if (data == null) {
                return null;
            }

            value = data.formatData(element);
        }

        return value;
    }

    /**
     * Scans occurrences of word left to right and returns true at the first one bounded on both
     * sides by XML spaces or the string ends. Example: s = "a bb b", word = "b". Index 2 is
     * followed by b and index 3 is preceded by b, so both fail. Index 5 follows a space and ends
     * the string, so the result is true.
     */
    private static final boolean containsWord(String s, String word)
    {
        int i = s.indexOf(word);

        // Any occurrence delimited by XML spaces or string bounds matches.
        while (i >= 0) {
            if ((i == 0 || XMLUtil.isXMLSpace(s.charAt(i-1))) &&
                (i+word.length() == s.length() ||
                 XMLUtil.isXMLSpace(s.charAt(i+word.length())))) {
                return true;
            }
            if (i >= s.length()) {
                break;
            }
            i = s.indexOf(word, i+1);
        }

        return false;
    }

    /**
     * Because indexOf returns the first occurrence, this passes only when s begins with field and
     * field is followed by the end or a '-'. Example: en against en-US gives i = 0 and then '-',
     * so true; against fr-en, i = 3, so false.
     */
    private static final boolean containsField(String s, String field)
    {
        final int i = s.indexOf(field);
        if (i != 0) {
            return false;
        }

        return (i+field.length() == s.length() ||
                s.charAt(i+field.length()) == '-');
    }

    // Equals, hashCode

    public boolean equals(Object object)
    {
        // Selectors are equal when pseudo-element, its parameter and every matcher agree position
        // by position. This covers subject, test count, and each test's type, name, key and value.
        // Names are compared by reference and keys and values with equals; the default-value flag
        // is not compared.
        if (object == null || !(object instanceof Selector)) {
            return false;
        }

        Selector other = (Selector) object;
        if (other.matchers.length != matchers.length ||
            other.pseudoElement != pseudoElement) {
            return false;
        }

        if (pseudoElementParameter == null) {
            if (other.pseudoElementParameter != null) {
                return false;
            }
        } else if (!pseudoElementParameter.equals(other.pseudoElementParameter)) {
            return false;
        }

        for (int i = 0; i < matchers.length; ++i) {
            Matcher m1 = matchers[i];
            Matcher m2 = other.matchers[i];

            if (m2.subject != m1.subject ||
                m2.tests.length != m1.tests.length) {
                return false;
            }

            for (int j = 0, n = m1.tests.length; j < n; ++j) {
                Test t1 = m1.tests[j];
                Test t2 = m2.tests[j];

                if (t2.type != t1.type ||
                    t2.name != t1.name ||
                    (t1.key == null && t2.key != null) ||
                    (t1.key != null && !t1.key.equals(t2.key))||
                    (t1.value == null && t2.value != null) ||
                    (t1.value != null && !t1.value.equals(t2.value))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Combines pseudo-element and specificity, both fixed at construction, with pseudoElement
     * scaled by 512 cubed (134217728). Equal selectors have equal tests and so equal specificity,
     * which keeps this consistent with equals.
     */
    public int hashCode()
    {
        final int b = 512;
        return pseudoElement*b*b*b + specificity;
    }
}
