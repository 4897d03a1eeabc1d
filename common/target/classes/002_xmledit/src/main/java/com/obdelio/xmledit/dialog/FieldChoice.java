package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.guiutil.AutoCompletion;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Possible choice while trying to append an {@link XElement}
 * or XText to an {@link Element}.
 */
public final class FieldChoice implements Cloneable, Comparable, AutoCompletion.PossibleChoice {
    /**
     * Label associated with this choice.
     */
    public String label;

    /**
     * Set when text choice.
     */
    public boolean text;

    /**
     * Field associated with this choice. Set for all choices except
     * text choice.
     */
    public Field field;

    /**
     * Set when wildcard choice.
     */
    public boolean wildcard;

    /**
     * Name of the element associated with this choice. Temporarily
     * set by list(); ignored otherwise.
     * Set to null when text choice, or wildcard choice.
     */
    public Name name;

    /**
     * Template associated with this choice. May be <code>null</code>.
     * Set when template choice.
     */
    public ElementTemplate template;

    /**
     * Text choice.
     */
    public static final FieldChoice TEXT_CHOICE = new FieldChoice();

    /**
     * Creates a text choice.
     * @see #TEXT_CHOICE
     */
    public FieldChoice() {
        this.label = "(" + Msg.msg("FC.textLabel") + ")";
        this.text = true;
        this.field = null;
        this.wildcard = false;
        this.name = null;
        this.template = null;
    }

    /**
     * Creates a possible choice associated with a {@link Field}.
     */
    public FieldChoice(String label, Field field, Name name) {
        this.label = label;
        this.text = false;
        this.field = field;
        // A field without a name is a wildcard.
        this.wildcard = (field != null) && (field.getFieldName() == null);
        this.name = name;
        this.template = null;
    }

    /**
     * Creates a possible choice associated with an {@link ElementTemplate}.
     */
    public FieldChoice(String label, Field field, ElementTemplate template) {
        this.label = label;
        this.text = false;
        this.field = field;
        this.wildcard = false;
        this.name = null;
        this.template = template;
    }

