/*
 * Wraps an existing element type so that its declared attribute and child element fields stay
 * visible while every structure check passes. The constructor copies the wrapped type's field
 * arrays once. It appends UnconstrainedField.INSTANCE to each array unless some field's name class
 * already contains any name, and it maps the wrapped content type to one of two values. The
 * getStructure methods then build a Structure by resolving each attribute and child element name
 * against those copied arrays through getAttributeField and getChildElementField, while the check
 * methods accept everything. Element creation and the original type stay reachable through the
 * wrapped instance.
 */
package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.Enumeration;
import java.util.List;

/**
 ** Wrapper around a "strict" {@link ElementType ElementType} which
 ** keeps the fields of the wrapped element type but accepts any
 ** structure. A field matching any name is added to the attribute
 ** fields and to the child element fields when the wrapped element
 ** type has none.
 **/
public final class UncheckedElementType implements ElementType
{
    /**
     * Set once in the constructor; createInstance delegates to it and getStrictElementType hands
     * it back.
     */
    private ElementType strictElementType;
    /**
     * Derived once from the wrapped type's content type: 0 and 2 become 2, and any other value
     * becomes 4.
     */
    private int contentType;
    /**
     * Copies of the wrapped type's attribute fields, possibly with one extra trailing field;
     * getAttributeFields returns this array directly, so callers share it.
     */
    private Field[] attributeFields;
    private Field[] childElementFields;

    /**
     ** Creates a new element type. This
     ** <tt>UncheckedElementType</tt> wraps the specified
     ** {@link ElementType ElementType}.
     **
     ** @param strictElementType the wrapped
     **   {@link ElementType ElementType}.
     **/
    public UncheckedElementType(ElementType strictElementType)
    {
        this.strictElementType = strictElementType;

        // Example: a wrapped content type of 0 yields 2 here, and a wrapped content type of 3
        // yields 4.
        switch (strictElementType.getElementContentType()) {
            case 0:
            case 2:
                contentType = 2;
                break;
            default:
                contentType = 4;
                break;
        }

        Field[] fields = strictElementType.getAttributeFields();
        // b stays true only if no attribute field's name class contains any name; fields with a
        // null name class are passed over by this test.
        boolean b = true;
        for (int i = 0; i < fields.length; ++i) {
            NameClass nc = fields[i].getFieldNameClass();
            if (nc != null && nc.containsAnyName()) {
                b = false;
                break;
            }
        }

        // The target is always a fresh array, so the wrapped type's own array is left unchanged.
        // Example: three attribute fields, none matching any name, give length 4 with
        // UnconstrainedField.INSTANCE at index 3; if one of them already matches any name, the
        // length stays 3.
        attributeFields = new Field[fields.length + (b ? 1 : 0)];
        System.arraycopy(fields, 0, attributeFields, 0, fields.length);
        if (b) {
            attributeFields[fields.length] = UnconstrainedField.INSTANCE;
        }

        // Same test and copy for child element fields; b is reset because it still holds the
        // attribute result.
        fields = strictElementType.getChildElementFields();
        b = true;
        for (int i = 0; i < fields.length; ++i) {
            NameClass nc = fields[i].getFieldNameClass();
            if (nc != null && nc.containsAnyName()) {
                b = false;
                break;
            }
        }

        childElementFields = new Field[fields.length + (b ? 1 : 0)];
        System.arraycopy(fields, 0, childElementFields, 0, fields.length);
        if (b) {
            childElementFields[fields.length] = UnconstrainedField.INSTANCE;
        }
    }

    /**
     ** Returns the original wrapped {@link ElementType ElementType}.
     **/
    public ElementType getStrictElementType()
    {
        return strictElementType;
    }

    public int getElementContentType()
    {
        return contentType;
    }

    /**
     * Data type, default value and fixed value are all null here, whatever the wrapped type
     * declares.
     */
    public DataType getElementDataType()
    {
        return null;
    }

    public Object getElementDefaultValue()
    {
        return null;
    }

    public Object getElementFixedValue()
    {
        return null;
    }

    //--------------------------------------------------------

    public Field[] getAttributeFields()
    {
        return attributeFields;
    }

