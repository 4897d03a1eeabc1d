/*
 * Common base for the load-time models of schema components. It holds the names of XML Schema
 * elements and of the attributes read from them, the parent model, the component's name and the
 * schema element it was read from, through which namespace prefixes and the source location are
 * resolved. Its attribute parsers collapse white space, report an invalid value through the errors
 * list set by init, and fall back to a default. Static helpers load one schema with an InfoLoader
 * and merge the global components of one SchemaInfo into another.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.validate.Particle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of the load-time models of the components of an XML Schema. init reads the attributes
 * and children of the schema element; the component's prefixes are those in scope there.
 */
abstract class Info implements NamespacePrefixMap
{
    /**
     * Names of XML Schema elements in the XSD namespace; subclasses compare element names against
     * these with ==.
     */
    static final Name XSD_ALL = xsd("all");
    static final Name XSD_ANY = xsd("any");
    static final Name XSD_ANY_ATTRIBUTE = xsd("anyAttribute");
    static final Name XSD_ATTRIBUTE = xsd("attribute");
    static final Name XSD_ATTRIBUTE_GROUP = xsd("attributeGroup");
    static final Name XSD_CHOICE = xsd("choice");
    static final Name XSD_COMPLEX_CONTENT = xsd("complexContent");
    static final Name XSD_COMPLEX_TYPE = xsd("complexType");
    static final Name XSD_ELEMENT = xsd("element");
    static final Name XSD_EXTENSION = xsd("extension");
    static final Name XSD_FIELD = xsd("field");
    static final Name XSD_GROUP = xsd("group");
    static final Name XSD_IMPORT = xsd("import");
    static final Name XSD_INCLUDE = xsd("include");
    static final Name XSD_KEY = xsd("key");
    static final Name XSD_KEYREF = xsd("keyref");
    static final Name XSD_LIST = xsd("list");
    static final Name XSD_NOTATION = xsd("notation");
    static final Name XSD_REDEFINE = xsd("redefine");
    static final Name XSD_RESTRICTION = xsd("restriction");
    static final Name XSD_SCHEMA = xsd("schema");
    static final Name XSD_SELECTOR = xsd("selector");
    static final Name XSD_SEQUENCE = xsd("sequence");
    static final Name XSD_SIMPLE_CONTENT = xsd("simpleContent");
    static final Name XSD_SIMPLE_TYPE = xsd("simpleType");
    static final Name XSD_UNION = xsd("union");
    static final Name XSD_UNIQUE = xsd("unique");

    /**
     * Names of the attributes read from schema elements, built by Name.get from a local name
     * alone.
     */
    static final Name _ABSTRACT = Name.get("abstract");
    static final Name _BASE = Name.get("base");
    static final Name _BLOCK = Name.get("block");
    static final Name _DEFAULT = Name.get("default");
    static final Name _FINAL = Name.get("final");
    static final Name _FIXED = Name.get("fixed");
    static final Name _FORM = Name.get("form");
    static final Name _ITEM_TYPE = Name.get("itemType");
    static final Name _MAX_OCCURS = Name.get("maxOccurs");
    static final Name _MEMBER_TYPES = Name.get("memberTypes");
    static final Name _MIN_OCCURS = Name.get("minOccurs");
    static final Name _MIXED = Name.get("mixed");
    static final Name _NAME = Name.get("name");
    static final Name _NAMESPACE = Name.get("namespace");
    static final Name _NILLABLE = Name.get("nillable");
    static final Name _PROCESS_CONTENTS = Name.get("processContents");
    static final Name _PUBLIC = Name.get("public");
    static final Name _REF = Name.get("ref");
    static final Name _REFER = Name.get("refer");
    static final Name _SCHEMA_LOCATION = Name.get("schemaLocation");
    static final Name _SUBSTITUTION_GROUP = Name.get("substitutionGroup");
    static final Name _SYSTEM = Name.get("system");
    static final Name _TYPE = Name.get("type");
    static final Name _USE = Name.get("use");
    static final Name _VALUE = Name.get("value");
    static final Name _XPATH = Name.get("xpath");

    /**
     * The enclosing model; getTargetNamespace checks its class to tell global declarations from
     * local ones.
     */
    public Info parent;
    public Name name;
    /** The schema element read by init. */
    Element element;
    /** The errors of init; set again for each load pass. */
    SchemaErrors errors;

    protected Info(Info parent)
    {
        this.parent = parent;
    }

    private static Name xsd(String localName)
    {
        return Name.get(Namespace.XSD, localName);
    }

