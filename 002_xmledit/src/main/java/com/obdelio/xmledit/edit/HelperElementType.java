/*
 * Builds an element type that accepts any content but also keeps, per element, the attribute and
 * child element names registered on it, so those names can be offered as named fields ahead of a
 * catch-all unconstrained field. addAttribute and addChildElement fill two lazily created tables
 * keyed by Name. The field getters return the registered fields followed by
 * UnconstrainedField.INSTANCE, and getStructure maps each attribute and child of an element to its
 * registered field or to that catch-all. Child element types are resolved through the owning
 * HelperDocumentType, and attribute types are unconstrained except for the xml:id name.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.UnconstrainedAttributeType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedField;
import com.obdelio.xmledit.doctype.XMLIDAttributeType;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

import java.util.List;

/**
 * A helper ElementType. A <code>UnconstrainedElementType</code> with lists
 * of element-specific AttributeFields and ChildElementFields.
 */
final class HelperElementType extends UnconstrainedElementType {
    /**
     * Owning document type, consulted by getChildElementType to resolve every child name.
     */
    private HelperDocumentType documentType;

    /**
     * Both tables stay null until the first addAttribute or addChildElement call; null means no
     * names are registered, and the getters then return UNCONSTRAINED_FIELDS_1 without building an
     * array.
     */
    private LinearHashtable attributeFieldMap;
    private LinearHashtable childElementFieldMap;

    private static final Field[] NO_FIELDS = new Field[0];

    /**
     * Field identified by a single exact Name: it has no name class, and its label is the name
     * formatted as a qualified name or with the given namespace prefixes.
     */
    private static final class NamedField implements Field {
        public Name name;

        public NamedField(Name name) {
            this.name = name;
        }

        public Name getFieldName() {
            return name;
        }

        public NameClass getFieldNameClass() {
            return null;
        }

        public String getFieldLabel(boolean useQName,
                                NamespaceToPrefixes templateNSToPrefixes) {
            return name.format(useQName, templateNSToPrefixes);
        }
    }

    public HelperElementType(HelperDocumentType documentType) {
        this.documentType = documentType;

        attributeFieldMap = null;
        childElementFieldMap = null;
    }

    /**
     * A name already present is ignored, so each name keeps the one NamedField created on its
     * first registration.
     */
    void addAttribute(Name name) {
        if (attributeFieldMap == null)
            attributeFieldMap = new LinearHashtable();

        if (!attributeFieldMap.containsKey(name)) {
            NamedField f = new NamedField(name);
            attributeFieldMap.put(name, f);
        }
    }

    void addChildElement(Name name) {
        if (childElementFieldMap == null)
            childElementFieldMap = new LinearHashtable();

        if (!childElementFieldMap.containsKey(name)) {
            NamedField f = new NamedField(name);
            childElementFieldMap.put(name, f);
        }
    }

    // ElementType

    public Field[] getAttributeFields() {
        // Example: with two registered names n is 2 and the result is [f1, f2,
        // UnconstrainedField.INSTANCE]; the catch-all always comes last, and the order of the
        // first n follows copyElementsInto.
        if (attributeFieldMap == null)
            return UNCONSTRAINED_FIELDS_1;

        int n = attributeFieldMap.size();
        Field[] fields = new Field[n+1];
        attributeFieldMap.copyElementsInto(fields);
        fields[n] = UnconstrainedField.INSTANCE;

        return fields;
    }

    public void getAttributeFields(Name attrName, List fields) {
        // The list is reset and always ends with the catch-all, so an unregistered name yields one
        // entry and a registered name two: its named field, then UnconstrainedField.INSTANCE.
        fields.clear();

        if (attributeFieldMap != null) {
            NamedField f = (NamedField) attributeFieldMap.get(attrName);
            if (f != null)
                fields.add(f);
        }

        fields.add(UnconstrainedField.INSTANCE);
    }

    public Field[] getChildElementFields() {
        if (childElementFieldMap == null)
            return UNCONSTRAINED_FIELDS_1;

        // Same layout as getAttributeFields: registered child fields first, the unconstrained
        // field in the extra last slot.
        int n = childElementFieldMap.size();
        Field[] fields = new Field[n+1];
        childElementFieldMap.copyElementsInto(fields);
        fields[n] = UnconstrainedField.INSTANCE;

        return fields;
    }

    public void getChildElementFields(Name childName, List fields) {
        fields.clear();

        if (childElementFieldMap != null) {
            NamedField f = (NamedField) childElementFieldMap.get(childName);
            if (f != null)
                fields.add(f);
        }

        fields.add(UnconstrainedField.INSTANCE);
    }
    
    public boolean getStructure(Element element, boolean expandPlaceholders,
                                Structure structure) {
        Attribute[] attrs = element.getAllAttributes();
        Node[] children = element.getChildren();

        // Passes the element's full arrays with their own lengths to the counted overload.
        return getStructure(attrs, attrs.length,
                            children, children.length,
                            expandPlaceholders, structure);
    }
    public boolean getStructure(Attribute[] attrs, int nattrs,
                                Node[] children, int nchildren,
                                boolean expandPlaceholders,
                                Structure structure) {
        // Only the first nattrs and nchildren entries are read, so callers may pass larger
        // buffers; the structure is cleared first and the result is always true.
        structure.clear();

        if (attributeFieldMap == null) {
            for (int i = 0; i < nattrs; ++i) {
                Attribute attr = attrs[i];
                structure.addAttributeField(attr.name,
                                            UnconstrainedField.INSTANCE);
            }
        } else {
            for (int i = 0; i < nattrs; ++i) {
                Attribute attr = attrs[i];
                Name name = attr.name;

                // Attributes whose name was never registered fall back to the unconstrained field.
                Field f = (Field) attributeFieldMap.get(name);
                if (f == null)
                    f = UnconstrainedField.INSTANCE;

                structure.addAttributeField(name, f);
            }
        }

        for (int i = 0; i < nchildren; ++i) {
            Node child = children[i];

            switch (child.getNodeType()) {
            default:
                // Any node which is not text, a comment or a PI is an element.
                if (childElementFieldMap == null) {
                    structure.addChildNodeItem(UnconstrainedField.INSTANCE);
                } else {
                    // The cast to Element happens only when the child table exists, since only
                    // then is the element name needed for the lookup.
                    Element childElement = (Element) child;
                    Name name = childElement.getName();

                    Field f = (Field) childElementFieldMap.get(name);
                    if (f == null)
                        f = UnconstrainedField.INSTANCE;

                    structure.addChildNodeItem(f);
                }
                break;

            case Node.COMMENT:
                structure.addCommentItem();
                break;

            case Node.PROCESSING_INSTRUCTION:
                structure.addProcessingInstructionItem();
                break;

            case Node.TEXT:
                structure.addTextItem();
                break;
            }
        }

        return true;
    }
    
    public AttributeType getAttributeType(Field field, Name attrName) {
        // Compares by reference, so only the very Name object held in Name.XML_ID gets the ID
        // type; the field argument is not used.
        if (attrName == Name.XML_ID) {
            return XMLIDAttributeType.INSTANCE;
        }

        return UnconstrainedAttributeType.INSTANCE;
    }

    public ElementType getChildElementType(Field field, Element element) {
        return getChildElementType(field, element.getName());
    }
    
    public ElementType getChildElementType(Field field, Name childName) {
        // The field argument is ignored; the child's type depends on its name alone.
        return documentType.getElementType(childName);
    }
}
