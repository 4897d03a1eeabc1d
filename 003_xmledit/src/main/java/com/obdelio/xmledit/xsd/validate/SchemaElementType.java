/*
 * Answers the editor's questions about one element declared by a schema: which attributes and
 * child elements it allows, what types they have, whether given content fits, and what a new
 * instance should hold. The constructor flattens the complex type's particle into childFields
 * once. The check and structure methods map attributes to declarations, wildcards or the xsi
 * field, turn child elements into keys, and hand the keys to the particle's matcher through
 * matches. createInstance walks the same particle, creating a new SchemaElementType for each child
 * and passing along the declarations being filled so that recursive types stop.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.TextItem;
import com.obdelio.xmledit.doctype.UnconstrainedField;
import com.obdelio.xmledit.doctype.XMLIDAttributeType;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.IDType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * The element type of an element declared by a schema: its content type, data type, attribute
 * and child element fields, and the structures its content model allows. The field of a child
 * element is its declaration or the wildcard it matches; xsi attributes have
 * UnconstrainedField.INSTANCE.
 */
final class SchemaElementType implements ElementType
{
    /**
     * Used to find global element declarations when the complex type has no usable local one.
     */
    private Schema schema;
    private ElementDeclaration declaration;
    private Type type;
    /**
     * Null when type is simple: the content is then data, and only xsi attributes get a field.
     */
    private ComplexType complexType;
    /** The child element fields, in the order of the content model. */
    private Field[] childFields;

    SchemaElementType(Schema schema, ElementDeclaration declaration, Type type)
    {
        this.schema = schema;
        this.declaration = declaration;
        this.type = type;
        complexType = (type instanceof ComplexType) ? (ComplexType) type : null;
        ArrayList list = new ArrayList();
        // A simple type has no particle, so childFields is then empty.
        collect(complexType == null ? null : complexType.particle, list);
        childFields = (Field[]) list.toArray(new Field[0]);
    }

    /**
     * Walks model groups depth first, so fields come in content-model order. An element particle
     * becomes the declaration that child resolves for its name, and is skipped if none is found.
     * Any other particle, such as a wildcard, is its own field. A declaration or wildcard reached
     * twice is kept once.
     */
    private void collect(Particle p, ArrayList fields)
    {
        if (p instanceof ModelGroup) {
            for (Particle q : ((ModelGroup) p).particles) {
                collect(q, fields);
            }
        } else if (p != null) {
            Object f = (p instanceof ElementParticle) ? child(((ElementParticle) p).name) : p;
            if (f != null && !fields.contains(f)) {
                fields.add(f);
            }
        }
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
        // declaration.value holds the fixed value when fixed is set and the default otherwise, so
        // at most one of these two methods returns it.
        return declaration.fixed ? declaration.value : null;
    }

    public Object getElementDefaultValue()
    {
        return declaration.fixed ? null : declaration.value;
    }

    /**
     * Built anew on each call: the declared attributes in the map's iteration order, then the
     * wildcard if any; xsi attributes are not listed.
     */
    public Field[] getAttributeFields()
    {
        ArrayList list = new ArrayList();
        if (complexType != null) {
            list.addAll(complexType.attributeDeclarations.values());
            if (complexType.attributeWildcard != null) {
                list.add(complexType.attributeWildcard);
            }
        }
        return (Field[]) list.toArray(new Field[0]);
    }

    /**
     * Gives at most one field, chosen as attributeField chooses it.
     */
    public void getAttributeFields(Name name, List fields)
    {
        fields.clear();
        Field f = attributeField(name);
        if (f != null) {
            fields.add(f);
        }
    }

    /**
     * The declaration of an attribute, else the wildcard allowing it; null if not allowed.
     */
    private Field attributeField(Name name)
    {
        AttributeDeclaration d = attribute(name);
        Wildcard w = (complexType == null) ? null : complexType.attributeWildcard;
        // A declaration wins over the wildcard, and the xsi namespace is accepted last, even for a
        // simple type or one without a wildcard; so an xsi attribute under a wildcard that allows
        // only other namespaces still gets UnconstrainedField.INSTANCE.
        return d != null ? d : (w != null && w.allows(name.getNamespace())) ? w :
            name.getNamespace() == Namespace.XSI ? UnconstrainedField.INSTANCE : null;
    }