    /**
     * Subclasses call this first: the attribute parsers report through errors and resolve prefixes
     * through element, so both must be set before them.
     */
    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors)
    {
        this.element = element;
        this.errors = errors;
    }

    public URL getLocation()
    {
        return element.getLocation();
    }

    public Namespace prefixToNamespace(String prefix)
    {
        return element.prefixToNamespace(prefix);
    }

    public String[] namespaceToPrefixes(Namespace namespace)
    {
        return element.namespaceToPrefixes(namespace);
    }

    /**
     * Fills particles[index] with the particle of this component; false after an error.
     */
    public boolean toParticle(Particle[] particles, int index, LoadState state)
    {
        // No particle and no error by default; subclasses that form content models override this.
        particles[index] = null;
        return true;
    }

    /**
     * Records the element declarations of this particle by name; false after an error.
     */
    public boolean toParticle2(Hashtable declarations, LoadState state)
    {
        return true;
    }

    public boolean checkOccurs(int minOccurs, int maxOccurs, LoadState state)
    {
        // Example: minOccurs 2 with maxOccurs 1 fails; an unbounded maximum, Integer.MAX_VALUE, is
        // never below the minimum.
        if (minOccurs > maxOccurs) {
            state.errors.append(this, "p-props-correct.2.1", "invalidOccurs");
            return false;
        }
        return true;
    }

    /**
     * A QName naming a component must be in this schema's target namespace, in the XML Schema
     * namespace or in an imported namespace.
     */
    public void checkImportedNamespaces(Name qName, SchemaInfo schemaInfo, SchemaErrors errors)
    {
        Namespace ns = qName.getNamespace();
        // A QName in the target namespace or the XSD namespace is always accepted; any other
        // namespace must be among importedNamespaces.
        if (ns != schemaInfo.targetNamespace && ns != Namespace.XSD &&
            !schemaInfo.importedNamespaces.contains(ns)) {
            errors.append(this, "src-resolve.4", "notImportedNamespace", ns.getURI());
        }
    }

    // ------------------------------------------------------------------------
    // Attribute parsing: an invalid value is reported and the default is returned.

    private String attribute(Element element, Name name)
    {
        String value = element.getAttribute(name);
        // Collapsing first means a value such as " true " is checked in its trimmed form.
        return value == null ? null : XMLUtil.collapseWhiteSpace(value);
    }

    private void invalid(Name name, String value)
    {
        // Reports through the errors list given to init.
        errors.append(this, "s4s-att-invalid-value", "invalidAttribute", name.getLocalPart(),
                      value);
    }

    public boolean getBooleanAttribute(Element element, Name name, boolean defaultValue)
    {
        String value = attribute(element, name);
        if (value == null) {
            return defaultValue;
        }
        // Only the four lexical forms of xs:boolean are accepted; "TRUE" or "yes" is reported and
        // the default returned.
        if (!value.matches("true|false|1|0")) {
            invalid(name, value);
            return defaultValue;
        }
        return value.equals("true") || value.equals("1");
    }

    public int getNonNegativeIntAttribute(Element element, Name name, int defaultValue)
    {
        String value = attribute(element, name);
        try {
            // An absent attribute yields the default; a negative number or text that
            // Integer.parseInt rejects, such as "-1" or "12x", falls through to the report.
            int i = (value == null) ? defaultValue : Integer.parseInt(value);
            if (i >= 0) {
                return i;
            }
        } catch (NumberFormatException e) {
        }
        invalid(name, value);
        return defaultValue;
    }

    /**
     * "unbounded" gives Integer.MAX_VALUE.
     */
    public int getMaxOccursAttribute(Element element, Name name, int defaultValue)
    {
        // Checked before integer parsing, which would reject "unbounded".
        return "unbounded".equals(attribute(element, name)) ? Integer.MAX_VALUE :
            getNonNegativeIntAttribute(element, name, defaultValue);
    }

    /**
     * Parses "#all" or a list of extension (1), restriction (2), substitution (4), list (8),
     * union (16).
     */
    private int getDerivationSet(Element element, Name name, int defaultValue, int allowed)
    {
        String value = attribute(element, name);
        if (value == null) {
            return defaultValue;
        }
        if (value.equals("#all")) {
            return allowed;
        }
        int set = 0;
        for (String s : XMLUtil.splitList(value)) {
            // Each word maps to the bit of its position in the list, so "extension restriction"
            // gives 1 | 2 = 3. An unknown word has index -1, and 1 << -1 is Integer.MIN_VALUE,
            // which lies outside every allowed mask, so it is reported.
            int bit = 1 << java.util.Arrays.asList("extension", "restriction", "substitution",
                                                   "list", "union").indexOf(s);
            if ((bit & allowed) == 0) {
                invalid(name, value);
                // One invalid word discards the whole value in favour of the default.
                return defaultValue;
            }
            set |= bit;
        }
        return set;
    }

    public int getBlockAttribute(Element element, Name name, int defaultValue)
    {
        // 7 allows extension, restriction and substitution.
        return getDerivationSet(element, name, defaultValue, 7);
    }

    public int getFinalAttribute(Element element, Name name, int defaultValue)
    {
        // 27 is 1 + 2 + 8 + 16: extension, restriction, list and union, without substitution.
        return getDerivationSet(element, name, defaultValue, 27);
    }

    public Name getNCNameAttribute(Element element, Name name, Namespace namespace,
                                   Name defaultValue)
    {
        String value = attribute(element, name);
        if (value == null) {
            return defaultValue;
        }
        if (!XMLUtil.isNCName(value)) {
            invalid(name, value);
            return defaultValue;
        }
        // A null namespace gives a name in no namespace.
        return Name.get(namespace == null ? Namespace.NONE : namespace, value);
    }

    public Name getQNameAttribute(Element element, Name name, Name defaultValue)
    {
        String value = attribute(element, name);
        if (value == null) {
            return defaultValue;
        }
        // The prefix is resolved against the namespace declarations in scope on element.
        Name qName = Name.parse(value, false, element);
        if (qName == null) {
            invalid(name, value);
            return defaultValue;
        }
        return qName;
    }

    public String getNamespaceURIAttribute(Element element, Name name, String defaultValue)
    {
        String value = attribute(element, name);
        // The value is not checked as a URI; keywords such as ##any pass through as they are.
        return value == null ? defaultValue : value;
    }

    public URL getResolvedURLAttribute(Element element, Name name, URL base, URL defaultValue)
    {
        String value = attribute(element, name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // A relative value is resolved against base, as java.net.URL does with a context URL.
            return new URL(base, value);
        } catch (MalformedURLException e) {
            invalid(name, value);
            return defaultValue;
        }
    }

    /**
     * The namespace of a declaration: the target namespace for a global one; for a local one,
     * it depends on its form attribute or on the schema's elementFormDefault or
     * attributeFormDefault.
     */
    public Namespace getTargetNamespace(Element element, boolean attribute,
                                        SchemaInfo schemaInfo)
    {
        // Direct children of the schema or of a redefine are global and always take the target
        // namespace.
        if (parent instanceof SchemaInfo || parent instanceof RedefineInfo) {
            return schemaInfo.targetNamespace;
        }
        String form = attribute(element, _FORM);
        // Any form value other than "qualified" counts as unqualified.
        boolean qualified = (form == null) ?
            (attribute ? schemaInfo.attributeQualified : schemaInfo.elementQualified) :
            form.equals("qualified");
        return qualified ? schemaInfo.targetNamespace : Namespace.NONE;
    }

    // ------------------------------------------------------------------------

    /**
     * Loads the schema at url with InfoLoader, adding its warnings and errors to the lists.
     */
    public static SchemaInfo loadSchema(URL url, Namespace sourceNamespace, LoadContext context,
                                        SchemaErrors warnings, SchemaErrors errors)
        throws IOException
    {
        // A fresh loader per call, so each load's warnings and errors are appended once and not
        // mixed with another's.
        InfoLoader loader = new InfoLoader();
        SchemaInfo info = loader.load(url, sourceNamespace, context);
        warnings.append(loader.getWarnings());
        errors.append(loader.getErrors());
        return info;
    }

    /**
     * Moves the global components of from into to. A component defined twice is an error.
     */
    public static void moveInfo(SchemaInfo from, SchemaInfo to, SchemaErrors errors)
    {
        // Table i of from is merged into table i of to.
        LinearHashtable[] src = from.tables();
        LinearHashtable[] dst = to.tables();
        for (int i = 0; i < src.length; ++i) {
            for (Enumeration e = src[i].keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                Info info = (Info) src[i].get(key);
                // put replaces any earlier entry, so after a duplicate the component from from is
                // the one left in to.
                Object previous = dst[i].put(key, info);
                // Putting the very same Info again is not an error.
                if (previous != null && previous != info) {
                    errors.append(info, "sch-props-correct.2", "duplicateComponent",
                                  ((Name) key).format(false, info));
                }
            }
        }
        to.importedNamespaces.addAll(from.importedNamespaces);
        to.sourceURLs.addAll(from.sourceURLs);
    }
}