    /**
     * Clears fieldList, then adds every attribute field matching name. A field without a fixed
     * name matches through its name class, and a named field matches only when it is the same Name
     * instance, since the comparison is by reference. Several fields can match at once, for
     * example a named field and an any-name field.
     */
    public void getAttributeFields(Name name, List fieldList)
    {
        fieldList.clear();
        for (int i = 0; i < attributeFields.length; ++i) {
            Field field = attributeFields[i];
            Name fieldName = field.getFieldName();
            if (fieldName == null) {
                if (field.getFieldNameClass().containsName(name)) {
                    fieldList.add(field);
                }
            } else if (name == fieldName) {
                fieldList.add(field);
            }
        }
    }

    /**
     * No attribute is required and none has a default value, whatever the wrapped type declares.
     */
    public boolean isRequiredAttribute(Field field)
    {
        return false;
    }

    public Data getAttributeDefaultValue(Name name)
    {
        return null;
    }

    //--------------------------------------------------------

    public Field[] getChildElementFields()
    {
        return childElementFields;
    }

    /**
     * Child element counterpart of the attribute name lookup, with the same clearing, matching
     * order and reference comparison.
     */
    public void getChildElementFields(Name name, List fieldList)
    {
        fieldList.clear();
        for (int i = 0; i < childElementFields.length; ++i) {
            Field field = childElementFields[i];
            Name fieldName = field.getFieldName();
            if (fieldName == null) {
                if (field.getFieldNameClass().containsName(name)) {
                    fieldList.add(field);
                }
            } else if (name == fieldName) {
                fieldList.add(field);
            }
        }
    }

    //--------------------------------------------------------

    // Structure checking
    //--------------------------------------------------------

    public boolean canCheckAttributeStructure()
    {
        // Reports attribute checking as available; checkAttributeStructure below accepts
        // everything anyway.
        return true;
    }

    /**
     * All three check methods accept any field and item sequence, so no structure built by
     * getStructure is ever rejected.
     */
    public boolean checkStructure(Field[] attributeFields,
        int nAttributeFields, Item[] elementStructureItems,
        int nElementStructureItems)
    {
        // Unchecked!
        return true;
    }

    public boolean checkAttributeStructure(Field[] attributeFields,
        int nAttributeFields, Item[] elementStructureItems,
        int nElementStructureItems)
    {
        // Unchecked!
        return true;
    }

    public boolean checkElementStructure(Field[] attributeFields,
        int nAttributeFields, Item[] elementStructureItems,
        int nElementStructureItems)
    {
        // Unchecked!
        return true;
    }

    /**
     * Rebuilds s with one attribute field per attribute in array order, then one item per child in
     * array order. Text, comment and processing instruction children become their own item kinds.
     * Every other node must be an Element, since it is cast to one. Always returns true.
     */
    public boolean getStructure(
        Attribute[] attributes, int nAttributes,
        Node[] children, int nChildren, boolean ignoreWSNodes,
        Structure s)
    {
        // Clearing first keeps entries from an earlier call on the same Structure out of this one.
        s.clear();

        for (int i = 0; i < nAttributes; ++i) {
            Attribute attr = attributes[i];
            s.addAttributeField(attr.name,
                                getAttributeField(attr.name));
        }

        for (int i = 0; i < nChildren; ++i) {
            Node child = children[i];

            switch (child.getNodeType()) {
                case Node.TEXT:
                    s.addTextItem();
                    break;

                case Node.COMMENT:
                    s.addCommentItem();
                    break;

                case Node.PROCESSING_INSTRUCTION:
                    s.addProcessingInstructionItem();
                    break;

                default:
                    {
                        Name childName =
                            ((Element)child).getName();
                        s.addChildNodeItem(getChildElementField(childName));
                    }
                    break;
            }
        }

        return true;
    }

