/*
 * Serves an XML Schema as the editor's document type. It looks up global element declarations and
 * types, falling back to the built-in XSD types. For each document element it resolves the
 * declaration by walking down from the root through each ancestor's content type. It also supplies
 * attribute values from schema defaults. Validation and ID collection both run through the inner
 * Check class, which walks elements recursively. Check matches child names against content-model
 * particles, checks attributes and simple values, and records IDs, IDREFs and each validated
 * element's declaration. checkDocument then checks identity constraints and reports dangling
 * IDREFs and duplicate IDs.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.AttributeDefaultValue;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DiagnosticImpl;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.IdEntry;
import com.obdelio.xmledit.doctype.IdRefItem;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDREFType;
import com.obdelio.xmledit.xsd.datatype.IDType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.Value;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A W3C XML Schema (or a DTD converted to one) used as a document type: its global element
 * declarations and type definitions.
 */
public class Schema implements DocumentType, Serializable
{
    /**
     * Global element declarations and global types, each keyed by Name.
     */
    Hashtable elementDeclarations;
    Hashtable types;
    URL[] sourceURLs;
    PrefixEntry[] preferredPrefixes;
    Namespace[] targetNamespaces;

    public Schema(Hashtable elementDeclarations, Hashtable types, URL[] sourceURLs,
                  PrefixEntry[] preferredPrefixes, Namespace[] targetNamespaces)
    {
        this.elementDeclarations = elementDeclarations;
        this.types = types;
        this.sourceURLs = sourceURLs;
        this.preferredPrefixes = preferredPrefixes;
        this.targetNamespaces = targetNamespaces;
    }

    public URL[] getSourceURLs()
    {
        return sourceURLs;
    }

    public PrefixEntry[] getPreferredPrefixes()
    {
        return preferredPrefixes;
    }

    public boolean isDTD()
    {
        return false;
    }

    public Namespace[] getTargetNamespaces()
    {
        return targetNamespaces;
    }

    public Enumeration getElementDeclarations()
    {
        return elementDeclarations.elements();
    }

    public ElementDeclaration getElementDeclaration(Name name)
    {
        return (ElementDeclaration) elementDeclarations.get(name);
    }

    /**
     * Returns a global type definition, including the built-in types.
     */
    public Type getType(Name name)
    {
        Type type = (Type) types.get(name);
        // The built-in fallback applies only to names in the XSD namespace that the schema does
        // not define itself. anyType maps to ComplexType.ANY; any other name goes to Type.builtin.
        if (type == null && name.getNamespace() == Namespace.XSD) {
            type = name.getLocalPart().equals("anyType") ? ComplexType.ANY :
                Type.builtin(name.getLocalPart());
        }
        return type;
    }

    // ------------------------------------------------------------------------
    // Declarations of the elements of a document

    /**
     * Returns the declaration of given element, found from its ancestors; null if undeclared.
     */
    public ElementDeclaration getDeclaration(Element element)
    {
        // Resolves recursively from the top. An element with no parent, or with an undeclared
        // parent, uses the global declaration of its name. Otherwise the parent's effective type,
        // xsi:type included, supplies a local declaration. Each call walks every ancestor again.
        Element parent = element.getParentElement();
        ElementDeclaration declaration = (parent == null) ? null : getDeclaration(parent);
        return declaration == null ? getElementDeclaration(element.getName()) :
            localDeclaration(getType(parent, declaration), element.getName());
    }

    private ElementDeclaration localDeclaration(Type type, Name name)
    {
        ElementDeclaration d = (type instanceof ComplexType) ?
            ((ComplexType) type).getElementDeclaration(name) : null;
        // A local declaration with a null type stands for a reference to the global one. A name
        // the type does not declare, for example one matched by a wildcard, also falls back to the
        // global declaration.
        return (d == null || d.type == null) ? getElementDeclaration(name) : d;
    }

    /**
     * The type of an element: its xsi:type if valid, otherwise that of its declaration.
     */
    public Type getType(Element element, ElementDeclaration declaration)
    {
        Type type = xsiType(element);
        // An xsi:type that does not resolve, or is not validly derived under the declaration's
        // block value, is silently ignored here; Check.validate is where these cases are reported.
        return (type == null || !type.isValidDerivation(declaration.type, declaration.block)) ?
            declaration.type : type;
    }