    public FieldChoice copy() {
        try {
            // The clone is shallow, so field, name and template are shared with the original.
            return (FieldChoice) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    // interface AutoCompletion.PossibleChoice -----------------------

    public boolean isPossibleChoice() {
        // Wildcards are listed but not offered as completions.
        return !wildcard;
    }

    // -----------------------------------------------------

    public String toString() {
        return label;
    }

    /**
     * Sort: text first, then ordinary elements, then wildcards.
     */
    public int compareTo(Object other) {
        FieldChoice fc = (FieldChoice) other;

        // Weights are: text 1, named field or template 2, wildcard 3. A non-text choice without a
        // field weighs 0 and sorts first.
        int w1 = 0;
        if (text) {
            w1 = 1;
        } else if (field != null) {
            if (!wildcard) {
                w1 = 2;
            } else {
                w1 = 3;
            }
        }

        int w2 = 0;
        if (fc.text) {
            w2 = 1;
        } else if (fc.field != null) {
            if (!fc.wildcard) {
                w2 = 2;
            } else {
                w2 = 3;
            }
        }

        if (w1 != w2) {
            return (w1 - w2);
        } else {
            // Within the same weight, labels are compared with String.compareTo, which is
            // case-sensitive.
            return label.compareTo(fc.label);
        }
    }

    // -----------------------------------------------------

    private static final int[] CONTENT_TYPE_WEIGHT = {
        1, 2, 3, 4, 0, 5
    };

    public static FieldChoice[] list(Field[] fields, boolean includeText, boolean includeWildcards, boolean includeTemplates, Element element) {
        ArrayList arrayList = new ArrayList();

        if (includeText) {
            // The same shared instance is added on every call, so any change to its fields shows
            // in every list.
            arrayList.add(TEXT_CHOICE);
        }

        // Fields sharing the same label are made distinct, either by
        // a matching element template or by appending ".n" to their
        // original label.

        boolean foundDup = false;
        // Maps each label to one FieldChoice or, once the label repeats, to an array of all its
        // choices in the order of fields.
        HashMap map = new HashMap();
        for (int i = 0; i < fields.length; ++i) {
            FieldChoice fc;

            Field field = fields[i];
            // getFieldLabel may return null; a fallback label is supplied below.
            String label = field.getFieldLabel(false, element);

            Name name = field.getFieldName();
            if (name == null) {
                // Without includeWildcards, wildcard fields are neither listed nor counted as
                // duplicates.
                if (!includeWildcards) {
                    continue;
                }
                if (label == null) {
                    label = Msg.msg("FC.wildcardLabel");
                }
            } else {
                if (label == null) {
                    label = name.format(false, element);
                }
            }

            fc = new FieldChoice(label, field, name);
            arrayList.add(fc);

            Object old = map.get(label);
            Object old2;

            if (old == null) {
                old2 = fc;
            } else {
                foundDup = true;

                // The second occurrence of a label turns the single entry into a two-element
                // array; each later one grows the array by one.
                if (old instanceof FieldChoice) {
                    FieldChoice[] fcs = new FieldChoice[2];

                    fcs[0] = (FieldChoice) old;
                    fcs[1] = fc;

                    old2 = fcs;
                } else {
                    FieldChoice[] fcs = (FieldChoice[]) old;
                    int new_n = fcs.length + 1;
                    FieldChoice[] fcs2 = new FieldChoice[new_n];

                    System.arraycopy(fcs, 0, fcs2, 0, fcs.length);
                    fcs2[new_n - 1] = fc;

                    old2 = fcs2;
                }

            }

            map.put(label, old2);
        }

        // Handle duplicates.

        ElementTemplates templates = null;
        Comparator comparator = null;

        if (foundDup) {
            ElementType elementType = DocumentTypeUtil.getElementType(element);
            boolean comparatorCreated = false;

            // Templates are looked up here only when duplicates exist, and the result is reused
            // for template choices.
            templates = (ElementTemplates) element.getDocument().getProperty(
                    "ELEMENT_TEMPLATES");

            for (Iterator it = map.values().iterator(); it.hasNext();) {
                Object obj = it.next();
                if (!(obj instanceof FieldChoice)) {
                    FieldChoice[] fcs = (FieldChoice[]) obj;
                    int remaining = fcs.length;

                    if (templates != null
                            && elementType != null) {
                        for (int i = 0; i < fcs.length; ++i) {
                            FieldChoice fc = fcs[i];
                            // A duplicate that matches an element template takes the template
                            // label and leaves the renaming group.
                            ElementTemplate t = findTemplate(fc, element, elementType, templates);
                            if (t != null) {
                                fc.label = templateLabel(t, element);
                                fcs[i] = null;

                                --remaining;
                            }
                        }
                    }

                    // Even if remaining == 1, may be we renamed
                    // the only possible choice left.

                    if (remaining > 1) {
                        FieldChoice[] fcs2 = fcs;

                        // Compacts the entries that are still set, keeping their order in fields.
                        if (remaining != fcs.length) {
                            fcs2 = new FieldChoice[remaining];
                            for (int i = 0, k = 0; i < fcs.length; ++i) {
                                if (fcs[i] != null) {
                                    fcs2[k++] = fcs[i];
                                }
                            }
                        }

                        // The comparator is built at most once per call, and only when some group
                        // still needs renaming.
                        if (!comparatorCreated) {
                            comparatorCreated = true;

                            if (elementType != null) {
                                comparator = createComparator(element, elementType);
                            }
                        }

                        if (comparator != null) {
                            // Note: sort() guaranties to not reorder
                            // *equal* elements.
                            Arrays.sort(fcs2, comparator);
                        }

                        // Rename.
                        String base = fcs2[0].label;
                        // The first choice after sorting keeps the base label; the others get
                        // ".2", ".3" and so on, since n always equals i. For example, three "para"
                        // choices become "para", "para.2" and "para.3".
                        for (int i = 1, n = 1; i < fcs2.length; ++i, ++n) {
                            FieldChoice fc = fcs2[i];
                            StringBuffer sbuf = new StringBuffer(base);
                            sbuf.append('.');
                            sbuf.append(Integer.toString(1 + n));
                            fc.label = sbuf.toString();
                        }
                    }
                }
            }
        }

        // Template choices are offered whether or not any labels were duplicated; checkTemplate
        // picks the field each template belongs to.
        if (includeTemplates) {
            ElementTemplate[] dynamicTemplates = null;

            if (templates == null) {
                templates = (ElementTemplates) element.getDocument().getProperty(
                        "ELEMENT_TEMPLATES");
            }

            if (templates != null) {
                dynamicTemplates = templates.getAllSelectable();
            }

            if (dynamicTemplates != null) {
                for (int i = 0; i < dynamicTemplates.length; ++i) {
                    ElementTemplate t = dynamicTemplates[i];

                    Field field = checkTemplate(t, fields, element, templates);
                    if (field != null) {
                        arrayList.add(new FieldChoice(templateLabel(t, element), field, t));
                    }
                }
            }
        }

        FieldChoice[] array = new FieldChoice[arrayList.size()];
        arrayList.toArray(array);

        // Final order is text first, then elements and template choices by label, then wildcards.
        if (array.length > 1) {
            Arrays.sort(array);
        }

        return array;
    }

    private static Comparator createComparator(final Element parent, final ElementType parentType) {
        if (parentType == null) {
            return null;
        }

        return new Comparator() {
            public int compare(Object o1, Object o2) {
                FieldChoice c1 = (FieldChoice) o1;
                FieldChoice c2 = (FieldChoice) o2;

                Name n1 = c1.name;
                Name n2 = c2.name;

                // Choices without a name sort after named ones.
                if (n1 == null) {
                    return ((n2 == null) ? 0 : Integer.MAX_VALUE);
                } else if (n2 == null) {
                    return Integer.MIN_VALUE;
                }

                // Names are compared by reference: only the same Name object is treated as the
                // same name, and only then are the child element types compared.
                if (n1 != n2) {
                    return n1.compareTo(n2);
                } else {
                    // Same name.
                    ElementType t1 = parentType.getChildElementType(c1.field, n1);
                    ElementType t2 = parentType.getChildElementType(c2.field, n2);

                    // A child type that can't be resolved sorts after one that can.
                    if (t1 == null) {
                        return ((t2 == null) ? 0 : Integer.MAX_VALUE);
                    } else if (t2 == null) {
                        return Integer.MIN_VALUE;
                    }

                    return compareTypes(t1, t2);
                }
            }

            private int compareTypes(ElementType t1, ElementType t2) {
                int type1 = t1.getElementContentType();
                int type2 = t2.getElementContentType();

                if (type1 != type2) {
                    // CONTENT_TYPE_WEIGHT is indexed by content type, which must be 0 to 5. Type 4
                    // weighs 0 and so sorts first; type 0 weighs 1.
                    return (CONTENT_TYPE_WEIGHT[type1] - CONTENT_TYPE_WEIGHT[type2]);
                } else {
                    // With the same content type, fewer child element fields sort first, then
                    // fewer attribute fields, then the name-derived sums.
                    Field[] f1 = t1.getChildElementFields();
                    Field[] f2 = t2.getChildElementFields();
                    if (f1.length != f2.length) {
                        return (f1.length - f2.length);
                    }

                    Field[] a1 = t1.getAttributeFields();
                    Field[] a2 = t2.getAttributeFields();
                    if (a1.length != a2.length) {
                        return (a1.length - a2.length);
                    }

                    int result = compareFieldsByName(f1, f2, false);
                    if (result == 0) {
                        result = compareFieldsByName(a1, a2, true);
                    }

                    return result;
                }
            }

            // Sums a weight per field, pairing ct1[i] with ct2[i], so both arrays must have the
            // same length, which compareTypes checks first. A named field adds the hash of its
            // local part mod 1000, between -999 and 999. An unnamed field adds 10000 plus its
            // label hash mod 10000, or just 10000 when it has no label, so unnamed fields far
            // outweigh named ones.
            private int compareFieldsByName(Field[] ct1, Field[] ct2, boolean attributes) {
                int sum1 = 0, sum2 = 0;

                for (int i = 0, n = ct1.length; i < n; ++i) {
                    Field f1 = ct1[i];
                    Field f2 = ct2[i];

                    Name name = f1.getFieldName();
                    if (name == null) {
                        String label = f1.getFieldLabel(attributes, parent);
                        if (label != null) {
                            sum1 += 10000 + (label.hashCode() % 10000);
                        } else {
                            sum1 += 10000;
                        }
                    } else {
                        sum1 += name.getLocalPart().hashCode() % 1000;
                    }

                    name = f2.getFieldName();
                    if (name == null) {
                        String label = f2.getFieldLabel(attributes, parent);
                        if (label != null) {
                            sum2 += 10000 + (label.hashCode() % 10000);
                        } else {
                            sum2 += 10000;
                        }
                    } else {
                        sum2 += name.getLocalPart().hashCode() % 1000;
                    }
                }

                return sum1 - sum2;
            }
        };
    }

    /**
     * Returns the first override template whose parent XPath, if any, matches element and whose
     * element fits the child type. Returns null for wildcards, for names with no override, and for
     * child types that are unknown or unconstrained.
     */
    private static final ElementTemplate findTemplate(FieldChoice fc, Element element, ElementType elementType, ElementTemplates templates) {
        Name elementName = fc.name;
        if (elementName == null) {
            return null;
        }

        ElementTemplate[] tt = templates.getOverride(elementName);
        if (tt == null) {
            return null;
        }

        ElementType elementType2 = elementType.getChildElementType(fc.field, elementName);
        if ((elementType2 == null) || (elementType2 instanceof UnconstrainedElementType)) {
            return null;
        }

        for (int i = 0; i < tt.length; ++i) {
            ElementTemplate t = tt[i];

            XPath parent2 = t.getParentXPath();
            if ((parent2 == null) || parent2.match(element)) {
                // notUsed only receives the structure, which is ignored here.
                if (elementType2.getStructure(t.getElement(templates), true, notUsed)) {
                    return t;
                }
            }
        }

        return null;
    }

    /**
     * Returns the {@link Field} of an element corresponding to an
     * {@link ElementTemplate} that may be appended to this element's children.
     */
    public static final Field checkTemplate(ElementTemplate t, Field[] fields, Element element, ElementTemplates templates) {
        Field field = findField(fields, t, element, templates);
        if (field == null) {
            return null;
        }

        // A template without a parent XPath may go under any parent.
        XPath parent2 = t.getParentXPath();
        if ((parent2 != null) && !parent2.match(element)) {
            return null;
        }

        return field;
    }

    private static Structure notUsed = new Structure();

    /**
     * Returns the {@link Field} of an element corresponding to an {@link
     * ElementTemplate}. Because an element may have several fields with
     * the same name but different types, there's an additional goal for
     * this method.
     */
    public static final Field findField(Field[] fields, ElementTemplate t, Element element, ElementTemplates templates) {
        // Field names are compared by reference. When exactly one field has the template's name,
        // it is returned without a structure check.
        Name elementName = t.getElementName();

        Field field = null;
        boolean dups = false;

        for (int i = 0; i < fields.length; ++i) {
            Field f = fields[i];
            if (f.getFieldName() == elementName) {
                if (field == null) {
                    field = f;
                } else {
                    dups = true;
                    // A second match is enough to know there are duplicates.
                    break;
                }
            }
        }

        if (field == null) {
            return null;
        }

        // Among same-named fields, the first whose child type accepts the template's element wins;
        // the result is null if none does or the element type is unknown.
        if (dups) {
            field = null;
            ElementType elementType = DocumentTypeUtil.getElementType(element);

            if (elementType != null) {
                Element template2 = t.getElement(templates);

                for (int i = 0; i < fields.length; ++i) {
                    Field f = fields[i];
                    if (f.getFieldName() == elementName) {
                        ElementType elementType2 = elementType.getChildElementType(f, elementName);
                        if (elementType2 != null) {
                            if (elementType2.getStructure(template2, true, notUsed)) {
                                field = f;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return field;
    }

    /**
     * Builds "name(title)"; for example, name "para" and title "Note" give "para(Note)".
     */
    private static final String templateLabel(ElementTemplate t, Element element) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(t.getElementName().format(false, element));
        sbuf.append('(');
        sbuf.append(t.getTitle());
        sbuf.append(')');
        return sbuf.toString();
    }
}