    /**
     ** Returns the only field explicitly matching the specified name,
     ** otherwise the field matching any name.
     **/
    private Field getAttributeField(Name attrName)
    {
        // An explicit match is a field whose non-any name class contains the name, or whose fixed
        // name is the identical Name. Example: with a field named x, a name class field also
        // containing x, and an any-name field, looking up x counts n = 2, so the any-name field is
        // returned; with no explicit match, n = 0 and the same fallback applies.
        Field field = null;
        Field anyField = null;
        int n = 0;

        for (int i = 0; i < attributeFields.length; ++i) {
            Field field2 = attributeFields[i];
            NameClass nc = field2.getFieldNameClass();
            if (nc != null) {
                // When several fields match any name, the last one wins, since each overwrites
                // anyField.
                if (nc.containsAnyName()) {
                    anyField = field2;
                } else if (nc.containsName(attrName)) {
                    field = field2;
                    ++n;
                }
            } else if (field2.getFieldName() == attrName) {
                field = field2;
                ++n;
            }
        }

        // anyField is still null if no field's name class contains any name, so a missing or
        // ambiguous name then resolves to null.
        if (n != 1) {
            field = anyField;
        }

        return field;
    }

    /**
     * Same resolution as getAttributeField, applied to childElementFields: a single explicit match
     * wins, otherwise the last any-name field is used.
     */
    private Field getChildElementField(Name childName)
    {
        Field field = null;
        Field anyField = null;
        int n = 0;

        for (int i = 0; i < childElementFields.length; ++i) {
            Field field2 = childElementFields[i];
            NameClass nc = field2.getFieldNameClass();
            if (nc != null) {
                if (nc.containsAnyName()) {
                    anyField = field2;
                } else if (nc.containsName(childName)) {
                    field = field2;
                    ++n;
                }
            } else if (field2.getFieldName() == childName) {
                field = field2;
                ++n;
            }
        }

        if (n != 1) {
            field = anyField;
        }

        return field;
    }

    /**
     * Same build as the array variant, but it reads attributes through the element's enumeration,
     * skipped when the count is zero, and walks children along the sibling chain from the first
     * child.
     */
    public boolean getStructure(Element element,
                                boolean ignoreWSNodes,
                                Structure s)
    {
        s.clear();

        if (element.getAttributeCount() > 0) {
            Enumeration enm = element.getAttributes();
            while (enm.hasMoreElements()) {
                Attribute attr = (Attribute)enm.nextElement();
                s.addAttributeField(attr.name,
                                    getAttributeField(attr.name));
            }
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            switch (child.getNodeType()) {
                case Node.TEXT:
                    s.addTextItem();
                    break;

                case Node.COMMENT:
                    s.addCommentItem();
                    break;

                case Node.PROCESSING_INSTRUCTION:
                    s.addProcessingInstructionItem();
                    break;

                default:
                    {
                        Name childName =
                            ((Element)child).getName();
                        s.addChildNodeItem(getChildElementField(childName));
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * The attribute and element structure variants all delegate to getStructure, so each builds
     * the full structure with both attributes and children.
     */
    public boolean getAttributeStructure(Attribute[] attributes, int nAttributes,
        Node[] children, int nChildren, boolean ignoreWSNodes,
        Structure s)
    {
        return getStructure(attributes, nAttributes,
                            children, nChildren, ignoreWSNodes,
                            s);
    }

    public boolean getAttributeStructure(Element element,
        boolean ignoreWSNodes,
        Structure s)
    {
        return getStructure(element, ignoreWSNodes, s);
    }

    public boolean getElementStructure(Attribute[] attributes, int nAttributes,
        Node[] children, int nChildren, boolean ignoreWSNodes,
        Structure s)
    {
        return getStructure(attributes, nAttributes,
                            children, nChildren, ignoreWSNodes,
                            s);
    }

    public boolean getElementStructure(Element element,
        boolean ignoreWSNodes, Structure s)
    {
        return getStructure(element, ignoreWSNodes, s);
    }

    /**
     * Only xml:id is typed, by identity with Name.XML_ID; the field argument is not consulted.
     */
    public AttributeType getAttributeType(Field field, Name attrName)
    {
        // xml:id attributes get the ID attribute type.
        if (attrName == Name.XML_ID) {
            return XMLIDAttributeType.INSTANCE;
        } else {
            return null;
        }
    }

    /**
     * No child element types are given, so children are not typed through this wrapper.
     */
    public ElementType getChildElementType(Field field, Name childName)
    {
        return null;
    }

    public ElementType getChildElementType(Field field, Element child)
    {
        return null;
    }

    /**
     * Element creation comes from the wrapped type, not from this wrapper.
     */
    public Element createInstance(Name name, int contentLength)
    {
        return strictElementType.createInstance(name, contentLength);
    }
}
