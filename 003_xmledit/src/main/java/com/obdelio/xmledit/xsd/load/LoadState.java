/*
 * Builds the validation components from a loaded SchemaInfo in the second loading pass. Name
 * lookups go through the SchemaInfo tables, and a missing component is reported into errors.
 * Element declarations are cached in declarations, with a null placeholder while one is being
 * built. circular holds the keys of components being built; callers add a key with
 * detectCircularComponent and remove it with undetectCircularComponent. toSchema drives the pass:
 * it builds every global element and type, checks each keyref against identityConstraints, and
 * gathers namespaces with their first prefix for the Schema.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xsd.validate.ComplexType;
import com.obdelio.xmledit.xsd.validate.ElementDeclaration;
import com.obdelio.xmledit.xsd.validate.Schema;
import com.obdelio.xmledit.xsd.validate.Type;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;

/**
 * Second pass of loading: builds the validation components from the loaded SchemaInfo.
 */
final class LoadState
{
    public SchemaInfo schemaInfo;
    public SchemaErrors warnings;
    public SchemaErrors errors;
    /** Identity constraints by name. */
    public LinearHashtable identityConstraints = new LinearHashtable();
    /** Greater than 0 while base types are looked up: complex types are then not built. */
    int resolvingBase;

    /**
     * Element declarations by ElementInfo. A key mapped to null marks a declaration that is still
     * being built or whose build returned null.
     */
    private HashMap declarations = new HashMap();
    /**
     * Keys made of kind concatenated with name.toString(), one for each component currently being
     * built.
     */
    private HashSet circular = new HashSet();

    public LoadState(SchemaInfo schemaInfo, SchemaErrors warnings, SchemaErrors errors)
    {
        this.schemaInfo = schemaInfo;
        this.warnings = warnings;
        this.errors = errors;
    }

    /**
     * Looks name up in table. When the name is absent it reports an unknownComponent error at
     * info, with the given constraint and kind, and returns null.
     */
    private Info get(LinearHashtable table, Name name, Info info, String constraint,
                     String kind)
    {
        Info found = (Info) table.get(name);
        if (found == null) {
            errors.append(info, constraint, "unknownComponent", kind, name.format(false, info));
        }
        return found;
    }

    public ElementInfo getElementInfo(Name name, Info info, String constraint)
    {
        return (ElementInfo) get(schemaInfo.elementInfo, name, info, constraint, "element");
    }

    public GroupInfo getGroupInfo(Name name, Info info, String constraint)
    {
        return (GroupInfo) get(schemaInfo.groupInfo, name, info, constraint, "group");
    }

    public AttributeGroupInfo getAttributeGroupInfo(Name name, Info info)
    {
        return (AttributeGroupInfo)
            get(schemaInfo.attributeGroupInfo, name, info, "src-resolve", "attributeGroup");
    }

    public AttributeInfo getAttributeInfo(Name name, Info info)
    {
        return (AttributeInfo)
            get(schemaInfo.attributeInfo, name, info, "src-resolve", "attribute");
    }

    public Type getType(Name name, Info info, String constraint)
    {
        // Built-in XSD types are answered without the schema tables: anyType maps to
        // ComplexType.ANY and other names go to Type.builtin. An XSD-namespace name that is not
        // built in falls through to the schema's own type table.
        if (name.getNamespace() == Namespace.XSD) {
            Type type = name.getLocalPart().equals("anyType") ? ComplexType.ANY :
                Type.builtin(name.getLocalPart());
            if (type != null) {
                return type;
            }
        }
        TypeInfo typeInfo = (TypeInfo) get(schemaInfo.typeInfo, name, info, constraint, "type");
        return (typeInfo == null) ? null : typeInfo.toType(this);
    }

    /**
     * Null after an error, or while the declaration is being built.
     */
    public ElementDeclaration getElementDeclaration(Name name, Info info, String constraint)
    {
        ElementInfo elementInfo = getElementInfo(name, info, constraint);
        // A present key means the declaration was already built, or is being built through a
        // recursive reference, or failed; the last two cases return null. A null elementInfo is
        // never put as a key, so get returns null for it.
        if (elementInfo == null || declarations.containsKey(elementInfo)) {
            return (ElementDeclaration) declarations.get(elementInfo);
        }
        // The placeholder goes in before building, so a reference back to this element during
        // toElementDeclaration returns null instead of recursing without end.
        declarations.put(elementInfo, null);
        ElementDeclaration declaration = elementInfo.toElementDeclaration(this);
        declarations.put(elementInfo, declaration);
        return declaration;
    }