    private AttributeDeclaration attribute(Name name)
    {
        return complexType == null ? null : complexType.getAttributeDeclaration(name);
    }

    /**
     * Only declarations can be required; wildcards and UnconstrainedField.INSTANCE never are.
     */
    public boolean isRequiredAttribute(Field field)
    {
        return field instanceof AttributeDeclaration && ((AttributeDeclaration) field).required;
    }

    public Data getAttributeDefaultValue(Name name)
    {
        AttributeDeclaration d = attribute(name);
        return d == null ? null : d.defaultValue;
    }

    /**
     * field is not consulted: the type comes from the declaration of name, and an undeclared
     * xml:id gets the xml:id attribute type, while other undeclared attributes, such as those a
     * wildcard allows, get null.
     */
    public AttributeType getAttributeType(Field field, Name name)
    {
        AttributeDeclaration d = attribute(name);
        return d != null ? d : name == Name.XML_ID ? XMLIDAttributeType.INSTANCE : null;
    }

    public Field[] getChildElementFields()
    {
        return childFields;
    }

    /**
     * Several fields can match one name, for example a declaration and a wildcard covering its
     * namespace; they come in content-model order, and getStructure takes the first.
     */
    public void getChildElementFields(Name name, List fields)
    {
        fields.clear();
        for (int i = 0; i < childFields.length; ++i) {
            if (childFields[i].getFieldNameClass().containsName(name)) {
                fields.add(childFields[i]);
            }
        }
    }

    private ElementDeclaration child(Name name)
    {
        ElementDeclaration d = complexType == null ? null :
            complexType.getElementDeclaration(name);
        // A local declaration without a type falls back to the global declaration of the same
        // name, which may also be null.
        return (d == null || d.type == null) ? schema.getElementDeclaration(name) : d;
    }

    /**
     * field is not consulted, and each call builds a new element type from the declaration of
     * name.
     */
    public ElementType getChildElementType(Field field, Name name)
    {
        ElementDeclaration d = child(name);
        return d == null ? null : new SchemaElementType(schema, d, d.type);
    }

    public ElementType getChildElementType(Field field, Element child)
    {
        return schema.getElementType(child);
    }

    // ------------------------------------------------------------------------
    // Structures

    public boolean canCheckAttributeStructure()
    {
        return true;
    }

    /**
     * Attributes are checked first; the element check runs only if they pass.
     */
    public boolean checkStructure(Field[] fields, int fieldCount, Item[] items, int itemCount)
    {
        return checkAttributeStructure(fields, fieldCount, items, itemCount) &&
            checkElementStructure(fields, fieldCount, items, itemCount);
    }

    public boolean checkAttributeStructure(Field[] fields, int fieldCount,
                                           Item[] items, int itemCount)
    {
        List allowed = Arrays.asList(getAttributeFields());
        for (int i = 0; i < fieldCount; ++i) {
            // xsi attributes pass even though getAttributeFields does not list them.
            if (fields[i] != UnconstrainedField.INSTANCE && !allowed.contains(fields[i])) {
                return false;
            }
        }
        return hasRequiredAttributes(fields, fieldCount);
    }

    private boolean hasRequiredAttributes(Field[] fields, int fieldCount)
    {
        // Only the first fieldCount entries count; the rest of the array is ignored.
        List present = Arrays.asList(fields).subList(0, fieldCount);
        for (Object o : getAttributeFields()) {
            if (isRequiredAttribute((Field) o) && !present.contains(o)) {
                return false;
            }
        }
        return true;
    }