    private Type xsiType(Element element)
    {
        String s = element.getAttribute(Name.XSI_TYPE);
        // The value is trimmed and parsed with the element as prefix context. If no name results,
        // there is no xsi:type.
        Name name = (s == null) ? null : Name.parse(s.trim(), false, element);
        return (name == null) ? null : getType(name);
    }

    private AttributeDeclaration attributeDeclaration(Element element, Name name)
    {
        ElementDeclaration d = getDeclaration(element);
        Type type = (d == null) ? null : getType(element, d);
        return (type instanceof ComplexType) ?
            ((ComplexType) type).getAttributeDeclaration(name) : null;
    }

    public String getElementAttribute(Element element, Name name, AttributeDefaultValue dv)
    {
        // An attribute written on the element takes precedence. Next comes the declared default of
        // the element's effective type, turned into a String with toString. Only then is the
        // caller's AttributeDefaultValue asked, if one is given.
        String value = element.getAttribute(name);
        if (value == null) {
            AttributeDeclaration d = attributeDeclaration(element, name);
            value = (d != null && d.defaultValue != null) ? d.defaultValue.toString() :
                (dv == null) ? null : dv.getAttributeDefaultValue(element, name);
        }
        return value;
    }

    public String lookupElementAttribute(Element element, Name name, AttributeDefaultValue dv)
    {
        String value = null;
        // Walks from the element up through its ancestors and returns the first non-null value,
        // written or defaulted. It returns null when no ancestor has one.
        for (; element != null && value == null; element = element.getParentElement()) {
            value = getElementAttribute(element, name, dv);
        }
        return value;
    }

    public ElementType getElementType(Element element)
    {
        ElementDeclaration d = getDeclaration(element);
        // Undeclared elements have no element type. A new SchemaElementType is created on every
        // call.
        return d == null ? null : new SchemaElementType(this, d, getType(element, d));
    }

    // ------------------------------------------------------------------------
    // IDs

    public Element[] findElementById(Element element, String id, boolean checkIDs)
    {
        HashMap ids = new HashMap();
        // Rebuilds the whole ID map of the subtree on every call, so a lookup costs a full walk of
        // that subtree.
        collectIds(element, ids);
        IdEntry entry = (IdEntry) ids.get(id);
        return (entry == null) ? null : entry.elements;
    }

    public void collectIds(Element element, Map ids)
    {
        // Clears the caller's map before reusing it as the Check's own ID table. collect then
        // fills it without producing diagnostics.
        Check check = new Check();
        check.ids = ids;
        ids.clear();
        check.collect(element);
    }

    public void collectIdRefs(Element element, List idRefs)
    {
        // Works like collectIds, but fills the caller's list with IDREF items instead.
        Check check = new Check();
        check.idRefs = idRefs;
        idRefs.clear();
        check.collect(element);
    }

    // ------------------------------------------------------------------------
    // Validation

    public Diagnostic[] checkDocument(Document doc)
    {
        Check check = new Check();
        Element root = doc.getRootElement();
        // If the root has no global declaration, validate receives null and reports the root as
        // not declared.
        check.validate(root, getElementDeclaration(root.getName()));
        // Identity constraints run only after the whole tree is walked, because the walk is what
        // records every element's declaration.
        check.checkIdentityConstraints();
        // Dangling references are checked after the walk, since an ID may appear later in the
        // document than the element referring to it.
        for (Object o : check.idRefs) {
            IdRefItem item = (IdRefItem) o;
            for (String id : item.idRefs) {
                if (!check.ids.containsKey(id)) {
                    check.error(item.element, "no element has ID '" + id + "'", 3);
                }
            }
        }
        for (Object o : check.ids.values()) {
            IdEntry entry = (IdEntry) o;
            // The loop starts at 1: the first element holding an ID is accepted and every later
            // one is reported.
            for (int i = 1; i < entry.elements.length; ++i) {
                check.diagnostics.add(new DiagnosticImpl(entry.elements[i],
                    "ID '" + entry.id + "' is not unique", 3, entry.id));
            }
        }
        return (Diagnostic[]) check.diagnostics.toArray(new Diagnostic[0]);
    }

    /**
     * The state of one validation, or of one ID collection.
     */
    private final class Check
    {
        /**
         * ids maps an ID string to its IdEntry. declarations maps each validated element to its
         * declaration in the order of the walk, parents before children; the identity constraint
         * passes iterate in that order.
         */
        ArrayList diagnostics = new ArrayList();
        Map ids = new LinkedHashMap();
        List idRefs = new ArrayList();
        LinkedHashMap declarations = new LinkedHashMap();
        boolean collectOnly;

