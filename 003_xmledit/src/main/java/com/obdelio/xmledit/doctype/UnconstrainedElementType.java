/*
 * Provides one shared element type that accepts any attributes and content and maps every
 * attribute and child element to UnconstrainedField.INSTANCE. The getStructure methods build a
 * Structure whose fields are all that single instance. The check methods accept any structure, and
 * the attribute and element structure variants delegate to getStructure. Only xml:id gets an
 * attribute type.
 */
package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.Enumeration;
import java.util.List;

/**
 ** Element type which accepts any attributes and any content.
 **
 ** @see ElementType
 **/
public class UnconstrainedElementType implements ElementType
{
    /**
     ** The shared <tt>UnconstrainedElementType</tt> instance.
     **/
    public static final UnconstrainedElementType INSTANCE =
        new UnconstrainedElementType();

    /**
     * Shared one-element array returned by both field getters; every caller receives this same
     * array, so writing into it changes what all callers see.
     */
    protected static final UnconstrainedField[] UNCONSTRAINED_FIELDS_1 =
        new UnconstrainedField[] { UnconstrainedField.INSTANCE };

    public int getElementContentType()
    {
        // Always content type 4, the same value the unchecked wrapper uses for wrapped content
        // types other than 0 and 2.
        return 4;
    }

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
        return UNCONSTRAINED_FIELDS_1;
    }

    /**
     * Name lookups clear the list and add nothing, even though getAttributeFields() lists the
     * unconstrained field; the structure methods below do not use this lookup.
     */
    public void getAttributeFields(Name name, List fieldList)
    {
        fieldList.clear();
    }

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
        return UNCONSTRAINED_FIELDS_1;
    }

    /**
     * Same as the attribute lookup: the list ends up empty for every name.
     */
    public void getChildElementFields(Name name, List fieldList)
    {
        fieldList.clear();
    }

    //--------------------------------------------------------

    public boolean canCheckAttributeStructure()
    {
        return true;
    }

    /**
     * All three checks accept any input, including zero attributes and zero items.
     */
    public boolean checkStructure(Field[] attributeFields,
        int nAttributeFields, Item[] elementStructureItems,
        int nElementStructureItems)
    {
        return true;
    }

    public boolean checkAttributeStructure(Field[] attributeFields,
        int nAttributeFields, Item[] elementStructureItems,
        int nElementStructureItems)
    {
        return true;
    }

    public boolean checkElementStructure(Field[] attributeFields,
        int nAttributeFields, Item[] elementStructureItems,
        int nElementStructureItems)
    {
        return true;
    }

    /**
     * Clears s, then adds one attribute field per attribute and one item per child, in array
     * order. Text, comment and processing instruction children get their own item kinds. Any other
     * node becomes a child node item bound to UnconstrainedField.INSTANCE without its name being
     * read. Example: attributes a and b with children text, element and comment give two attribute
     * fields and three items. Always returns true.
     */
    public boolean getStructure(
        Attribute[] attributes, int nAttributes,
        Node[] children, int nChildren, boolean ignoreWSNodes,
        Structure s)
    {
        s.clear();

        for (int i = 0; i < nAttributes; ++i) {
            Attribute attr = attributes[i];
            s.addAttributeField(attr.name, UnconstrainedField.INSTANCE);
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
                    s.addChildNodeItem(UnconstrainedField.INSTANCE);
                    break;
            }
        }

        return true;
    }

    /**
     * Same result as the array variant, read from the element's attribute enumeration and sibling
     * chain instead of from arrays.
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
                s.addAttributeField(attr.name, UnconstrainedField.INSTANCE);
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
                    s.addChildNodeItem(UnconstrainedField.INSTANCE);
                    break;
            }
        }

        return true;
    }

    /**
     * The attribute and element structure variants delegate, so each returns the full structure of
     * attributes and children.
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

    //--------------------------------------------------------

    public AttributeType getAttributeType(Field field, Name attrName)
    {
        // xml:id attributes get the ID attribute type.
        if (attrName == Name.XML_ID) {
            return XMLIDAttributeType.INSTANCE;
        } else {
            // Any other attribute name, whatever the field, has no attribute type; the check above
            // compares by Name identity.
            return null;
        }
    }

    /**
     * No child element type is known, so children stay untyped.
     */
    public ElementType getChildElementType(Field field, Name childName)
    {
        return null;
    }

    public ElementType getChildElementType(Field field, Element child)
    {
        return null;
    }

    public Element createInstance(Name name, int contentLength)
    {
        // Creates a plain Element carrying only the name; no content is added.
        return new Element(name);
    }
}
