/*
 * Holds one element definition of a compiled schema pattern, made of a name class and a content
 * pattern, and answers the ElementType queries for it. After initialize sets the name class,
 * pattern and builder, prepare scans the pattern once: it collects the attribute and child element
 * fields that can occur, whether each is required, a numeric content type, and a table of fields
 * whose names may overlap. The query methods, quickMatch and the Matcher calls that check or
 * compute structure all read those arrays and that table. elementDeriv takes part in
 * derivative-based matching and uses quickMatch to choose between overlapping element fields.
 * createInstance has expand flatten the pattern into an item list, in which each element is
 * followed by its items and then a CommentItem, and initElement rebuilds a sample element tree
 * from that list.
 */
package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.CommentItem;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.TextItem;
import com.obdelio.xmledit.doctype.UncheckedUnparsedEntities;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.IDType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ElementField
    extends FieldBase
    implements ElementType
{
    /**
     * Set by prepare from the value pattern.scan returns. Content type 1 leads prepare to call
     * initDataType, and 3 is replaced by 4 or 5 from getMixedContentType, so a prepared field
     * never stores 3.
     */
    public int contentType;

    /**
     * Parallel with attributeIsRequired: entry i of each describes the same field and both arrays
     * have the same length. The order comes from IdentityHashMap iteration, so it is unspecified
     * and may differ between runs.
     */
    public AttributeField[] attributeFields;
    public boolean[] attributeIsRequired;

    /**
     * Parallel with childElementIsRequired, built the same way as the attribute arrays, and
     * likewise in no defined order.
     */
    public ElementField[] childElementFields;
    public boolean[] childElementIsRequired;

    /**
     * True once at least one collected attribute field has a non-null defaultValueAnnotation.
     */
    boolean hasAttributeDefaultValues;

    /**
     * Maps a field to the array of other fields of the same kind whose names may collide with its
     * own. It is null when there are no collisions, and hasAmbiguousFields and elementDeriv rely
     * on that null.
     */
    private IdentityHashMap ambiguousFields;
    
    /**
     * initialize must run before prepare because prepare reads this.pattern, and
     * getMixedContentType also reads this.builder.
     */
    public ElementField(NameClassBase nameClass,
                        Pattern pattern,
                        Builder builder)
    {
        initialize(nameClass, pattern, builder);
        prepare();
    }

    /**
     * Leaves every field unset; doFactorize calls initialize on the new instance right after
     * creating it.
     */
    ElementField() // for use by factorize(...)
    {}

    /**
     * Builds all derived state from this.pattern: the field arrays with their required flags, the
     * content type, and the ambiguity table.
     */
    protected void prepare()
    {
        // The pattern tree is walked with these scratch maps. Each key is a field and each value
        // is Boolean.TRUE when that field is required.
        PatternStack patternStack = new PatternStack();
        IdentityHashMap attributeFields = new IdentityHashMap();
        IdentityHashMap childElementFields = new IdentityHashMap();

        this.contentType =
            pattern.scan(patternStack, attributeFields, childElementFields);

        // 1. attributeFields

        int n = attributeFields.size();

        this.attributeFields = new AttributeField[n];
        this.attributeIsRequired = new boolean[n];

        // Reset explicitly, because prepare may be run on an instance whose earlier state must not
        // leak into the new result.
        this.hasAttributeDefaultValues = false;

        if (n > 0) {
            int i = 0;

            for (Iterator iter = attributeFields.entrySet().iterator();
                 iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();

                AttributeField field = (AttributeField) entry.getKey();
                // Compared by reference, which works because scan stores only the Boolean.TRUE and
                // Boolean.FALSE constants.
                boolean isRequired = (entry.getValue() == Boolean.TRUE);

                this.attributeFields[i] = field;
                this.attributeIsRequired[i] = isRequired;
                ++i;

                // Once set to true it stays true; the loop only needs to learn whether any field
                // has a default annotation.
                if (! this.hasAttributeDefaultValues &&
                    field.defaultValueAnnotation != null) {
                    this.hasAttributeDefaultValues = true;
                }
            }
        }

        // 2. childElementFields

        n = childElementFields.size();

        this.childElementFields = new ElementField[n];
        this.childElementIsRequired = new boolean[n];

        if (n > 0) {
            int i = 0;

            for (Iterator iter = childElementFields.entrySet().iterator();
                 iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();

                ElementField field = (ElementField) entry.getKey();
                boolean isRequired = (entry.getValue() == Boolean.TRUE);

                this.childElementFields[i] = field;
                this.childElementIsRequired[i] = isRequired;
                ++i;
            }
        }

        // Content types other than 1 and 3 are kept exactly as the scan returned them.
        switch (this.contentType) {
        case 1:
            initDataType();
            break;

        case 3:
            this.contentType = getMixedContentType();
            break;
        }

        // A single buffer is shared by both checkAmbiguity calls; checkAmbiguity clears it before
        // handling each field.
        ArrayList buffer = new ArrayList();
        this.ambiguousFields = new IdentityHashMap();

        // Attributes and child elements are checked separately, so an attribute field is never
        // recorded as overlapping an element field.
        if (this.attributeFields.length > 0) {
            checkAmbiguity(this.attributeFields, buffer, this.ambiguousFields);
        }

        if (this.childElementFields.length > 0) {
            checkAmbiguity(this.childElementFields, buffer,
                           this.ambiguousFields);
        }

        // An empty table becomes null so that callers can find the no-overlap case with a single
        // null test.
        if (this.ambiguousFields.size() == 0) {
            this.ambiguousFields = null;
        }
    }

    /**
     * Creates at most one copy for each distinct element: two ElementFields count as the same when
     * equals holds, meaning an equal name class and the identical pattern object.
     */
    protected Pattern doFactorize(Builder builder,
                                  FieldSet ongoingFields,
                                  FieldSet doneFields,
                                  IdentityHashMap processedFields)
    {
        ElementField newField;

        // Returns this when this is the first occurrence; otherwise it returns the equal field
        // that was registered earlier.
        ElementField field = (ElementField) doneFields.add(this);
        if (field == this) {
            newField = new ElementField();
            // The copy is registered before its pattern is factorized. A recursive reference to
            // this element met during that call can then look up newField even though it is not
            // initialized yet.
            processedFields.put(this, newField);

            newField.initialize(this.nameClass,
                                this.pattern.factorize(builder,
                                                       ongoingFields,
                                                       doneFields,
                                                       processedFields),
                                builder);
        } else {
            // field is a later occurrence of same ElementField.

            newField = (ElementField) processedFields.get(field);
        }

        return newField;
    }

    /**
     * Registers this element as a child field of the element being prepared. It does not descend
     * into its own pattern, because its children belong to its own prepare.
     */
    protected int scan(PatternStack stack,
                       IdentityHashMap attributeFields,
                       IdentityHashMap childElementFields)
    {
        boolean oneOccurrence = true;

        // Walks the enclosing patterns from the top of the stack down. A ChoicePattern anywhere
        // among them makes this occurrence optional.
        for (int i = stack.size-1; i >= 0; i--) {
            if (stack.list[i] instanceof ChoicePattern) {
                // Inside a ChoicePattern, this ElementField is not
                // necessarily present.
                oneOccurrence = false;
                break;
            }
        }

        // Once an occurrence has been recorded as required, it stays required. For example, if the
        // first occurrence sits inside a choice it stores FALSE, and a later occurrence outside
        // any choice turns that into TRUE.
        boolean hadOccurrence = (childElementFields.get(this) == Boolean.TRUE);

        childElementFields.put(this,
                               (hadOccurrence || oneOccurrence) ?
                               Boolean.TRUE : Boolean.FALSE);

        // A pattern made only of an element reports content type 2 to its enclosing pattern.
        return 2;
    }

    /**
     * Refines content type 3 into 4 or 5. It returns 4 only when the content, once attributes are
     * removed, splits into interleaved branches and every branch passes the scanMix and Occurrence
     * checks with text in at least one of them; everything else returns 5.
     */
    private int getMixedContentType()
    {
        Pattern p = this.pattern;

        if (this.attributeFields.length > 0) {
            // If attributesSeparatedFromElements returns more than 2, the content is treated as
            // complex at once and attributes are never stripped.
            if (p.attributesSeparatedFromElements() > 2) {
                return 5;
            }

            // p := -attributes(p)
            p = p.withoutAttributes(this.builder);
        }

        // Content that cannot be empty is always classed as complex.
        if (! p.nullable) {
            return 5;
        }

        // A pattern that is exactly text gives 4 directly.
        if (p == TextPattern.INSTANCE) {
            return 4;
        }

        PatternList interleavedPatterns = new PatternList();

        Occurrence occurence = Occurrence.which(p);

        // The interleave branches are taken from the pattern that Occurrence.which unwraps. When
        // there is no interleave, the pattern p itself, not the unwrapped one, becomes the single
        // branch.
        if (occurence.pattern instanceof InterleavePattern) {
            ((InterleavePattern) occurence.pattern).
                getInterleaved(interleavedPatterns);
        } else {
            interleavedPatterns.add(p);
        }

        boolean hasText = false;

        int i;
        for (i = 0; i < interleavedPatterns.size; ++i) {
            p = interleavedPatterns.list[i];

            // For example, a single branch choice(text, a), where a is an ElementField, has
            // scanMix return MIX_MIXED. It then passes only when Occurrence.which reports
            // occurrence 2 or 3 for it.
            switch (scanMix(p)) {
            case MIX_EMPTY:
                break;

            case MIX_TEXT:
                hasText = true;
                break;

            case MIX_ELEMENT_ONLY:
                occurence = Occurrence.which(p);
                if (! (occurence.occurrence == 2 ||
                       (occurence.occurrence == 3 &&
                        occurence.pattern.nullable))) {
                    // Setting i to -1 and breaking only leaves the switch. The test below then
                    // leaves the loop, and -1 also keeps i from equalling size at the final test.
                    i = -1;
                    break;
                }
                break;

            case MIX_MIXED:
                occurence = Occurrence.which(p);
                if (! (occurence.occurrence == 2 ||
                       occurence.occurrence == 3)) {
                    i = -1;
                    break;
                }
                hasText = true;
                break;

            default:
                i = -1;
                break;
            }

            if (i < 0) {
                break;
            }
        }

        // i equals the branch count only when the loop ran to its end without rejecting any
        // branch.
        if (hasText && i == interleavedPatterns.size) {
            // simple mixed content
            // (could also be "text only" content)
            return 4;
        } else {
            // complex mixed content
            return 5;
        }
    }

    /**
     * The codes are ordered so that Math.max, used for choices, keeps the stronger kind. For
     * example, choice(empty, text) gives max(0, 1), which is MIX_TEXT, and any MIX_OTHER operand
     * makes the whole choice MIX_OTHER.
     */
    private static final int MIX_EMPTY        = 0;
    private static final int MIX_TEXT         = 1;
    private static final int MIX_ELEMENT_ONLY = 2;
    private static final int MIX_MIXED        = 3;
    private static final int MIX_OTHER        = 4;

    /**
     * Classifies a pattern by what it can contain. oneOrMore is treated as transparent, a choice
     * combines the results of its two sides, and any other pattern class is MIX_OTHER.
     */
    private static final int scanMix(Pattern pattern)
    {
        if (pattern == EmptyPattern.INSTANCE) {
            return MIX_EMPTY;
        }
        if (pattern == TextPattern.INSTANCE) {
            return MIX_TEXT;
        }
        if (pattern instanceof ElementField) {
            return MIX_ELEMENT_ONLY;
        }
        if (pattern instanceof OneOrMorePattern) {
            return scanMix(((OneOrMorePattern) pattern).pattern);
        }
        if (pattern instanceof ChoicePattern) {
            ChoicePattern choice = (ChoicePattern) pattern;

            int mix1 = scanMix(choice.pattern1);
            int mix2 = scanMix(choice.pattern2);

            // The only combination that produces MIX_MIXED is text on one side and a single
            // element kind on the other. Two MIX_MIXED sides stay MIX_MIXED through max.
            if ((mix1 == MIX_TEXT && mix2 == MIX_ELEMENT_ONLY) ||
                (mix1 == MIX_ELEMENT_ONLY && mix2 == MIX_TEXT)) {
                return MIX_MIXED;
            } else {
                return Math.max(mix1, mix2);
            }
        }
        return MIX_OTHER;
    }

    /**
     * Compares every pair of fields, which takes n*(n-1) comparisons. For each field that overlaps
     * at least one other, it stores the list of those others in out under that field; fields with
     * no overlap get no entry.
     */
    private static final void checkAmbiguity(Field[] fields,
                                             ArrayList buffer,
                                             IdentityHashMap out)
    {
        final int n = fields.length;

        for (int i = 0; i < n; ++i) {
            Field field = fields[i];
            Name fieldName = field.getFieldName();

            buffer.clear();

            for (int j = 0; j < n; ++j) {
                if (j != i) {
                    Field otherField = fields[j];
                    Name otherFieldName = otherField.getFieldName();

                    // A non-null getFieldName means the field has a single name. Two single names
                    // are compared by reference, a single name is tested for containment in the
                    // other field's name class, and two name classes are passed to
                    // OverlapDetector.
                    if (fieldName != null) {
                        if (otherFieldName != null) {
                            if (fieldName == otherFieldName) {
                                buffer.add(otherField);
                            }
                        } else {
                            if (otherField.getFieldNameClass().
                                    containsName(fieldName)) {
                                buffer.add(otherField);
                            }
                        }
                    } else {
                        if (otherFieldName != null) {
                            if (field.getFieldNameClass().
                                    containsName(otherFieldName)) {
                                buffer.add(otherField);
                            }
                        } else {
                            NameClass fieldNameClass =
                                field.getFieldNameClass();
                            NameClass otherFieldNameClass =
                                otherField.getFieldNameClass();

                            // The casts assume that both name classes are NameClassBase instances;
                            // any other NameClass would throw ClassCastException.
                            if (OverlapDetector.
                                overlap((NameClassBase) fieldNameClass,
                                        (NameClassBase) otherFieldNameClass)) {
                                buffer.add(otherField);
                            }
                        }
                    }
                }
            }

            int m = buffer.size();
            if (m > 0) {
                Field[] ambiguousFields = new Field[m];
                // The array is a new copy, so the buffer can be reused for the next field.
                buffer.toArray(ambiguousFields);

                out.put(field, ambiguousFields);
            }
        }
    }

    /**
     * Compares the patterns structurally through samePattern, while equals requires the very same
     * pattern object.
     */
    public boolean samePatternAs(Pattern other)
    {
        if (other != null && other instanceof ElementField) {
            ElementField e = (ElementField) other;
            return this.nameClass.equals(e.nameClass) &&
                samePattern(this.pattern, e.pattern);
        } else {
            return false;
        }
    }

    /**
     * Only the outermost call, made with an empty buffer, prints its pattern. Any nested element
     * prints "..." instead, so recursive grammars still give finite output.
     */
    public void toString(int indent,
                         NamespaceToPrefixes prefixes,
                         StringBuffer buffer)
    {
        boolean readable = (buffer.length() == 0);
        if (!readable) {
            // An indent of -1 suppresses the newlines and indentation, so nested elements come out
            // on a single line.
            indent = -1;
        }

        buffer.append("element ");
        this.nameClass.toLabel(false, prefixes, buffer);
        buffer.append(" {");
        if (indent >= 0) {
            buffer.append('\n');
            indent(indent+2, buffer);
        }

        if (readable) {
            this.pattern.toString(indent >= 0 ? indent+2 : -1,
                                  prefixes, buffer);
        } else {
            buffer.append("...");
        }

        if (indent >= 0) {
            buffer.append('\n');
            indent(indent, buffer);
        }

        buffer.append("}");
    }

    /**
     * Consistent with equals: it uses the identity hash of the pattern because equals compares
     * patterns by reference.
     */
    public int hashCode()
    {
        return this.nameClass.hashCode() ^
            System.identityHashCode(this.pattern);
    }

    public boolean equals(Object other)
    {
        if (other != null && other instanceof ElementField) {
            ElementField e = (ElementField) other;
            return this.nameClass.equals(e.nameClass) &&
                (this.pattern == e.pattern);

            // I don't care whether the patterns of elements e, which happen
            // to be DAGs, are "canonically" identical. I just care whether
            // the patterns of two elements are really the same (i.e. they
            // point to the same Pattern object).
        } else {
            return false;
        }
    }

    // From class Pattern
    // -------------------------------------------------------------------

    public Pattern elementDeriv(ElementField element, Builder builder)
    {
        // Derivative for a given element field: consuming this exact field leaves empty content,
        // and any other field is not allowed.
        if (element == this) {
            return EmptyPattern.INSTANCE;
        } else {
            return NotAllowedPattern.INSTANCE;
        }
    }

    // From class FieldBase
    // -------------------------------------------------------------------

    public Pattern elementDeriv(Element element,
                                IdentityHashMap ambiguousFields,
                                FieldBase[] match_out,
                                Builder builder)
    {
        // Once the name fits, a field with overlapping peers must itself pass quickMatch, and
        // every peer must fail it. If two peers both match, this method returns NotAllowed instead
        // of picking one.
        if (this.nameClass.containsName(element.getName())) {
            if (ambiguousFields != null) {
                Field[] fields = (Field[]) ambiguousFields.get(this);

                if (fields != null) {
                    if (! quickMatch(element)) {
                        return NotAllowedPattern.INSTANCE;
                    }

                    for (int i = 0; i < fields.length; ++i) {
                        ElementField ef = (ElementField) fields[i];

                        if (ef.quickMatch(element)) {
                            return NotAllowedPattern.INSTANCE;
                        }
                    }
                }
            }

            // match_out is set only on success, so a caller that gets NotAllowed must not read it.
            match_out[0] = this;
            return EmptyPattern.INSTANCE;
        } else {
            return NotAllowedPattern.INSTANCE;
        }
    }

    /**
     * Shallow check of an element against this definition. It covers attribute names, required
     * attributes and fixed values, then either child element names, required children and whether
     * text is allowed, or parsed data content. It does not check child order, counts or deeper
     * descendants.
     */
    private boolean quickMatch(Element element)
    {
        // 1. Attributes.

        int nattributeFields = this.attributeFields.length;
        if (nattributeFields > 0) {
            // Cloned so that marking fields as seen does not alter the shared required flags.
            boolean required[] = this.attributeIsRequired.clone();

            if (element.getAttributeCount() > 0) {
                for (Enumeration e = element.getAttributes();
                     e.hasMoreElements(); ) {
                    Attribute attribute = (Attribute) e.nextElement();

                    Name attributeName = attribute.name;

                    boolean ok = false;

                    // The first field whose name class contains the name and whose fixed value, if
                    // any, matches claims the attribute. A field whose name fits but whose fixed
                    // value does not lets the search go on.
                    for (int i = 0; i < nattributeFields; ++i) {
                        AttributeField af = this.attributeFields[i];

                        if (af.nameClass.containsName(attributeName)) {
                            if (af.fixedValue == null) {
                                ok = true;
                            } else {
                                ok = sameFixedValue(attribute, af);
                            }

                            if (ok) {
                                required[i] = false;
                                break;
                            }
                        }
                    }

                    if (!ok) {
                        return false;
                    }
                }
            }

            for (int i = 0; i < nattributeFields; ++i) {
                if (required[i]) {
                    return false;
                }
            }
        } else {
            // With no attribute fields declared, any attribute at all rejects the element.
            if (element.getAttributeCount() > 0) {
                return false;
            }
        }

        // 2. Child elements/text.

        if (this.dataType == null) {

            // 2.1. Child elements.

        boolean sawText = false;

            int nchildElementFields = this.childElementFields.length;
            // Cloned for the same reason as the attribute flags.
            boolean required[] = this.childElementIsRequired.clone();

            for (Node child = element.getFirstChild();
                 child != null;
                 child = child.getNextSibling()) {
                switch (child.getNodeType()) {
                case Node.ELEMENT: {
                    Element childElement = (Element) child;

                    Name childName = childElement.getName();
                    boolean ok = false;

                    for (int i = 0; i < nchildElementFields; ++i) {
                        ElementField ef = this.childElementFields[i];

                        // A child element is claimed with the same first-fit rule as attributes,
                        // using the fixed value parsed from the child's text.
                        if (ef.nameClass.containsName(childName)) {
                            if (ef.fixedValue == null) {
                                ok = true;
                            } else {
                                ok = sameFixedValue(childElement, ef);
                            }

                            if (ok) {
                                required[i] = false;
                                break;
                            }
                        }
                    }

                    if (!ok) {
                        return false;
                    }
                    break;
                }

                case Node.TEXT: {
                    Text text = (Text) child;

                    // Text made only of whitespace is ignored and does not count as content.
                    if (! text.isXMLSpace()) {
                        sawText = true;
                    }
                    break;
                }

                default:
                    break;
                }
            }

        // Text that is not whitespace is accepted only for content types 3, 4 and 5; any other
        // content type rejects the element.
        if (sawText) {
            // Now we're interested in mixed-content only.

        switch (this.contentType) {
        case 3:
        case 4:
        case 5:
        break;

        default:
            return false;
        }
        }

            for (int i = 0; i < nchildElementFields; ++i) {
                if (required[i]) {
                    return false;
                }
            }
        } else {

        // 2.2. Data content.

            String text = element.getText();
            // An element whose getText is null is rejected outright when data content is expected.
            if (text == null) {
                return false;
            }

            Data data = null;

            try {
                // A parse failure is taken as a mismatch rather than passed to the caller.
                data = this.dataType.
                parseData(text, element, UncheckedUnparsedEntities.INSTANCE);
            } catch (DataFormatException e) {
                return false;
            }

            // The fixed value is compared with the parsed Data through equals, not with the raw
            // text.
            if (this.fixedValue != null && !this.fixedValue.equals(data)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Expects af.fixedValue to be non-null, which both callers check first. The value is parsed
     * with the attribute field's datatype in the context of the attribute's element.
     */
    private static final boolean sameFixedValue(Attribute attribute,
                                                AttributeField af)
    {
        Data data = null;

        try {
            data = af.dataType.
                parseData(attribute.value, attribute.element,
                          UncheckedUnparsedEntities.INSTANCE);
        } catch (DataFormatException ignored) {
            return false;
        }

        if (!af.fixedValue.equals(data)) {
            return false;
        }

        return true;
    }

    /**
     * Same test for a child element's text. Text that getText returns as null, or text that fails
     * to parse, counts as not matching.
     */
    private static final boolean sameFixedValue(Element element, ElementField ef)
    {
        String text = element.getText();
        if (text == null) {
            return false;
        }

        Data data = null;

        try {
            data = ef.dataType.
                parseData(text, element, UncheckedUnparsedEntities.INSTANCE);
        } catch (DataFormatException ignored) {
            return false;
        }

        if (!ef.fixedValue.equals(data)) {
            return false;
        }

        return true;
    }

    // -------------------------------------------------------------------
    // Implementation of interface ElementType.

    public int getElementContentType()
    {
        return this.contentType;
    }

    public DataType getElementDataType()
    {
        return this.dataType;
    }

    public Object getElementFixedValue()
    {
        return this.fixedValue;
    }

    /**
     * Always null: elements have no default value here, only fixed values.
     */
    public Object getElementDefaultValue()
    {
        // Not applicable for an element.
        return null;
    }

    /**
     * Returns the internal array itself, so a caller that writes to it changes this field's state.
     */
    public Field[] getAttributeFields()
    {
        return this.attributeFields;
    }

    /**
     * Clears out, then adds every attribute field the name could select. A single-named field
     * matches by reference and a name-class field matches by containment, so more than one field
     * comes back when names overlap.
     */
    public void getAttributeFields(Name attributeName, List out)
    {
        out.clear();

        for (int i = 0; i < attributeFields.length; ++i) {
            Field field = attributeFields[i];

            Name fieldName = field.getFieldName();
            if (fieldName == null) {
                NameClass nameClass = field.getFieldNameClass();
                if (nameClass.containsName(attributeName)) {
                    out.add(field);
                }
            } else {
                if (attributeName == fieldName) {
                    out.add(field);
                }
            }
        }
    }

    /**
     * Linear search by reference. A field that does not belong to this element gives false.
     */
    public boolean isRequiredAttribute(Field attributeField)
    {
        for (int i = 0; i < this.attributeFields.length; ++i) {
            if (this.attributeFields[i] == attributeField) {
                return this.attributeIsRequired[i];
            }
        }

        return false;
    }

    /**
     * Only fields whose getFieldName is the same Name object are considered, and the first such
     * field wins. A field defined by a wider name class never supplies a default here.
     */
    public Data getAttributeDefaultValue(Name attributeName)
    {
        for (int i = 0; i < attributeFields.length; ++i) {
            AttributeField field = attributeFields[i];
            if (attributeName == field.getFieldName()) {
                return field.getAttributeDefaultValue();
            }
        }

        return null;
    }

    /**
     * Returns the internal array itself, as getAttributeFields does.
     */
    public Field[] getChildElementFields()
    {
        return this.childElementFields;
    }

    /**
     * Uses the same matching rules as the attribute variant, applied to child element fields.
     */
    public void getChildElementFields(Name childElementName, List out)
    {
        out.clear();

        for (int i = 0; i < this.childElementFields.length; ++i) {
            Field field = this.childElementFields[i];

            Name fieldName = field.getFieldName();
            if (fieldName == null) {
                NameClass nameClass = field.getFieldNameClass();
                if (nameClass.containsName(childElementName)) {
                    out.add(field);
                }
            } else {
                if (childElementName == fieldName) {
                    out.add(field);
                }
            }
        }
    }

    /**
     * Returns false; both the attribute check and the element check delegate to checkStructure
     * over the whole pattern.
     */
    public boolean canCheckAttributeStructure()
    {
        return false;
    }

    public boolean checkStructure(Field[] fields, int fieldOffset,
                                  Item[] items, int itemOffset)
    {
        // Matches the fields and items from the given offsets against this element's whole
        // pattern.
        return Matcher.
            match(this.pattern, fields, fieldOffset, items, itemOffset,
                  this.builder);
    }

    public boolean checkAttributeStructure(Field[] fields, int fieldOffset,
                                           Item[] items, int itemOffset)
    {
        return checkStructure(fields, fieldOffset, items, itemOffset);
    }

    public boolean checkElementStructure(Field[] fields, int fieldOffset,
                                         Item[] items, int itemOffset)
    {
        return checkStructure(fields, fieldOffset, items, itemOffset);
    }

    public boolean getStructure(Attribute[] attributes, int attributeOffset,
                                Node[] children, int childOffset,
                                boolean complete,
                                Structure out)
    {
        // Passes the ambiguity table so that the matcher can choose between overlapping fields
        // while building the structure.
        return Matcher.
            match(this.pattern, this.ambiguousFields,
                  attributes, attributeOffset, children, childOffset,
                  complete, out, this.builder);
    }

    public boolean getStructure(Element element,
                                boolean complete,
                                Structure out)
    {
        return Matcher.
            match(this.pattern, this.ambiguousFields,
                  element, complete, out, this.builder);
    }

    public boolean getAttributeStructure(Attribute[] attributes,
                                         int attributeOffset,
                                         Node[] children, int childOffset,
                                         boolean complete,
                                         Structure out)
    {
        return getStructure(attributes, attributeOffset, children, childOffset,
                            complete, out);
    }

    public boolean getAttributeStructure(Element element, boolean complete,
                                         Structure out)
    {
        return getStructure(element, complete, out);
    }

    public boolean getElementStructure(Attribute[] attributes,
                                       int attributeOffset,
                                       Node[] children, int childOffset,
                                       boolean complete,
                                       Structure out)
    {
        return getStructure(attributes, attributeOffset, children, childOffset,
                            complete, out);
    }

    public boolean getElementStructure(Element element,
                                       boolean complete, Structure out)
    {
        return getStructure(element, complete, out);
    }

    /**
     * The name is ignored: each AttributeField is its own type. The cast throws ClassCastException
     * for any other Field.
     */
    public AttributeType getAttributeType(Field attributeField,
                                          Name attributeName)
    {
        return (AttributeField) attributeField;
    }

    public ElementType getChildElementType(Field childElementField,
                                           Name childElementName)
    {
        // Likewise, each child ElementField is its own ElementType.
        return (ElementField) childElementField;
    }

    public ElementType getChildElementType(Field childElementField,
                                           Element childElement)
    {
        return (ElementField) childElementField;
    }
    
    // -------------------------------------------------------------------

    static final int TEST_CREATE_INSTANCE = 1 << 30;

    /**
     * Builds a sample element. When expand refuses, because of recursion, the element comes back
     * with no attributes or children.
     */
    public Element createInstance(Name name, int flags)
    {
        Element element = new Element(name);

        ItemList itemList = new ItemList();

        if (! expand(flags, itemList)) {
            return element;
        }

        // Starts at index 1 because expand, called on an empty list, puts this field at index 0.
        initElement(flags, itemList.list, 1, itemList.size, element);

        if (this.fixedValue != null) {
            initFixedValue(this, element);
        }

        initText(this, flags, element);

        return element;
    }

    /**
     * Consumes items from i up to the CommentItem that closes the current element, or up to j, and
     * returns that index so that the caller's ++i steps past it. For example, with [E, A, F, T, C,
     * C] starting at 1: A becomes an attribute; F recurses from 3, T becomes text in the child,
     * and index 4 (C) returns 4; the caller steps to 5, finds C and returns 5.
     */
    private int initElement(int flags, Item[] items, int i, int j,
                            Element element)
    {
        while (i < j) {
            Item item = items[i];

            if (item == CommentItem.INSTANCE) {
                break;
            } else if (item == TextItem.INSTANCE) {
                Text text = new Text();

                if ((flags & TEST_CREATE_INSTANCE) != 0) {
                    text.setText("#text");
                }

                element.appendChild(text);
            } else if (item instanceof AttributeField) {
                AttributeField ai = (AttributeField) item;
            
                Name attributeName = ai.nameClass.getInstance();
                String attributeValue = null;

                // Flag 0x20 forces an empty value. Otherwise flag 2 gives IDType attributes a
                // unique id, and failing both, the formatted fixed value or "???" is used.
                if ((flags & 0x20) != 0) {
                    attributeValue = "";

                } else if ((flags & 2) != 0 &&
                    ai.dataType instanceof IDType) {
                    attributeValue = XMLUtil.getUniqueId();
                }

                if (attributeValue == null) {
                    if (ai.fixedValue != null) {
                        attributeValue = ai.fixedValue.formatData(null);
                    } else {
                        attributeValue = "???";
                    }
                }

                // A name class that has no single instance name yields null, and that attribute is
                // skipped.
                if (attributeName != null) {
                    element.putAttribute(attributeName, attributeValue);
                }
            } else {
                ElementField ei = (ElementField) item;

                Name childName = ei.nameClass.getInstance();
                // A child with no instance name is still built under the placeholder name "x" so
                // that its items are consumed, but it is never appended.
                Element child =
                    new Element((childName == null ? Name.get("x") : childName));

                // The recursive call returns the index of the child's closing CommentItem, so the
                // ++i below moves past the child's whole span.
                i = initElement(flags, items, i+1, j, child);

                if (childName != null) {
                    if (ei.fixedValue != null) {
                        initFixedValue(ei, child);
                    }

                    initText(ei, flags, child);

                    element.appendChild(child);
                }
            }

            ++i;
        }

        return i;
    }

    /**
     * Writes the formatted fixed value only when the element has exactly one Text child; with no
     * Text child or with several, the element is left unchanged.
     */
    private static final void initFixedValue(ElementField ei, Element element)
    {
        Text text = null;

        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child instanceof Text) {
                if (text != null) {
                    // More than one Text child: skip.
                    text = null;
                    break;
                } else {
                    text = (Text) child;
                }
            }
        }

        if (text != null) {
            text.setText(ei.fixedValue.formatData(null));
        }
    }

    /**
     * Adds one empty Text child to an element that has no content for content types 1, 3 and 4.
     * For 5 it does so only when the element also has no attributes, and for other types it adds
     * nothing.
     */
    private static final void initText(ElementField ei, int flags,
                                       Element element)
    {
        switch (ei.contentType) {
        case 1:
        if (element.hasNoContent()) {
            Text text = new Text();
            if ((flags & TEST_CREATE_INSTANCE) != 0) {
                text.setText("#text");
            }
            element.appendChild(text);
        }
            break;

        case 3:
        case 4:
            if (element.hasNoContent()) {
                Text text = new Text();
                if ((flags & TEST_CREATE_INSTANCE) != 0) {
                    text.setText("#text");
                }
                element.appendChild(text);
            }
            break;

        case 5:
            if (element.hasNoContent() && element.getAttributeCount() == 0) {
                Text text = new Text();
                if ((flags & TEST_CREATE_INSTANCE) != 0) {
                    text.setText("#text");
                }
                element.appendChild(text);
            }
            break;
        }
    }

    // -------------------------------------------------------------------

    protected int getComplexity(boolean deep)
    {
        // For example, element "para" with deep false scores 200 + 4 = 204. Any name class other
        // than SingleNameClass adds 1000 instead of the name length.
        int complexity = 200;

        if (this.nameClass instanceof SingleNameClass) {
            String localPart = ((SingleNameClass) nameClass).name.getLocalPart();
            complexity += localPart.length();
        } else {
            // could produce two elements: name must be made specific
            complexity += 1000;
        }

        if (deep) {
            // Adds only the shallow complexity of the pattern, so nested elements are not counted
            // in depth.
            complexity += this.pattern.getComplexity(false);
        }

        return complexity;
    }

    protected boolean expand(int flags, ItemList items)
    {
        // Unless flag 4 is set, only the outermost element is expanded. A nested element is
        // accepted without adding any items for it.
        if ((flags & 4) == 0 && items.size > 0) {
            return true;
        }

        if (!checkRecursion(items, this)) {
            return false;
        } else {
            int offset = items.size;

            items.add(this);
            if (!this.pattern.expand(flags, items)) {
                // On failure the list is cut back to its size before this element, so the caller
                // sees no partial items.
                items.setSize(offset);
                return false;
            }

            // The CommentItem closes this element's span; initElement and checkRecursion both rely
            // on it.
            items.add(CommentItem.INSTANCE);
            return true;
        }
    }

    /**
     * Walks the list backward. Each CommentItem cancels one earlier ElementField, and any
     * ElementField that is not cancelled is still open, that is, an ancestor. For example,
     * checking E against [E, A, C, F] gives true, since the comment cancels E; checking F against
     * [E, F, T] gives false.
     */
    private static boolean checkRecursion(ItemList items, ElementField ei)
    {
        int ncomments = 0;

        for (int i = items.size-1; i >= 0; --i) {
            Item item = items.list[i];
            
            if (item == CommentItem.INSTANCE) {
                ++ncomments;
                continue;
            }
                
            if (item instanceof ElementField) {
                if (ncomments > 0) {
                    --ncomments;
                } else if (item == ei) {
                    return false;
                } else {
                    // Do nothing.
                }
            }
        }

        return true;
    }

    // -------------------------------------------------------------------
    // Stuff related to unambigous attributes and children (see
    // OverlapDetector).

    public static final int NOT_AMBIGUOUS = 0;
    public static final int MAY_BE_AMBIGUOUS = 1;
    public static final int AMBIGUOUS = 2;
    
    /**
     * Returns only MAY_BE_AMBIGUOUS or NOT_AMBIGUOUS, based on whether prepare recorded overlaps
     * for the field.
     */
    public int isAmbiguousField(Field field)
    {
        if (this.ambiguousFields != null &&
            this.ambiguousFields.containsKey(field)) {
            return MAY_BE_AMBIGUOUS;
        } else {
            return NOT_AMBIGUOUS;
        }
    }

    public boolean hasAmbiguousFields()
    {
        // True when prepare found at least one overlapping pair among the attributes or among the
        // child elements.
        return (this.ambiguousFields != null);
    }
}
