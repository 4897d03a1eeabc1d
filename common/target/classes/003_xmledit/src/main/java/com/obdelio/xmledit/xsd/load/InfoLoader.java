package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.validate.ValidationError;
import com.obdelio.xmledit.xsd.validate.XMLSchemaForSchemas;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Loading an XML Schema as a SchemaInfo.
 */
final class InfoLoader
{
    /**
     * Results of the most recent load only; doLoad replaces both arrays every time it runs, so a
     * reused loader never reports an earlier schema's problems.
     */
    private SchemaError[] warningList;
    private SchemaError[] errorList;

    /**
     * Loads given XML Schema. Its root element must be an xsd:schema
     * element.
     *
     * @param file the XML Schema to load.
     *
     * @param sourceNamespace used as the target namespace if the XML
     * Schema has no target namespace;
     * <code>null</code> means no namespace.
     *
     * @param loadContext information about the context in which loading
     * occurs.
     *
     * @return the loaded schema (null if errors occurred).
     *
     * @exception IOException if an IO error occurs while loading
     * the XML Schema.
     */
    public SchemaInfo load(File file, Namespace sourceNamespace,
                           LoadContext loadContext)
        throws IOException
    {
        URL url = FileUtil.fileToURL(file);
        return load(url, sourceNamespace, loadContext);
    }

    /**
     * Loads given XML Schema. Its root element must be an xsd:schema
     * element.
     *
     * @param url the URL of the XML Schema to load.
     *
     * @param sourceNamespace used as the target namespace if the XML
     * Schema has no target namespace;
     * <code>null</code> means no namespace.
     *
     * @param loadContext information about the context in which loading
     * occurs.
     *
     * @return the loaded schema (null if errors occurred).
     *
     * @exception IOException if an IO error occurs while loading
     * the XML Schema.
     */
    public SchemaInfo load(URL url, Namespace sourceNamespace,
                           LoadContext loadContext)
        throws IOException
    {
        DocumentLoader documentLoader = createDocumentLoader();
        Document document = documentLoader.load(url);

        return load(document, sourceNamespace, loadContext);
    }

    /**
     * Creates a DocumentLoader configured for loading XML Schemas.
     */
    public static DocumentLoader createDocumentLoader()
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setNamespaceMode(1);
        loader.setAddedProperties(7);

        return loader;
    }

    /**
     * Loads given XML Schema. Its root element must be an xsd:schema
     * element.
     *
     * @param schema the XML Schema document to load.
     *
     * @param sourceNamespace used as the target namespace if the XML
     * Schema has no target namespace;
     * <code>null</code> means no namespace.
     *
     * @param loadContext information about the context in which loading
     * occurs.
     *
     * @return the loaded schema (null if errors occurred).
     */
    public SchemaInfo load(Document schema, Namespace sourceNamespace,
                           LoadContext loadContext)
    {
        URL url = schema.getLocation();

        // Only documents with a location are pushed, so the pop in the finally block must test the
        // same condition to keep the LoadContext stack balanced.
        if (url != null) {
            loadContext.pushSchemaBeingLoaded(url);
        }

        SchemaInfo info = null;

        try {
            info = doLoad(schema, sourceNamespace, loadContext);
        } finally {
            if (url != null) {
                loadContext.popSchemaBeingLoaded();
            }
        }

        return info;
    }

    private SchemaInfo doLoad(Document schema, Namespace sourceNamespace,
                              LoadContext loadContext)
    {
        // Reset first, so getWarnings and getErrors return empty arrays, not stale ones, when
        // validation fails early.
        warningList = SchemaErrors.NO_ERRORS;
        errorList = SchemaErrors.NO_ERRORS;

        // Start by validating the schema against the schema for schemas.
        XMLSchemaForSchemas xsdXsd = XMLSchemaForSchemas.getInstance();

        // With no schema-for-schemas instance, syntactic validation is skipped and loading starts
        // directly.
        if (xsdXsd != null) {
            ValidationError[] ve = xsdXsd.validate(schema);

            if (ve.length > 0) {
                errorList = new SchemaError[ve.length];

                for (int i = 0; i < ve.length; ++i) {
                    errorList[i] = new SchemaError(ve[i].element,
                                                   ve[i].constraint,
                                                   ve[i].message);
                }

                // On validation failure the warnings stay empty and no component is loaded.
                return null;
            }
        }

        // Schema is valid from a syntactic point of view.
        // Start loading.

        SchemaErrors warningList = new SchemaErrors();
        // These locals shadow the array fields of the same names; the fields are set from them
        // only after init has finished.
        SchemaErrors errorList = new SchemaErrors();

        SchemaInfo schemaInfo = new SchemaInfo(sourceNamespace == null ?
                                               Namespace.NONE :
                                               sourceNamespace);

        Element element = schema.getRootElement();

        // Names are compared by reference here, as throughout this package.
        if (element.getName() == Info.XSD_SCHEMA) {
            // The schema element is loaded into schemaInfo, which is also passed as the owning
            // schema.
            schemaInfo.init(element, schemaInfo, loadContext,
                            warningList, errorList);
        } else {
            errorList.append(new SchemaError(element, null,
                                             Msg.msg("notASchemaElement")));
        }

        this.warningList = warningList.toArray();
        this.errorList = errorList.toArray();

        // Any error discards the whole schema, even if init built it fully; warnings alone never
        // do.
        if (this.errorList.length > 0) {
            schemaInfo = null;
        }

        return schemaInfo;
    }

    public SchemaError[] getWarnings()
    {
        return warningList;
    }

    public SchemaError[] getErrors()
    {
        return errorList;
    }
}
