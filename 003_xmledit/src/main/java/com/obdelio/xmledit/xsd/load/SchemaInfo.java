/*
 * Holds the global components of a schema during loading: one table per component kind keyed by
 * Name, plus the schema-wide defaults and the source URLs. init reads the xs:schema attributes,
 * then walks the element children. For each child of a known kind it creates an Info, initializes
 * it, and registers it in its table if it is a named top-level component. Include, import and
 * redefine children are initialized but not registered. LoadState later reads these tables to
 * build the validation components.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * xs:schema: the global components of a schema and of the schemas it includes, imports and
 * redefines, by name.
 */
final class SchemaInfo extends Info
{
    /**
     * Set by the constructor and replaced in init when a targetNamespace attribute is present.
     */
    public Namespace targetNamespace;
    public int blockDefault;
    public int finalDefault;
    public boolean elementQualified;
    public boolean attributeQualified;

    public LinearHashtable typeInfo = new LinearHashtable();
    public LinearHashtable elementInfo = new LinearHashtable();
    public LinearHashtable groupInfo = new LinearHashtable();
    public LinearHashtable attributeGroupInfo = new LinearHashtable();
    public LinearHashtable attributeInfo = new LinearHashtable();
    public LinearHashtable notationInfo = new LinearHashtable();

    HashSet importedNamespaces = new HashSet();
    /**
     * Locations of the loaded schema documents; toSchema copies the list into a URL array.
     */
    ArrayList sourceURLs = new ArrayList();

    public SchemaInfo(Namespace targetNamespace)
    {
        super(null);
        this.targetNamespace = targetNamespace;
    }

    public void addImportedNamespace(Namespace namespace)
    {
        importedNamespaces.add(namespace);
    }

    /**
     * The six component tables in a fixed order: types, elements, groups, attribute groups,
     * attributes, notations.
     */
    LinearHashtable[] tables()
    {
        return new LinearHashtable[] {
            typeInfo, elementInfo, groupInfo, attributeGroupInfo, attributeInfo, notationInfo
        };
    }

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors)
    {
        super.init(element, schemaInfo, context, warnings, errors);

        String tns = getNamespaceURIAttribute(element, Name.get("targetNamespace"), null);
        if (tns != null) {
            targetNamespace = Namespace.get(tns);
        }
        // Any value other than exactly "qualified", including a missing attribute, means
        // unqualified.
        elementQualified = "qualified".equals(element.getAttribute(Name.get("elementFormDefault")));
        attributeQualified =
            "qualified".equals(element.getAttribute(Name.get("attributeFormDefault")));
        // 0 is used when the attribute is absent.
        blockDefault = getBlockAttribute(element, Name.get("blockDefault"), 0);
        finalDefault = getFinalAttribute(element, Name.get("finalDefault"), 0);
        if (getLocation() != null) {
            sourceURLs.add(getLocation());
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            Element e = (Element) child;
            Name n = e.getName();
            Info info;
            LinearHashtable table = null;
            if (n == XSD_INCLUDE) {
                info = new IncludeInfo(this);
            } else if (n == XSD_IMPORT) {
                info = new ImportInfo(this);
            } else if (n == XSD_REDEFINE) {
                info = new RedefineInfo(this);
            } else if (n == XSD_ELEMENT) {
                info = new ElementInfo(this);
                table = elementInfo;
            } else if (n == XSD_COMPLEX_TYPE) {
                info = new ComplexTypeInfo(this);
                table = typeInfo;
            } else if (n == XSD_SIMPLE_TYPE) {
                info = new SimpleTypeInfo(this);
                table = typeInfo;
            } else if (n == XSD_GROUP) {
                info = new GroupInfo(this);
                table = groupInfo;
            } else if (n == XSD_ATTRIBUTE_GROUP) {
                info = new AttributeGroupInfo(this);
                table = attributeGroupInfo;
            } else if (n == XSD_ATTRIBUTE) {
                info = new AttributeInfo(this);
                table = attributeInfo;
            } else if (n == XSD_NOTATION) {
                info = new NotationInfo(this);
                table = notationInfo;
            } else {
                // Any other child, such as an xs:annotation, is skipped without an error.
                continue;
            }
            // Each child is initialized before it is registered, because its name is read during
            // init.
            info.init(e, this, context, warnings, errors);
            if (table != null) {
                if (info.name == null) {
                    errors.append(info, "s4s-att-must-appear", "missingName");
                } else if (table.put(info.name, info) != null) {
                    errors.append(info, "sch-props-correct.2", "duplicateComponent",
                                  info.name.format(false, info));
                }
            }
        }
    }
}