    /**
     * The global elements which may stand for head: head if not abstract, and the elements
     * whose substitution group is head or one of its members. Null if there is no other.
     */
    public SubstitutionGroup getSubstitutionGroup(ElementInfo head)
    {
        ArrayList members = new ArrayList();
        for (Enumeration e = schemaInfo.elementInfo.elements(); e.hasMoreElements(); ) {
            ElementInfo info = (ElementInfo) e.nextElement();
            ElementInfo i = info;
            // Follows the substitutionGroup chain from info towards head until it reaches head,
            // ends, or meets an unknown name; the 100-step limit stops cycles. For example, with C
            // in group B, B in group A and head A, i goes C, B, A and stops with i == head.
            for (int n = 0; i != null && i != head && n < 100; ++n) {
                i = (i.substitutionGroup == null) ? null :
                    (ElementInfo) schemaInfo.elementInfo.get(i.substitutionGroup);
            }
            // Abstract members are left out, and head itself is excluded here and added below only
            // if it is not abstract.
            if (i == head && info != head && !info.abstract_) {
                members.add(info.name);
            }
        }
        // When no element other than head qualifies, the result is null even if head is not
        // abstract.
        if (members.isEmpty()) {
            return null;
        }
        if (!head.abstract_) {
            // A non-abstract head goes first in the list.
            members.add(0, head.name);
        }
        return new SubstitutionGroup((Name[]) members.toArray(new Name[0]));
    }

    /**
     * Returns true, after reporting an error, if the component of given kind and name is
     * already being built.
     */
    public boolean detectCircularComponent(int kind, Name name, Info info, String constraint)
    {
        // add returns false when the key is already present, that is, when the component is
        // re-entered while it is still being built.
        if (!circular.add(kind + name.toString())) {
            errors.append(info, constraint, "circularDefinition", name.format(false, info));
            return true;
        }
        return false;
    }

    public void undetectCircularComponent(int kind, Name name)
    {
        circular.remove(kind + name.toString());
    }

    public Schema toSchema()
    {
        Hashtable elements = new Hashtable();
        Hashtable types = new Hashtable();
        LinkedHashSet namespaces = new LinkedHashSet();
        // The target namespace comes first. LinkedHashSet keeps insertion order and drops
        // duplicates, so the prefix and namespace arrays follow first appearance.
        namespaces.add(schemaInfo.targetNamespace);

        for (Enumeration e = schemaInfo.elementInfo.elements(); e.hasMoreElements(); ) {
            ElementInfo info = (ElementInfo) e.nextElement();
            ElementDeclaration d = getElementDeclaration(info.name, info, "src-resolve");
            // An element enters the schema only if its declaration was built and the second step,
            // toElementDeclaration2, also succeeds.
            if (d != null && info.toElementDeclaration2(d, this)) {
                elements.put(info.name, d);
                namespaces.add(info.name.getNamespace());
            }
        }
        for (Enumeration e = schemaInfo.typeInfo.elements(); e.hasMoreElements(); ) {
            TypeInfo info = (TypeInfo) e.nextElement();
            Type type = info.toType(this);
            if (type != null) {
                types.put(info.name, type);
            }
        }
        // A keyref whose refer names nothing in identityConstraints, or names another keyref, is
        // reported as an unknown key.
        for (Enumeration e = identityConstraints.elements(); e.hasMoreElements(); ) {
            Object info = e.nextElement();
            if (info instanceof KeyrefInfo) {
                KeyrefInfo keyref = (KeyrefInfo) info;
                Object refer = identityConstraints.get(keyref.refer);
                if (refer == null || refer instanceof KeyrefInfo) {
                    errors.append(keyref, "src-resolve", "unknownComponent", "key",
                                  keyref.refer.format(false, keyref));
                }
            }
        }

        ArrayList prefixes = new ArrayList();
        for (Object o : namespaces) {
            String[] p = schemaInfo.namespaceToPrefixes((Namespace) o);
            // Only the first prefix of each namespace is used, and the no-namespace entry gets no
            // prefix entry.
            if (p != null && p.length > 0 && o != Namespace.NONE) {
                prefixes.add(new PrefixEntry(p[0], (Namespace) o));
            }
        }
        return new Schema(elements, types, (URL[]) schemaInfo.sourceURLs.toArray(new URL[0]),
                          (PrefixEntry[]) prefixes.toArray(new PrefixEntry[0]),
                          (Namespace[]) namespaces.toArray(new Namespace[0]));
    }
}