    public boolean checkElementStructure(Field[] fields, int fieldCount,
                                         Item[] items, int itemCount)
    {
        List allowed = Arrays.asList(childFields);
        ArrayList keys = new ArrayList();
        for (int i = 0; i < itemCount; ++i) {
            Item item = items[i];
            // Text items fail when the content is empty or element-only, and field items fail
            // unless they are child fields; comments, processing instructions and other items pass
            // and add no key.
            if (item == TextItem.INSTANCE ? !textAllowed() :
                item instanceof Field && !allowed.contains(item)) {
                return false;
            }
            if (item instanceof Field) {
                // Declarations become their names, which the element particles compare, while
                // wildcards stay as themselves, which Wildcard.matchTerm accepts directly.
                keys.add(item instanceof ElementDeclaration ? ((ElementDeclaration) item).name :
                         item);
            }
        }
        return matches(keys, false);
    }

    private boolean textAllowed()
    {
        // Only data and mixed content allow text.
        int content = getElementContentType();
        return content != CONTENT_TYPE_EMPTY && content != CONTENT_TYPE_ELEMENT_ONLY;
    }

    /**
     * Tells whether the content model matches keys (see Particle); when partial, the content
     * may lack what is required after the last key.
     */
    private boolean matches(ArrayList keys, boolean partial)
    {
        // With no particle, only an empty key list matches.
        Particle p = (complexType == null) ? null : complexType.particle;
        if (p == null) {
            return keys.isEmpty();
        }
        Object[] k = keys.toArray();
        // reach[0] receives the furthest key position reached while matching. For keys [a] against
        // a sequence needing a then b, the full match fails but reach[0] is 1, equal to the key
        // count, so a partial check passes.
        int[] reach = new int[1];
        BitSet start = new BitSet();
        // Matching starts before the first key, at position 0; full success means position
        // k.length is among the positions where the particle can end.
        start.set(0);
        return p.ends(k, start, reach).get(k.length) || (partial && reach[0] == k.length);
    }

    public boolean getStructure(Attribute[] atts, int attCount, Node[] nodes, int nodeCount,
                                boolean partial, Structure s)
    {
        // s is filled as the content is read, so on a false return it holds only the part before
        // the failing node.
        s.clear();
        for (int i = 0; i < attCount; ++i) {
            // An attribute with no declaration, no allowing wildcard and no xsi namespace makes
            // the whole structure fail.
            Field f = attributeField(atts[i].name);
            if (f == null) {
                return false;
            }
            s.addAttributeField(atts[i].name, f);
        }
        ArrayList keys = new ArrayList();
        ArrayList fields = new ArrayList();
        boolean text = false;
        for (int i = 0; i < nodeCount; ++i) {
            switch (nodes[i].getNodeType()) {
            case Node.TEXT:
                s.addTextItem();
                // Whitespace-only text is recorded as an item but not counted as text, so it is
                // accepted even in element-only content.
                text |= !((Text) nodes[i]).isXMLSpace();
                break;
            case Node.COMMENT:
                s.addCommentItem();
                break;
            case Node.PROCESSING_INSTRUCTION:
                s.addProcessingInstructionItem();
                break;
            case Node.ELEMENT:
                Name name = ((Element) nodes[i]).getName();
                getChildElementFields(name, fields);
                if (fields.isEmpty()) {
                    return false;
                }
                // The first matching field is recorded, but the name is used as key, so the
                // particle decides which declaration or wildcard actually matches.
                s.addChildNodeItem((Item) fields.get(0));
                keys.add(name);
                break;
            }
        }
        // In partial mode both missing required attributes and missing trailing content are
        // accepted.
        return !(text && !textAllowed()) &&
            (partial || hasRequiredAttributes(s.attributeFields, s.attributeFieldCount)) &&
            matches(keys, partial);
    }

    public boolean getStructure(Element element, boolean partial, Structure s)
    {
        return getStructure(element.getAllAttributes(), element.getAttributeCount(),
                            element.getChildren(), element.getChildCount(), partial, s);
    }

    public boolean getAttributeStructure(Attribute[] atts, int attCount, Node[] nodes,
                                         int nodeCount, boolean partial, Structure s)
    {
        // The attribute and element variants all run the full check of getStructure.
        return getStructure(atts, attCount, nodes, nodeCount, partial, s);
    }

