package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Element;

import java.io.IOException;
import java.net.URL;

/**
 * xs:include. Loads the schema at schemaLocation with this schema's target namespace and merges
 * its components into schemaInfo.
 */
final class IncludeInfo extends Info {
    public URL schemaLocation = null;

    public IncludeInfo(Info parent) {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo, LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors) {
        super.init(element, schemaInfo, context, warnings, errors);

        schemaLocation =
            getResolvedURLAttribute(element, _SCHEMA_LOCATION, getLocation(),
                                    null);
        // A null location is an error here, whereas import only warns.
        if (schemaLocation == null) {
            errors.append(this, 
                          "x-src-include.1",
                          "invalidSchemaLocation");
        } else if (context.isSchemaBeingLoaded(schemaLocation)) {
            // Circular include.
            return;
        } else {
            SchemaInfo included = null;

            try {
                included = loadSchema(schemaLocation,
                                      schemaInfo.targetNamespace,
                                      context, warnings, errors);
            } catch (IOException ex) {
                errors.append(this, 
                              "x-src-include.1",
                              "cannotLoadSchema",
                              schemaLocation,
                              ex.getMessage());
                return;
            }

            if (included != null) {
                // The included schema must end up with this schema's target namespace; otherwise
                // nothing is merged.
                if (included.targetNamespace != schemaInfo.targetNamespace) {
                    errors.append(this, 
                                  "src-include.2",
                                  "unexpectedTargetNamespace",
                                  schemaInfo.targetNamespace,
                                  schemaLocation,
                                  included.targetNamespace);
                } else {
                    moveInfo(included, schemaInfo, errors);
                }
            }
        }
    }
}
