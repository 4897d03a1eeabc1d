/*
 * Handles an xsd:redefine element. init resolves schemaLocation against this element's location
 * and loads that schema with the current target namespace, unless it is already on the loading
 * stack. It then reads the simpleType, complexType, group and attributeGroup children and swaps
 * each one into the loaded schema's tables in place of the component it redefines. The old
 * component stays reachable under a generated name, which the new component's base or
 * self-reference is pointed at. The loaded schema's components are moved into the including schema
 * only when every swap succeeds.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;

import java.io.IOException;
import java.net.URL;

//   <redefine
//     schemaLocation = anyURI 
//     id = ID 
//     {any attributes with non-schema namespace ...}>
//     Content: (annotation | (simpleType | complexType | group | attributeGroup))*
//   </redefine>
final class RedefineInfo extends Info
{
    /**
     * Resolved location of the redefined schema; null when getResolvedURLAttribute falls back to
     * its default.
     */
    public URL schemaLocation = null;

    public RedefineInfo(Info parent)
    {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext loadContext,
                     SchemaErrors warningList, SchemaErrors errorList)
    {
        super.init(element, schemaInfo, loadContext, warningList, errorList);

        schemaLocation = getResolvedURLAttribute(element, _SCHEMA_LOCATION,
                                                 getLocation(), null);
        // Without a location there is nothing to redefine, so the child elements are not even
        // read.
        if (schemaLocation == null) {
            errorList.append(this, "x-src-redefine.1",
                             "invalidSchemaLocation");
            return;
        }

        // LoadContext keeps a stack of URLs being loaded. A cycle, such as A redefining B while B
        // redefines A, stops here without an error, and the children are skipped too.
        if (loadContext.isSchemaBeingLoaded(schemaLocation)) {
            // Do not trigger again the loading of a schema currently
            // being loaded.
            return;
        }

        SchemaInfo loadedSchemaInfo = null;

        try {
            loadedSchemaInfo = Info.loadSchema(schemaLocation,
                                               schemaInfo.targetNamespace,
                                               loadContext,
                                               warningList, errorList);
        } catch (IOException e) {
            // The IOException becomes an error on this element instead of propagating, so the
            // including schema keeps loading.
            errorList.append(this, "x-src-redefine.1",
                             "cannotLoadSchema",
                             schemaLocation, e.getMessage());
            return;
        }

        // When the nested load failed, loadedSchemaInfo is null. The children are then still
        // parsed, so their own errors get reported, but nothing is redefined or moved.
        if (loadedSchemaInfo != null) {
            // A schema can be redefined only if it has the same target
            // namespace.
            if (loadedSchemaInfo.targetNamespace !=
                schemaInfo.targetNamespace) {

                errorList.append(this, "src-redefine.2",
                                 "unexpectedTargetNamespace",
                                 schemaInfo.targetNamespace,
                                 schemaLocation,
                                 loadedSchemaInfo.targetNamespace);
                loadedSchemaInfo = null;
                // fall through: the child elements are still loaded.
            }
        }

        // Set by any failed swap. A single failure blocks the move of the whole loaded schema.
        boolean errors = false;

        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {

            if (child.getNodeType() == Node.ELEMENT) {
                Element nested = (Element) child;
                Name qname = nested.getName();

                // Other child elements are ignored.
                if (qname == XSD_SIMPLE_TYPE) {
                    SimpleTypeInfo simpleTypeInfo = new SimpleTypeInfo(this);
                    simpleTypeInfo.init(nested, schemaInfo, loadContext,
                                        warningList, errorList);

                    if (loadedSchemaInfo != null) {
                        if (!redefineSimpleType(loadedSchemaInfo,
                                                simpleTypeInfo, errorList)) {
                            errors = true;
                        }
                    }
                } else if (qname == XSD_COMPLEX_TYPE) {
                    ComplexTypeInfo complexTypeInfo = new ComplexTypeInfo(this);
                    complexTypeInfo.init(nested, schemaInfo, loadContext,
                                         warningList, errorList);

                    if (loadedSchemaInfo != null) {
                        if (!redefineComplexType(loadedSchemaInfo,
                                                 complexTypeInfo, errorList)) {
                            errors = true;
                        }
                    }
                } else if (qname == XSD_GROUP) {
                    GroupInfo groupInfo = new GroupInfo(this);
                    groupInfo.init(nested, schemaInfo, loadContext,
                                   warningList, errorList);

                    if (loadedSchemaInfo != null) {
                        if (!redefineGroup(loadedSchemaInfo, groupInfo,
                                           errorList)) {
                            errors = true;
                        }
                    }
                } else if (qname == XSD_ATTRIBUTE_GROUP) {
                    AttributeGroupInfo attributeGroupInfo = 
                        new AttributeGroupInfo(this);
                    attributeGroupInfo.init(nested, schemaInfo, loadContext,
                                            warningList, errorList);

                    if (loadedSchemaInfo != null) {
                        if (!redefineAttributeGroup(loadedSchemaInfo,
                                                    attributeGroupInfo,
                                                    errorList)) {
                            errors = true;
                        }
                    }
                }
            }
        }

        // Swaps already done by earlier children stay in loadedSchemaInfo even when a later child
        // fails, but then none of it is moved.
        if (loadedSchemaInfo != null) {
            // Move all the components of loadedSchemaInfo to that of
            // schemaInfo.
            if (!errors) {
                Info.moveInfo(loadedSchemaInfo, schemaInfo, errorList);
            }
        }
    }

    /**
     * Swaps the simple type called name in schemaInfo.typeInfo for its redefinition and keeps the
     * old type under a generated name. An unnamed redefinition returns false without logging an
     * error.
     */
    private static boolean
        redefineSimpleType(SchemaInfo schemaInfo,
                           SimpleTypeInfo simpleTypeInfo,
                           SchemaErrors errorList)
    {
        Name name = simpleTypeInfo.name;

        if (name == null) {
            return false;
        }

        TypeInfo typeInfo = (TypeInfo) schemaInfo.typeInfo.get(name);

        if (typeInfo == null) { 
            errorList.append(simpleTypeInfo, "src-expredef.1",
                             "missingRedefinedComponent",
                             "simpleType",
                             name.format(false, simpleTypeInfo),
                             schemaInfo.getLocation());
            return false;
        }

        // The redefinition must be derived (derivation kind 2) from the
        // type it redefines.
        if (simpleTypeInfo.derivation != 2 ||
            simpleTypeInfo.base != name) {

            errorList.append(simpleTypeInfo,
                             "src-redefine.5",
                             "invalidSimpleTypeRedefinition",
                             name.format(false, simpleTypeInfo));
            return false;
        }

        // Order matters: the old entry is removed and renamed before the new type takes its key.
        // Redefining "size" with counter 0 leaves the old type stored as "__0__size" and the new
        // type stored as "size" with base "__0__size".
        schemaInfo.typeInfo.remove(name);

        Name redefinedName = redefinedName(name);
        typeInfo.name = redefinedName;
        schemaInfo.typeInfo.put(redefinedName, typeInfo);

        simpleTypeInfo.base = redefinedName;
        schemaInfo.typeInfo.put(name, simpleTypeInfo);

        return true;
    }

    /**
     * Performs the same swap as redefineSimpleType, but the redefinition is checked only for base
     * being the redefined name. The missing-component message names both kinds because typeInfo
     * holds simple and complex types alike.
     */
    private static boolean
        redefineComplexType(SchemaInfo schemaInfo,
                            ComplexTypeInfo complexTypeInfo,
                            SchemaErrors errorList)
    {
        Name name = complexTypeInfo.name;

        if (name == null) {
            return false;
        }

        TypeInfo typeInfo = (TypeInfo) schemaInfo.typeInfo.get(name);

        if (typeInfo == null) { 
            errorList.append(complexTypeInfo, "src-expredef.1",
                             "missingRedefinedComponent",
                             "simpleType|complexType",
                             name.format(false, complexTypeInfo),
                             schemaInfo.getLocation());
            return false;
        }

        if (complexTypeInfo.base != name) {
            errorList.append(complexTypeInfo,
                             "src-redefine.5",
                             "invalidComplexTypeRedefinition",
                             name.format(false, complexTypeInfo));
            return false;
        }

        // The steps follow the same order as for simple types: remove, rename the old type, store
        // it, then re-point base and store the new type under the original name.
        schemaInfo.typeInfo.remove(name);

        Name redefinedName = redefinedName(name);

        typeInfo.name = redefinedName;
        schemaInfo.typeInfo.put(redefinedName, typeInfo);

        complexTypeInfo.base = redefinedName;
        schemaInfo.typeInfo.put(name, complexTypeInfo);

        return true;
    }

    /**
     * A redefining group either refers to the old group exactly once, with minOccurs and maxOccurs
     * of 1, or not at all. In the first case the old group is renamed and that single reference is
     * pointed at the new name. In the second case the new group simply overwrites the old entry.
     * Both cases require the old group to exist.
     */
    private static boolean
        redefineGroup(SchemaInfo schemaInfo,
                      GroupInfo groupInfo,
                      SchemaErrors errorList)
    {
        Name name = groupInfo.name;

        if (name == null) {
            return false;
        }

        GroupInfo redefinedGroup = (GroupInfo) schemaInfo.groupInfo.get(name);

        GroupSelfReference selfReference = new GroupSelfReference();

        if (groupInfo.modelGroupInfo != null) {
            findGroupSelfReference(name, groupInfo.modelGroupInfo,
                                   selfReference);

            // The checks run in this order: more than one self-reference, then the occurrence
            // range of the single one, then the existence of the redefined group.
            if (selfReference.count > 0) {
                if (selfReference.count > 1) {
                    errorList.append(groupInfo,
                                     "src-redefine.6.1.1",
                                     "severalSelfReferences",
                                     "group", name.format(false, groupInfo));
                    return false;
                } else if (selfReference.groupInfo.minOccurs != 1 ||
                           selfReference.groupInfo.maxOccurs != 1) {
                    errorList.append(groupInfo,
                                     "src-redefine.6.1.2",
                                     "invalidGroupSelfReference",
                                     name.format(false, groupInfo));
                    return false;
                }

                if (redefinedGroup == null) {
                    errorList.append(groupInfo,
                                     "src-expredef.2",
                                     "missingRedefinedComponent",
                                     "group", name.format(false, groupInfo),
                                     schemaInfo.getLocation());
                    return false;
                }

                schemaInfo.groupInfo.remove(name);

                Name redefinedName = redefinedName(name);

                redefinedGroup.name = redefinedName;
                schemaInfo.groupInfo.put(redefinedName, redefinedGroup);

                // Because count is 1 here, selfReference.groupInfo is the one and only reference
                // to re-point.
                selfReference.groupInfo.ref = redefinedName;
            }
        }

        // Without a self-reference, the put below overwrites the old group and no renamed copy is
        // kept.
        if (selfReference.count == 0) {
            if (redefinedGroup == null) {
                errorList.append(groupInfo, "src-redefine.6.2.1",
                                 "missingRedefinedComponent",
                                 "group", name.format(false, groupInfo),
                                 schemaInfo.getLocation());
                return false;
            }
        }       

        schemaInfo.groupInfo.put(name, groupInfo);
        return true;
    }

    /**
     * Accumulator shared by every recursive call of findGroupSelfReference, so the search needs no
     * return value.
     */
    private static class GroupSelfReference
    {
        // The last self-reference found.
        public GroupInfo groupInfo;
        // How many self-references.
        public int count;
    }

    /**
     * Depth-first search of nested model groups for group references whose ref is name, compared
     * by reference. A GroupInfo entry is only checked and never searched further. Other
     * ModelGroupInfo entries are searched recursively, and any other entry is skipped.
     */
    private static void findGroupSelfReference(Name name,
                                               ModelGroupInfo mgInfo,
                                               GroupSelfReference selfReference)
    {
        Info[] particleInfo = mgInfo.particleInfo;

        if (particleInfo == null) {
            return;
        }

        for (int i = 0; i < particleInfo.length; ++i) {
            Info info = particleInfo[i];

            if (info instanceof GroupInfo) {
                GroupInfo groupInfo = (GroupInfo) info;

                if (groupInfo.ref == name) {
                    selfReference.groupInfo = groupInfo;
                    ++selfReference.count;
                }
            } else if (info instanceof ModelGroupInfo) {
                findGroupSelfReference(name, (ModelGroupInfo) info,
                                       selfReference);
            }
        }
    }

    /**
     * Follows the same scheme as redefineGroup, but self-references are sought only among the
     * direct attributeGroup references, and their occurrences are not checked.
     */
    private static boolean
        redefineAttributeGroup(SchemaInfo schemaInfo,
                               AttributeGroupInfo attributeGroupInfo,
                               SchemaErrors errorList)
    {
        Name name = attributeGroupInfo.name;

        if (name == null) {
            return false;
        }

        AttributeGroupInfo redefinedAttributeGroup =
            (AttributeGroupInfo) schemaInfo.attributeGroupInfo.get(name);

        int selfReferenceCount = 0;
        AttributeGroupInfo selfReference = null;

        if (attributeGroupInfo.attributeGroupInfo != null) {
            AttributeGroupInfo[] attributeGroupInfo2 =
                attributeGroupInfo.attributeGroupInfo;

            for (int i = 0; i < attributeGroupInfo2.length; ++i) {
                if (attributeGroupInfo2[i].ref == name) {
                    selfReference = attributeGroupInfo2[i];
                    ++selfReferenceCount;
                }
            }

            if (selfReferenceCount > 0) {
                if (selfReferenceCount > 1) {
                    errorList.append(attributeGroupInfo,
                                     "src-redefine.7.1",
                                     "severalSelfReferences",
                                     "attributeGroup",
                                     name.format(false, attributeGroupInfo));
                    return false;
                }

                if (redefinedAttributeGroup == null) {
                    errorList.append(attributeGroupInfo,
                                     "src-expredef.2",
                                     "missingRedefinedComponent",
                                     "attributeGroup",
                                     name.format(false, attributeGroupInfo),
                                     schemaInfo.getLocation());
                    return false;
                }

                // The old attribute group is renamed and stored under its new key before the
                // single self-reference is pointed at it.
                schemaInfo.attributeGroupInfo.remove(name);

                Name redefinedName = redefinedName(name);

                redefinedAttributeGroup.name = redefinedName;
                schemaInfo.attributeGroupInfo.put(redefinedName,
                                                  redefinedAttributeGroup);

                selfReference.ref = redefinedName;
            }
        }

        // This reports src-redefine.7.2.1 rather than src-expredef.2, which covers a
        // self-referencing group whose target is missing.
        if (selfReferenceCount == 0 && redefinedAttributeGroup == null) {
            errorList.append(attributeGroupInfo,
                             "src-redefine.7.2.1",
                             "missingRedefinedComponent",
                             "attributeGroup", name.format(false, attributeGroupInfo),
                             schemaInfo.getLocation());
            return false;
        }

        schemaInfo.attributeGroupInfo.put(name, attributeGroupInfo);

        return true;
    }

    /**
     * Static and never reset, so every redefinition in the process gets a distinct prefix: 0, then
     * 1, and so on.
     */
    private static int redefineCounter = 0;

    /**
     * Keeps the namespace and prefixes the local part with the counter between double underscores;
     * "size" with counter 3 becomes "__3__size", and the counter then moves on to 4.
     */
    private static Name redefinedName(Name name)
    {
        StringBuffer nameBuffer = new StringBuffer();
        nameBuffer.append("__");
        nameBuffer.append(redefineCounter++);
        nameBuffer.append("__");
        nameBuffer.append(name.getLocalPart());

        return Name.get(name.getNamespace(), nameBuffer.toString());
    }    
}