        void error(Element element, String message, int severity)
        {
            // In collect mode errors are dropped, but check still records IDs and IDREFs.
            if (!collectOnly) {
                diagnostics.add(new DiagnosticImpl(element, message, severity));
            }
        }

        /** Names are written with the prefixes of the element validated first, if known. */
        Element root;

        String label(Name name)
        {
            // When the formatted name starts with '{', only the local part is shown.
            String s = name.format(false, root);
            return "'" + (s.startsWith("{") ? name.getLocalPart() : s) + "'";
        }

        void collect(Element element)
        {
            // An undeclared starting element yields no IDs or IDREFs at all.
            collectOnly = true;
            ElementDeclaration d = getDeclaration(element);
            if (d != null) {
                validate(element, d);
            }
        }

        void validate(Element element, ElementDeclaration d)
        {
            // The first element validated supplies the prefixes that label uses for every later
            // message.
            if (root == null) {
                root = element;
            }
            if (d == null) {
                error(element, "element " + label(element.getName()) + " is not declared", 5);
                return;
            }
            // The element is recorded before any checks run, so identity constraints also cover
            // elements that have errors.
            declarations.put(element, d);
            if (d.abstract_) {
                error(element, "element " + label(d.name) + " is abstract", 5);
            }
            // The xsi:type lookup is repeated here instead of calling getType, so that an unknown
            // xsi:type and an underived one can each be reported. Both cases then use the declared
            // type.
            Type type = xsiType(element);
            if (type == null) {
                type = d.type;
                if (element.hasAttribute(Name.XSI_TYPE)) {
                    error(element, "unknown xsi:type", 5);
                }
            } else if (!type.isValidDerivation(d.type, d.block)) {
                error(element, "xsi:type is not derived from the declared type", 5);
                type = d.type;
            }
            // Only the exact string "true" makes the element nil; any other spelling, such as "1",
            // does not.
            boolean nil = "true".equals(element.getAttribute(Name.XSI_NIL));
            if (nil && !d.nillable) {
                error(element, "element " + label(d.name) + " is not nillable", 5);
            }

            // A type that is not a ComplexType is treated as simple content. ct is null only in
            // that case, so the element-content branch below always has a ct.
            ComplexType ct = (type instanceof ComplexType) ? (ComplexType) type : null;
            checkAttributes(element, ct);

            ArrayList children = new ArrayList();
            boolean text = false;
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    children.add(n);
                } else if (n instanceof Text) {
                    // Text nodes made only of XML whitespace do not count as text content.
                    text |= !((Text) n).isXMLSpace();
                }
            }
            int content = (ct == null) ? ComplexType.CONTENT_SIMPLE : ct.contentType;
            if (ct != null && ct.abstract_) {
                error(element, "type " + label(ct.name) + " is abstract", 5);
            }
            // Nil forces empty content, whatever the type's content type is.
            if (nil || content == ComplexType.CONTENT_EMPTY) {
                if (text || !children.isEmpty()) {
                    error(element, "element " + label(d.name) + " must be empty", 5);
                }
            } else if (content == ComplexType.CONTENT_SIMPLE) {
                if (!children.isEmpty()) {
                    error(element, "element " + label(d.name) +
                          " cannot contain child elements", 5);
                } else {
                    String s = element.getText();
                    // Empty element text takes the declaration's value constraint. For example,
                    // with fixed value 5 an empty element is checked as "5".
                    if (s.length() == 0 && d.value != null) {
                        s = d.value.toString();
                    }
                    Value v = check(element, type.getDataType(), s);
                    // The fixed check compares the parsed Value with the declared value. It is
                    // skipped when parsing failed, because an error was already reported.
                    if (v != null && d.fixed && !v.equals(d.value)) {
                        error(element, "element " + label(d.name) + " must have value '" +
                              d.value + "'", 4);
                    }
                }
            } else {
                if (text && content == ComplexType.CONTENT_ELEMENT_ONLY) {
                    error(element, "element " + label(d.name) + " cannot contain text", 5);
                }
                Element[] elements = (Element[]) children.toArray(new Element[0]);
                Name[] names = new Name[elements.length];
                for (int i = 0; i < elements.length; ++i) {
                    names[i] = elements[i].getName();
                }
                // Matching starts at position 0 and succeeds only if elements.length is among the
                // end positions. A type with no particle allows no child at all.
                int[] reach = new int[1];
                BitSet start = new BitSet();
                start.set(0);
                if (ct.particle == null ? elements.length > 0 :
                    !ct.particle.ends(names, start, reach).get(elements.length)) {
                    // Reach decides where the error goes. Take model (a, b). With children [a, c],
                    // reach is 1, below the child count, so c is reported as not allowed. With
                    // children [a], reach is 1, equal to the count, so the content is reported as
                    // incomplete.
                    if (reach[0] < elements.length) {
                        error(elements[reach[0]], "element " + label(elements[reach[0]].getName())
                              + " is not allowed here in " + label(d.name), 5);
                    } else {
                        error(element, "content of element " + label(d.name) +
                              " is incomplete", 5);
                    }
                }
                // Children are validated even after a content-model error, each with its
                // declaration resolved through ct.
                for (int i = 0; i < elements.length; ++i) {
                    Name name = elements[i].getName();
                    // An element matched by a wildcard is checked only if declared.
                    ElementDeclaration cd = localDeclaration(ct, name);
                    if (cd != null) {
                        validate(elements[i], cd);
                    }
                }
            }
        }

        void checkAttributes(Element element, ComplexType ct)
        {
            Attribute[] atts = element.getAllAttributes();
            // An undeclared attribute is accepted if it is in the XSI namespace or the wildcard
            // allows its namespace. Attributes accepted through the wildcard get no value check.
            for (int i = 0; i < atts.length; ++i) {
                Name name = atts[i].name;
                AttributeDeclaration ad = (ct == null) ? null : ct.getAttributeDeclaration(name);
                if (ad != null) {
                    Value v = check(element, ad.dataType, atts[i].value);
                    // For a fixed attribute, defaultValue holds the fixed value that the parsed
                    // value must equal.
                    if (v != null && ad.fixed && !v.equals(ad.defaultValue)) {
                        error(element, "attribute " + label(name) + " must have value '" +
                              ad.defaultValue + "'", 4);
                    }
                } else if (name.getNamespace() != Namespace.XSI &&
                           (ct == null || ct.attributeWildcard == null ||
                            !ct.attributeWildcard.allows(name.getNamespace()))) {
                    error(element, "attribute " + label(name) + " is not allowed", 5);
                }
            }
            if (ct != null) {
                for (Object o : ct.attributeDeclarations.values()) {
                    AttributeDeclaration ad = (AttributeDeclaration) o;
                    // The check uses hasAttribute, so a declared default does not satisfy a
                    // required attribute.
                    if (ad.required && !element.hasAttribute(ad.name)) {
                        error(element, "missing required attribute " + label(ad.name), 5);
                    }
                }
            }
        }

        /**
         * Parses a value, records its IDs and IDREFs; reports an invalid value and returns null.
         */
        Value check(Element element, DataType dt, String s)
        {
            try {
                Value v = dt.valueOf(s, element);
                // IDs are keyed by the parsed value's string form. Repeated IDs gather in one
                // IdEntry, which checkDocument reports later.
                if (dt instanceof IDType) {
                    IdEntry entry = (IdEntry) ids.get(v.toString());
                    if (entry == null) {
                        ids.put(v.toString(), new IdEntry(v.toString(), element));
                    } else {
                        entry.addElement(element);
                    }
                } else if (dt instanceof IDREFType || dt instanceof IDREFSType) {
                    // IDREFS values are split at single spaces, so "a b" gives the references a
                    // and b.
                    idRefs.add(new IdRefItem(element, v.toString().split(" ")));
                }
                return v;
            } catch (InvalidDataException e) {
                // The invalid value is reported, and null is returned so callers skip their
                // fixed-value comparison.
                error(element, e.getMessage(), 4);
                return null;
            }
        }

        // Identity constraints ------------------------------------------------

        void checkIdentityConstraints()
        {
            IdentityHashMap tables = new IdentityHashMap();
            // Pass 0 builds the key and unique tables, and pass 1 checks keyrefs against them.
            // tables maps each element, by identity, to a map from constraint name to its set of
            // tuples.
            for (int pass = 0; pass < 2; ++pass) {
                for (Object o : declarations.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    Element element = (Element) entry.getKey();
                    IdentityConstraint[] ics =
                        ((ElementDeclaration) entry.getValue()).identityConstraints;
                    for (int i = 0; i < ics.length; ++i) {
                        if ((ics[i].kind == IdentityConstraint.KEYREF) == (pass == 1)) {
                            checkIdentityConstraint(element, ics[i], tables);
                        }
                    }
                }
            }
        }

        void checkIdentityConstraint(Element element, IdentityConstraint ic, Map tables)
        {
            HashSet table = new HashSet();
            // A null selector selects nothing, and selected nodes that are not elements are
            // skipped.
            XNode[] selected = ic.selector == null ? new XNode[0] : ic.selector.select(element);
            for (int i = 0; i < selected.length; ++i) {
                if (!(selected[i] instanceof Element)) {
                    continue;
                }
                Element e = (Element) selected[i];
                ArrayList tuple = new ArrayList();
                // A field that selects several nodes is reported and adds nothing to the tuple, so
                // the tuple comes out short. Tuples are ArrayLists compared element by element, so
                // typed values compare through Value.equals.
                for (int k = 0; k < ic.fields.length; ++k) {
                    XNode[] field = ic.fields[k].select(e);
                    if (field.length > 1) {
                        error(e, "field of " + label(ic.name) + " selects more than one node", 5);
                    } else if (field.length == 1) {
                        tuple.add(fieldValue(field[0]));
                    }
                }
                // A short tuple is an error only for a key; for unique and keyref it is skipped
                // without a message.
                if (tuple.size() < ic.fields.length) {
                    if (ic.kind == IdentityConstraint.KEY) {
                        error(e, "key " + label(ic.name) + " has a missing field", 5);
                    }
                } else if (ic.kind == IdentityConstraint.KEYREF) {
                    if (!keyTable(element, ic.refer, tables).contains(tuple)) {
                        error(e, "keyref " + label(ic.name) + " refers to no " +
                              label(ic.refer) + " value " + tuple, 3);
                    }
                } else if (!table.add(tuple)) {
                    error(e, "duplicate " + (ic.kind == IdentityConstraint.KEY ? "key " :
                                             "unique ") + label(ic.name) + " value " + tuple, 3);
                }
            }
            // The table is stored under the constraint name even for a keyref, where it stays
            // empty. A later constraint with the same name on the same element replaces it.
            Map byName = (Map) tables.get(element);
            if (byName == null) {
                tables.put(element, byName = new HashMap());
            }
            byName.put(ic.name, table);
        }

        /**
         * The values of a key or unique constraint on element, or on its descendants.
         */
        Set keyTable(Element element, Name name, Map tables)
        {
            // The element's own table is tried first. Otherwise the tables of that name on its
            // descendants are merged, and this is recomputed on every call.
            Map byName = (Map) tables.get(element);
            Set table = (byName == null) ? null : (Set) byName.get(name);
            if (table == null) {
                table = new HashSet();
                for (Object o : tables.keySet()) {
                    Element e = (Element) o;
                    Set t = (Set) ((Map) tables.get(e)).get(name);
                    if (t != null && e.isDescendantOf(element)) {
                        table.addAll(t);
                    }
                }
            }
            return table;
        }

        /**
         * The typed value of an attribute or element when its type is known, else its text.
         */
        Object fieldValue(XNode node)
        {
            Element element = (node instanceof Attribute) ? ((Attribute) node).element :
                (Element) node;
            String s = (node instanceof Attribute) ? ((Attribute) node).value :
                element.getText();
            // The type comes from the declaration recorded during validation. A node whose element
            // was never validated, for example one matched by a wildcard, keeps its text.
            ElementDeclaration d = (ElementDeclaration) declarations.get(element);
            DataType dt = null;
            if (d != null) {
                Type type = getType(element, d);
                dt = (node instanceof Element) ? type.getDataType() :
                    (type instanceof ComplexType) ?
                    dataType(((ComplexType) type).getAttributeDeclaration(node.name())) : null;
            }
            try {
                // A value that does not parse falls back to the raw string, so it is then compared
                // as text.
                return dt == null ? (Object) s : dt.valueOf(s, element);
            } catch (InvalidDataException e) {
                return s;
            }
        }

        private DataType dataType(AttributeDeclaration ad)
        {
            return ad == null ? null : ad.dataType;
        }
    }
}