    public boolean getAttributeStructure(Element element, boolean partial, Structure s)
    {
        return getStructure(element, partial, s);
    }

    public boolean getElementStructure(Attribute[] atts, int attCount, Node[] nodes,
                                       int nodeCount, boolean partial, Structure s)
    {
        return getStructure(atts, attCount, nodes, nodeCount, partial, s);
    }

    public boolean getElementStructure(Element element, boolean partial, Structure s)
    {
        return getStructure(element, partial, s);
    }

    // ------------------------------------------------------------------------
    // Instances

    public Element createInstance(Name name, int flags)
    {
        Element element = new Element(name);
        fill(element, flags, new ArrayList());
        return element;
    }

    /**
     * Adds to element the required attributes and child elements of this type, as flags ask,
     * and a text node to data or mixed content. open holds the declarations being filled.
     */
    private void fill(Element element, int flags, ArrayList open)
    {
        for (Object o : getAttributeFields()) {
            // Only required attributes are added, and only when OPTION_ADD_ATTRIBUTES is set.
            if ((flags & OPTION_ADD_ATTRIBUTES) != 0 && isRequiredAttribute((Field) o)) {
                AttributeDeclaration d = (AttributeDeclaration) o;
                // The value is chosen in order: an empty string with OPTION_EMPTY_ATTRIBUTES, else
                // a fresh unique id for an ID-typed attribute with OPTION_GENERATE_IDS, else the
                // default value, else the placeholder "???".
                element.putAttribute(d.name, (flags & OPTION_EMPTY_ATTRIBUTES) != 0 ? "" :
                    ((flags & OPTION_GENERATE_IDS) != 0 && d.dataType instanceof IDType) ?
                    XMLUtil.getUniqueId() :
                    d.defaultValue != null ? d.defaultValue.toString() : "???");
            }
        }
        if (complexType != null && complexType.particle != null &&
            (flags & OPTION_ADD_CHILD_ELEMENTS) != 0) {
            // open acts as a stack of declarations being expanded. A child whose declaration is
            // already on it is added empty, so a type containing itself stops. Popping afterwards
            // lets siblings expand the same declaration again.
            open.add(declaration);
            expand(complexType.particle, element, flags, open);
            open.remove(open.size() - 1);
        }
        // Runs after the children, so mixed content that got child elements gets no text; data
        // content gets its fixed value, or else an empty text node.
        if (textAllowed() && element.hasNoContent()) {
            element.appendChild(new Text(declaration.fixed ? declaration.value.toString() : ""));
        }
    }

    /**
     * Adds to element the children required by p; a choice gives its first alternative.
     */
    private void expand(Particle p, Element element, int flags, ArrayList open)
    {
        // An emptiable particle adds nothing; otherwise it is expanded minOccurs times, so an
        // element particle with minOccurs 2 gives two children.
        for (int i = p.isEmptiable() ? 0 : p.minOccurs; i > 0; --i) {
            if (p instanceof ElementParticle) {
                Element child = new Element(((ElementParticle) p).name);
                ElementDeclaration d = child(child.getName());
                // The child is appended even when its declaration is missing or already open, just
                // without content of its own.
                if (d != null && !open.contains(d)) {
                    new SchemaElementType(schema, d, d.type).fill(child, flags, open);
                }
                element.appendChild(child);
            } else if (p instanceof ModelGroup) {
                ModelGroup g = (ModelGroup) p;
                // A sequence or all group expands every member; a choice expands only its first
                // alternative, and only with OPTION_MAKE_CHOICES, else nothing.
                int n = (g.compositor != ModelGroup.CHOICE) ? g.particles.length :
                    (flags & OPTION_MAKE_CHOICES) != 0 ? Math.min(1, g.particles.length) : 0;
                for (int j = 0; j < n; ++j) {
                    expand(g.particles[j], element, flags, open);
                }
            }
        }
    }
}
