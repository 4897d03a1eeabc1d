package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.io.IOException;
import java.net.URL;

/**
 * xs:import. Resolves the namespace and location, reuses or loads the imported schema, and merges
 * its components into schemaInfo.
 */
final class ImportInfo extends Info {
    /**
     * An absent namespace attribute means no namespace.
     */
    public Namespace namespace = Namespace.NONE;

    public URL schemaLocation = null;

    public ImportInfo(Info parent) {
        super(parent);
    }

    public void init(Element element, 
                     SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors) {
        super.init(element, schemaInfo, context, warnings, errors);

        String attval = getNamespaceURIAttribute(element, _NAMESPACE, null);
        if (attval != null) {
            namespace = Namespace.get(attval);
        }

        schemaLocation =
            getResolvedURLAttribute(element, _SCHEMA_LOCATION,
                                    getLocation(), null);

        // Importing one's own target namespace is an error, including NONE into a schema without a
        // target namespace.
        if (namespace == schemaInfo.targetNamespace) {
            errors.append(this, 
                          "src-import.1", 
                          "invalidImport",
                          namespace, schemaInfo.targetNamespace);
        } else {
            schemaInfo.addImportedNamespace(namespace);
            
            // Note: several namespaces can reference the same
            // schemaLocation; and the same namespace can be
            // referenced with different schemaLocations.

            SchemaInfo imported = null;
            boolean newImport = false;
            
            LinearHashtable imports =
                context.getImportedSchemas(namespace);
            // Without schemaLocation, an earlier import is reused only when exactly one schema was
            // loaded for the namespace.
            if (imports != null) {
                if (schemaLocation == null) {
                    if (imports.size() == 1) {
                        imported = (SchemaInfo) imports.elements().nextElement();
                    }
                } else {
                    imported = (SchemaInfo) imports.get(schemaLocation);
                }
            }

            // A missing location only warns. A circular import returns without merging or
            // reporting anything.
            if (imported == null) {
                if (schemaLocation == null) {
                    warnings.append(this,
                                    "x-src-import",
                                    "cannotImport");
                    return;
                } else if (context.isSchemaBeingLoaded(schemaLocation)) {
                    // Circular import.
                    return;
                }

                try {
                    // No expected target namespace is passed, unlike include. The namespace of the
                    // result is checked below instead.
                    imported = loadSchema(schemaLocation, 
                                          null,
                                          context, warnings, errors);
                    newImport = true;
                } catch (IOException ex) {
                    errors.append(this, 
                                  "x-src-import.1",
                                  "cannotLoadSchema",
                                  schemaLocation,
                                  ex.getMessage());
                    return;
                }
            }

            if (imported != null) {
                if (namespace != imported.targetNamespace) {
                    errors.append(this, 
                                  "src-import.3",
                                  "unexpectedTargetNamespace",
                                  namespace,
                                  schemaLocation,
                                  imported.targetNamespace);
                } else {
                    // Only a freshly loaded schema is registered, so each namespace and location
                    // pair is registered once. A reused schema is still merged into this one.
                    if (newImport) {
                        context.registerImportedSchema(
                            namespace, schemaLocation, imported);
                    }

                    moveInfo(imported, schemaInfo, errors);
                }
            }
        }
    }
}
