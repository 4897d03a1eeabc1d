package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedField;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.List;

/**
 * The element type of an element declared by a schema: its content type, data type, attribute
 * and child element fields. Structures are not constrained.
 */
final class SchemaElementType extends UnconstrainedElementType
{
    private Schema schema;
    private ElementDeclaration declaration;
    private Type type;
    private ComplexType complexType;

    SchemaElementType(Schema schema, ElementDeclaration declaration, Type type)
    {
        this.schema = schema;
        this.declaration = declaration;
        this.type = type;
        complexType = (type instanceof ComplexType) ? (ComplexType) type : null;
    }

    public int getElementContentType()
    {
        return complexType == null ? CONTENT_TYPE_DATA : complexType.contentType;
    }

    public DataType getElementDataType()
    {
        return type.getDataType();
    }

    public Object getElementFixedValue()
    {
        return declaration.fixed ? declaration.value : null;
    }

    public Object getElementDefaultValue()
    {
        return declaration.fixed ? null : declaration.value;
    }

    public Field[] getAttributeFields()
    {
        ArrayList list = new ArrayList();
        if (complexType != null) {
            list.addAll(complexType.attributeDeclarations.values());
            if (complexType.attributeWildcard != null) {
                list.add(UnconstrainedField.INSTANCE);
            }
        }
        return (Field[]) list.toArray(new Field[0]);
    }

    public void getAttributeFields(Name name, List fields)
    {
        fields.clear();
        AttributeDeclaration d = attribute(name);
        if (d != null) {
            fields.add(d);
        } else if (complexType != null && complexType.attributeWildcard != null &&
                   complexType.attributeWildcard.allows(name.getNamespace())) {
            fields.add(UnconstrainedField.INSTANCE);
        }
    }

    private AttributeDeclaration attribute(Name name)
    {
        return complexType == null ? null : complexType.getAttributeDeclaration(name);
    }

    public boolean isRequiredAttribute(Field field)
    {
        return field instanceof AttributeDeclaration && ((AttributeDeclaration) field).required;
    }

    public Data getAttributeDefaultValue(Name name)
    {
        AttributeDeclaration d = attribute(name);
        return d == null ? null : d.defaultValue;
    }

    public AttributeType getAttributeType(Field field, Name name)
    {
        AttributeDeclaration d = attribute(name);
        return d != null ? d : super.getAttributeType(field, name);
    }

    public Field[] getChildElementFields()
    {
        ArrayList list = new ArrayList();
        if (complexType != null) {
            for (Object o : complexType.elementDeclarations.values()) {
                ElementDeclaration d = (ElementDeclaration) o;
                list.add(d.type != null ? d : schema.getElementDeclaration(d.name));
            }
            list.remove(null);
        }
        return (Field[]) list.toArray(new Field[0]);
    }

    public void getChildElementFields(Name name, List fields)
    {
        fields.clear();
        ElementDeclaration d = child(name);
        if (d != null) {
            fields.add(d);
        }
    }

    private ElementDeclaration child(Name name)
    {
        ElementDeclaration d = complexType == null ? null :
            complexType.getElementDeclaration(name);
        return (d == null || d.type == null) ? schema.getElementDeclaration(name) : d;
    }

    public ElementType getChildElementType(Field field, Name name)
    {
        ElementDeclaration d = child(name);
        return d == null ? null : new SchemaElementType(schema, d, d.type);
    }

    public ElementType getChildElementType(Field field, Element child)
    {
        return schema.getElementType(child);
    }
}
