/*
 * Loads W3C XML Schemas, given by URL, by the schema locations of an instance document, or as an
 * already parsed document, into a single Schema used as a DocumentType. Each entry point ends in
 * load, which reads each schema into a SchemaInfo, merges them into the first, and builds the
 * Schema through LoadState only when no errors have been collected. The errors and warnings of the
 * latest load stay in fields for the two getters.
 */
package com.obdelio.xmledit.xsd.load;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.doctype.DocumentTypeLoader2;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.NamespaceURLPair;
import com.obdelio.xmledit.xsd.validate.Schema;
import com.obdelio.xmledit.xsd.validate.SchemaUtil;

import java.io.IOException;
import java.net.URL;

/**
 * Loads W3C XML Schemas as document types.
 */
public class DocumentTypeLoaderImpl implements DocumentTypeLoader2
{
    private Console console;
    /**
     * Replaced by each load; the getters return whatever the latest call left.
     */
    private SchemaError[] errors = SchemaErrors.NO_ERRORS;
    private SchemaError[] warnings = SchemaErrors.NO_ERRORS;

    public void setDocumentTypeLoadConsole(Console console)
    {
        this.console = console;
    }

    public Console getDocumentTypeLoadConsole()
    {
        return console;
    }

    public DocumentType loadDocumentType(URL url, String mediaType, String encoding)
        throws IOException
    {
        return load(new URL[] { url }, null);
    }

    /**
     * Loads the schemas named by the xsi:schemaLocation and xsi:noNamespaceSchemaLocation
     * attributes of the root element of instance; null if there are none.
     */
    public DocumentType loadDocumentTypeForInstance(Document instance) throws IOException
    {
        NamespaceURLPair[] locations = SchemaUtil.getSchemaLocations(instance.getRootElement());
        URL[] urls = new URL[locations.length];
        for (int i = 0; i < urls.length; ++i) {
            urls[i] = locations[i].url;
        }
        // Cleared before the empty case returns null, so an instance without schema locations does
        // not report a previous load's errors.
        errors = warnings = SchemaErrors.NO_ERRORS;
        return urls.length == 0 ? null : load(urls, null);
    }

    public DocumentType loadAsDocumentType(Document schema)
    {
        try {
            return load(null, schema);
        } catch (IOException e) {
            // An I/O failure becomes a single error attached to the schema's root element.
            errors = new SchemaError[] {
                new SchemaError(schema.getRootElement(), null, MiscUtil.reason(e)) };
            warnings = SchemaErrors.NO_ERRORS;
            return null;
        }
    }

    /**
     * Loads the schemas at urls, or schema, into one Schema; null after errors.
     */
    private Schema load(URL[] urls, Document schema) throws IOException
    {
        LoadContext context = new LoadContext();
        SchemaErrors warningList = new SchemaErrors();
        SchemaErrors errorList = new SchemaErrors();
        SchemaInfo schemaInfo = null;
        // With no URLs the loop runs once, for the given schema document.
        for (int i = 0; i < (urls == null ? 1 : urls.length); ++i) {
            if (console != null && urls != null) {
                console.showMessage("Loading W3C XML Schema '" + urls[i] + "'...", 0);
            }
            SchemaInfo info;
            if (urls == null) {
                InfoLoader loader = new InfoLoader();
                info = loader.load(schema, null, context);
                warningList.append(loader.getWarnings());
                errorList.append(loader.getErrors());
            } else {
                info = Info.loadSchema(urls[i], null, context, warningList, errorList);
            }
            if (info != null) {
                if (urls != null) {
                    // Registered in the shared context under its target namespace and URL.
                    context.registerImportedSchema(info.targetNamespace, urls[i], info);
                }
                if (schemaInfo == null) {
                    schemaInfo = info;
                } else {
                    // Later schemas merge into the first; a global component defined in two of
                    // them is reported as a duplicate.
                    Info.moveInfo(info, schemaInfo, errorList);
                }
            }
        }

        Schema loaded = null;
        // The Schema is built only if reading and merging gave no errors; LoadState may still add
        // errors to errorList.
        if (schemaInfo != null && errorList.toArray().length == 0) {
            loaded = new LoadState(schemaInfo, warningList, errorList).toSchema();
        }
        errors = errorList.toArray();
        warnings = warningList.toArray();
        // Any error, including one raised while building, gives null even when a Schema was made.
        return errors.length > 0 ? null : loaded;
    }

    public DocumentTypeError[] getDocumentTypeErrors()
    {
        return errors;
    }

    public DocumentTypeError[] getDocumentTypeWarnings()
    {
        return warnings;
    }
}
