/*
 * Parses an XML document with a DocumentLoader and then finds a document type for it (a DTD, a W3C
 * XML Schema, a RELAX NG schema or a built-in schema) and attaches it as the DOCUMENT_TYPE
 * property. During the parse the loader calls back into this object. openExternalDTDSubset can
 * serve a DTD from the cache. startRootElement can ask a DocumentTypeDetector and abort the parse,
 * so that the instance is parsed again inside a generated wrapper that declares the detected DTD.
 * After parsing, annotateInstance runs an ordered search over caches, loaders and built-in
 * schemas. Per-load state lives in instance fields that loadInstance resets, so loads on one
 * instance must not overlap.
 */
package com.obdelio.xmledit.edit;

import com.jclark.xml.parse.EntityManager;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.StartElementEvent;
import com.jclark.xml.sax.NamespaceStack;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.TypedDocumentLoader;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.doctype.DocumentTypeLoader;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.rng.doctype.RNGSchemaForSchemas;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespaceURLPair;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.dtdtoxsd.DTD;
import com.obdelio.xmledit.xsd.dtdtoxsd.DTDUtil;
import com.obdelio.xmledit.xsd.validate.Schema;
import com.obdelio.xmledit.xsd.validate.SchemaUtil;
import com.obdelio.xmledit.xsd.validate.XMLSchemaForSchemas;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base implementation of {@link com.obdelio.xmledit.doc.TypedDocumentLoader}.
 * <p>
 * An instance of LoaderBase adds properties to a loaded {@link Document},
 * including the document type associated with it.
 */
public class LoaderBase implements TypedDocumentLoader
{
    /**
     * Shared by every instance and used only when no per-instance cache has been set; see
     * docTypeCache().
     */
    private static DocumentTypeCache defaultDocTypeCache;
    /**
     * Shared by every instance and used only when no per-instance detector has been set; see
     * docTypeDetector().
     */
    private static DocumentTypeDetector defaultDocTypeDetect;

    /**
     * Parser for the instance; it is given this object as its typed loader, which is how
     * startRootElement and openExternalDTDSubset receive callbacks.
     */
    private DocumentLoader docLoader;
    /**
     * There is one loader per schema language; docTypeLoader records whichever of them produced
     * the result or its errors.
     */
    private DocumentTypeLoader dtdLoader;
    private DocumentTypeLoader wxsLoader;
    private DocumentTypeLoader rngLoader;
  
    public LoaderBase()
    {
        docLoader = new DocumentLoader();
        docLoader.setTypedDocumentLoader(this);
        // The initial property mask has bit 8 clear, so isAddingInclusionMark returns false until
        // setAddingInclusionMark(true) is called.
        docLoader.setAddedProperties(16433);

        dtdLoader = new com.obdelio.xmledit.xsd.dtdtoxsd.DocumentTypeLoaderImpl();
        wxsLoader = new com.obdelio.xmledit.xsd.load.DocumentTypeLoaderImpl();
        rngLoader = new com.obdelio.xmledit.rng.doctype.DocumentTypeLoaderImpl();
    }

    public DocumentLoader getDocumentLoader()
    {
        return docLoader;
    }

    /**
     * Per-instance cache; when it is set it takes precedence over the static default.
     */
    private DocumentTypeCache appDocTypeCache = null;

    public void setDocumentTypeCache(DocumentTypeCache cache)
    {
        appDocTypeCache = cache;
    }

    public DocumentTypeCache getDocumentTypeCache()
    {
        return appDocTypeCache;
    }

    protected DocumentTypeCache docTypeCache()
    {
        // This can be null when neither cache is set. Every fetch and cache helper then returns
        // early, so lookups act as misses and nothing is stored.
        return appDocTypeCache != null ? appDocTypeCache : defaultDocTypeCache;
    }

    public static void setDefaultDocumentTypeCache(DocumentTypeCache cache)
    {
        defaultDocTypeCache = cache;
    }

    public static DocumentTypeCache getDefaultDocumentTypeCache()
    {
        return defaultDocTypeCache;
    }

    private DocumentTypeDetector appDocTypeDetect = null;


    /**
     * Sets the DocumentTypeDetector consulted for an instance which neither
     * contains a RELAX NG processing instruction nor references a schema.
     */
    public void setDocumentTypeDetector(DocumentTypeDetector detect)
    {
        appDocTypeDetect = detect;
    }

    public DocumentTypeDetector getDocumentTypeDetector()
    {
        return appDocTypeDetect;
    }

    protected DocumentTypeDetector docTypeDetector()
    {
        // The detector may be null here too. In that case startRootElement never aborts a parse
        // and getDetectedDocumentType returns null.
        return appDocTypeDetect != null ?
            appDocTypeDetect : defaultDocTypeDetect;
    }

    public static void setDefaultDocumentTypeDetector(
                                             DocumentTypeDetector detect)
    {
        defaultDocTypeDetect = detect;
    }

    public static DocumentTypeDetector getDefaultDocumentTypeDetector()
    {
        return defaultDocTypeDetect;
    }

    private Console console = null;

    /**
     * @see com.obdelio.xmledit.doctype.DocumentTypeLoader#setDocumentTypeLoadConsole
     */
    public void setConsole(Console console)
    {
        // The console is kept for the "document loaded" message and for cache calls. It is also
        // passed to all three schema loaders so that their load messages reach the same place.
        this.console = console;
        dtdLoader.setDocumentTypeLoadConsole(console);
        wxsLoader.setDocumentTypeLoadConsole(console);
        rngLoader.setDocumentTypeLoadConsole(console);
    }

    public Console getConsole()
    {
        return console;
    }

    private boolean useHelperDocumentType = false;

    /**
     * This method asks LoaderBase to associate an HelperDocumentType to a
     * loaded document for which no other document type has been found.
     */
    public void setUsingHelperDocumentType(boolean b)
    {
        useHelperDocumentType = b;
    }

    public boolean isUsingHelperDocumentType()
    {
        return useHelperDocumentType;
    }

    private boolean useSchemaForSchemas = true;

    /**
     * This methods asks LoaderBase to associate the built-in
     * {@link XMLSchemaForSchemas} to an instance whose document element
     * belongs to the XML Schema namespace, when no other document type has
     * been found.
     * <p>
     * Default is true.
     */
    public void setUsingBuiltinSchemaForSchemas(boolean b)
    {
        useSchemaForSchemas = b;
    }

    public boolean isUsingBuiltinSchemaForSchemas()
    {
        return useSchemaForSchemas;
    }

    private boolean useSchemaForRelaxng = true;

    /**
     * This methods asks LoaderBase to associate the built-in
     * {@link com.obdelio.xmledit.rng.doctype.RNGSchemaForSchemas} to an
     * instance whose document element belongs to the RELAX NG namespace, when
     * no other document type has been found.
     * <p>
     * Default is true.
     */
    public void setUsingBuiltinSchemaForRelaxng(boolean b)
    {
        useSchemaForRelaxng = b;
    }

    public boolean isUsingBuiltinSchemaForRelaxng()
    {
        return useSchemaForRelaxng;
    }

    private boolean useConfigurationSchema = true;

    /**
     * This methods asks LoaderBase to associate the built-in
     * {@link com.obdelio.xmleditapp.config.ConfigurationSchema} to an instance
     * whose document element belongs to the configuration namespace, when no
     * other document type has been found.
     * <p>
     * Default is true.
     */
    public void setUsingBuiltinConfigurationSchema(boolean b)
    {
        useConfigurationSchema = b;
    }

    public boolean isUsingBuiltinConfigurationSchema()
    {
        return useConfigurationSchema;
    }

    public void setAddingInclusionMark(boolean b)
    {
        // Read-modify-write, so every other bit of the mask is kept; only bit 8 changes.
        int op = docLoader.getAddedProperties();

        if(b)
        {
            // For example, 16433 | 8 gives 16441, and clearing bit 8 again gives back 16433.
            op |= 8;
        }
        else
        {
            op &= ~8;
        }

        docLoader.setAddedProperties(op);
    }

    public boolean isAddingInclusionMark()
    {
        return (docLoader.getAddedProperties() & 8) != 0;
    }
 
    // ------------------------------------------------------------------------
    // Inner Classes
    // ------------------------------------------------------------------------

    // Thrown by startRootElement to stop loading an instance which must be
    // reloaded with the DTD found by the DocumentTypeDetector.
    private static class StopLoadingException extends IOException
    {}

    // ------------------------------------------------------------------------

    public Document load(File file) throws IOException
    {
        // A file goes through the same path as a URL once it has been converted.
        return load(FileUtil.fileToURL(file));
    }

    public Document load(URL url) throws IOException
    {
        InputStream instream = URLUtil.openStream(url);
        // The URL's external form becomes the system id, and the URL becomes the base that
        // loadInstance stores in docURL for the detector and for resolving the wrapper.
        OpenEntity entity = new OpenEntity(instream, url.toExternalForm(), url);

        // The order matters: annotateInstance reads cachedDTD and detectedDocType, which
        // loadInstance and the parse callbacks leave behind.
        Document doc = loadInstance(entity);
        annotateInstance(doc);
        return doc;
    }

    public Document load(OpenEntity entity) throws IOException
    {
        Document doc = loadInstance(entity);
        annotateInstance(doc);
        return doc;
    }
    
    /**
     * One shared empty array, so callers never receive null when no loader is responsible.
     */
    private static final DocumentTypeError[] NO_DOCUMENT_TYPE_ERRORS =
            new DocumentTypeError[0];

    public DocumentTypeError[] getDocumentTypeErrors()
    {
        // docTypeLoader is null before the first load, and also when the type came from a cache, a
        // detector public id or a built-in schema. In those cases no errors are reported.
        return docTypeLoader == null ? 
                NO_DOCUMENT_TYPE_ERRORS : docTypeLoader.getDocumentTypeErrors();
    }

    public DocumentTypeError[] getDocumentTypeWarnings()
    {
        return docTypeLoader == null ? 
                NO_DOCUMENT_TYPE_ERRORS : docTypeLoader.getDocumentTypeWarnings();
    }

    // ------------------------------------------------------------------------

    private NamespaceStack nsSupport = new NamespaceStack();
    /**
     * Reused between calls; getRelaxngPI overwrites it each time it parses a PI.
     */
    private RelaxngInfo relaxngInfo = new RelaxngInfo();
    /**
     * Scratch array handed to NamespaceStack.processName; newName clears the first two slots
     * before each call.
     */
    private String[] nameParts = new String[3];

    /**
     * Called for a DOCTYPE that has an external subset. On a cache hit it returns the cached
     * general entity declarations as the subset and keeps the cached DocumentType in cachedDTD. On
     * a miss, or when there is no system id or no cache, it returns null and cachedDTD stays null.
     */
    public OpenEntity openExternalDTDSubset(String publicId, 
                                            URL baseURL, String systemId) 
        throws IOException
    {
        // Cleared on every call, so a DTD from a previous subset cannot make startRootElement skip
        // detection for this one.
        cachedDTD = null;
        if(systemId == null)
        {
            return null;
        }

        DocumentTypeCache cache = docTypeCache();
        if(cache == null)
        {
            return null;
        }

        DocumentTypeCache.Entry entry = null;
        try
        {
            // The lookup is keyed by the system id only. Any exception from the cache is treated
            // like a miss.
            entry = cache.get(DocumentTypeCache.dtd(systemId), console);
        }
        catch(Exception e)
        {
            // fall-thru
        }

        if(entry == null)
        {
            return null;
        }
        else
        {
            // Uses cached DTD and GENERAL_ENTITIES.

            cachedDTD = entry.getDocumentType();
            // Only the entity declarations are handed to the parser; the parsed DocumentType is
            // reused as is by loadDocumentTypeForInstance.
            return DTDUtil.toOpenEntity(entry.getGeneralEntities());
        }
    }

    /**
     * Called for the document element. It ends early when a document type is already known or will
     * be found elsewhere: wrapper reparse, cached DTD, wrapped root, RELAX NG PI, or xsi schema
     * locations. Otherwise it asks the detector and throws StopLoadingException when the detected
     * DTD must be declared by a wrapper.
     */
    public void startRootElement(Document doc, boolean wrapped,
                                 StartElementEvent event)
        throws IOException
    {
        // The detector has already run for this load. Returning here also keeps the reparse from
        // throwing StopLoadingException again.
        if(loadingInstanceWithDTD)
        {
            return;
        }

        if(cachedDTD != null)
        {
            // Switches to the same namespace mode that loadInstanceWithDTD uses when parsing with
            // a DTD.
            docLoader.setNamespaceMode(0);
            // Since a DTD has been already loaded, we do not need a
            // DocumentTypeDetector to find the document type of this instance.
            return;
        }

        if(wrapped)
        {
            return;
        }

        // After this point, cachedDTD is always null.

        // An instance containing a RELAX NG processing instruction does not
        // need a DocumentTypeDetector.

        if(hasRelaxngPI(doc))
        {
            return;
        }

        // Only the start-tag event is available here, so a standalone Element is built with
        // resolved names for the schema-location test and the detector.
        Element root = startElementEventToElement(event, docURL);

        // When xsi schema locations are present, the XSD steps of loadDocumentTypeForInstance
        // handle the instance, so the detector is not needed.
        if(getSchemaLocations(root) != null)
        {
            return;
        }

        DocumentTypeDetector detect = docTypeDetector();

        if(detect != null)
        {
            // The result is kept for annotateInstance. The usedDocTypeDetect flag stops
            // getDetectedDocumentType from calling the detector a second time, even when this call
            // returned null.
            detectedDocType = detect.detectDocumentType(root, docURL);
            usedDocTypeDetect = true;

            // The parse is aborted only when the detector names a DTD system id and the instance
            // has no DOCTYPE of its own. loadInstance catches the exception and parses the
            // instance again through the wrapper.
            if(detectedDocType != null && 
               detectedDocType.dtdSystemId != null &&
               doc.getDocumentTypeDeclaration() == null)
            {
                throw new StopLoadingException();
            }
        }
    }

    /**
     * Works in two passes over the attributes. The first pass declares every xmlns binding and the
     * second resolves names, so a prefix declared after the attribute that uses it still resolves.
     */
    private Element startElementEventToElement(StartElementEvent event, URL url)
    {
        // The reset drops bindings left from a previous call, so only the root's own declarations
        // are in scope.
        nsSupport.reset();
        nsSupport.pushContext();

        int n = event.getAttributeSpecifiedCount();
        for(int i = 0; i < n; i++)
        {
            String name = event.getAttributeName(i);
            // Any name that starts with "xmlns" enters this branch. Names such as "xmlnsx" fit
            // neither case below, keep a null prefix and are not declared.
            if(name.indexOf("xmlns") == 0)
            {
                int length = name.length();

                String value = event.getAttributeValue(i);
                String prefix = null;

                if(length == 5) /*"xmlns".length*/
                {
                    prefix = "";
                }
                else if(name.charAt(5) == ':')
                {
                    // The text after "xmlns:" becomes the prefix. Anything that is not an NCName
                    // is left undeclared rather than rejected.
                    prefix = length > 6 /*xmlns:*/ ? name.substring(6) : "";
                    if(!XMLUtil.isNCName(prefix))
                    {
                        prefix = null;
                    }
                }

                if(prefix != null)
                {
                    nsSupport.declarePrefix(prefix, value);
                }
            }
        }

        Element elem = new Element(newName(event.getName(), false));

        for(int i = 0; i < n; i++)
        {
            String name = event.getAttributeName(i);
            // Every attribute whose name starts with "xmlns" is left out of the element, including
            // names that were not accepted as declarations.
            if(name.indexOf("xmlns") != 0)
            {
                elem.putAttribute(newName(name, true), 
                                  event.getAttributeValue(i));
            }
        }

        // Gives the element the document's URL as location info for the detector.
        elem.putLocationInfo(url.toExternalForm(), false);
        return elem;
    }

    private Name newName(String qName, boolean attr)
    {
        // Clears the first two slots, so values left from the previous name cannot be mistaken for
        // a result of this call.
        nameParts[1] = nameParts[0] = null;
        nsSupport.processName(qName, nameParts, attr);

        // A qualified Name is built only when processName filled both slots. Otherwise the raw
        // qName is used as an unqualified name.
        return nameParts[0] != null && nameParts[1] != null ?
               Name.get(nameParts[0], nameParts[1]) : Name.get(qName);
    }

    /**
     * Reduces both failure forms, a malformed URL and an empty array, to null, so callers only
     * test for null.
     */
    private static final NamespaceURLPair[] getSchemaLocations(Element elem)
    {
        NamespaceURLPair[] locations = null;

        try
        {
            locations = SchemaUtil.getSchemaLocations(elem);
        }
        catch(MalformedURLException e)
        {
            return null;
        }

        int nloc = locations.length;
        if(nloc == 0)
        {
            return null;
        }
        else
        {
            return locations;
        }
    }

    /**
     * Base URL of the instance being loaded; it is passed to the detector.
     */
    private URL docURL = null;
    /**
     * True only while the wrapper document is being parsed; it makes startRootElement return at
     * once.
     */
    private boolean loadingInstanceWithDTD = false;
    /**
     * Set by openExternalDTDSubset on a cache hit and consumed once by
     * loadDocumentTypeForInstance.
     */
    private DocumentType cachedDTD = null;

    /**
     * cacheDTD also searches for this exact text to strip its declaration, so the two must stay
     * the same.
     */
    private static final String DOCUMENT_ELEMENT_ENTITY_NAME = 
            "__wrapped_document_element__";

    /*
     * result -- gives the name of the entity substituted to the document
     *     (root) element by loadInstanceWithDTD.
     */
    public String getDocumentElementEntityName()
    {
        return DOCUMENT_ELEMENT_ENTITY_NAME;
    }

    /**
     * Resets all per-load state, then parses. When startRootElement aborts the parse, the instance
     * is parsed again inside a wrapper that declares the detected DTD.
     */
    private Document loadInstance(OpenEntity entity) throws IOException
    {
        docURL = entity.getBase();
        loadingInstanceWithDTD = false;

        // Each time a document is loaded, reset the namespace processing to the
        // default value since a DTD may have changed its default value.

        docLoader.setNamespaceMode(2);

        cachedDTD = null;
        detectedDocType = null;
        usedDocTypeDetect = false;

        try
        {
            // The normal path: no abort, so the parsed document is returned directly.
            return docLoader.load(entity);
        }
        catch(StopLoadingException e)
        {
            // Only thrown from callback startRootElement.
        }

        // cachedDTD is still null.
        return loadInstanceWithDTD(docURL,
                                   detectedDocType.dtdPublicId,
                                   detectedDocType.dtdSystemId);
    }

    // Loads the instance as entity DOCUMENT_ELEMENT_ENTITY_NAME referenced
    // from a wrapper document which declares the DTD.
    private Document loadInstanceWithDTD(final URL instanceURL,
                                         final String publicId,
                                         URL dtdSystemURL)
        throws IOException
    {
        loadingInstanceWithDTD = true;
        docLoader.setNamespaceMode(0);

        // For an instance doc.xml and no public id, the text is: the XML declaration, then
        // <!DOCTYPE __document_element_wrapper__ SYSTEM "x.dtd" [ <!ENTITY
        // __wrapped_document_element__ SYSTEM "doc.xml"> ]>, then
        // <__document_element_wrapper__>&__wrapped_document_element__;</__document_element_wrapper__>.
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version='1.0' encoding='UTF-8' ?>\n");

        // The wrapped entity references the instance by its base name.
        String rawBaseName = URLUtil.getRawBaseName(instanceURL);
        // When there is no base name, the entity's system id becomes the empty string.
        final String instanceBaseName = rawBaseName != null ? rawBaseName : "";

        final URL instanceBaseURL;
        {
            URL url = null;

            try
            {
                // The wrapper gets a sibling URL of the instance with a __WRAP__ prefix. For
                // example, a/doc.xml gives a/__WRAP__doc.xml, so the entity id "doc.xml" is
                // resolved next to the instance.
                url = new URL(instanceURL, "__WRAP__" + instanceBaseName);
            }
            catch(MalformedURLException e)
            {
                // cannot happen
            }

            instanceBaseURL = url;
        }

        if(publicId == null)
        {
            // Without a public id the DTD is declared as SYSTEM. With one, the public id is
            // written between single quotes as given.
            buf.append("<!DOCTYPE ").
                append("__document_element_wrapper__").
                append(" SYSTEM ");
        }
        else
        {
            buf.append("<!DOCTYPE ").
                append("__document_element_wrapper__").
                append(" PUBLIC '").
                append(publicId).
                append("' ");
        }

        // appendQuoted chooses a quote character that the URL does not contain.
        appendQuoted(buf, dtdSystemURL.toExternalForm());
        buf.append(" [\n");
      
        buf.append("<!ENTITY ").
            append(DOCUMENT_ELEMENT_ENTITY_NAME).
            append(" SYSTEM ");

        appendQuoted(buf, instanceBaseName);
        buf.append('>');

        buf.append("\n]>\n");

        buf.
          append("<").
          append("__document_element_wrapper__").
          append(">").
          append('&').
          append(DOCUMENT_ELEMENT_ENTITY_NAME).
          append(';').
          append("</").
          append("__document_element_wrapper__").
          append(">").
          append('\n');

        ByteArrayInputStream bis = null;

        try
        {
            // Encoded as UTF-8 to match the declaration written at the top of the buffer.
            bis = new ByteArrayInputStream(buf.toString().getBytes("UTF8"));
        }
        catch(UnsupportedEncodingException e)
        {
            // cannot happen
        }

        // base URL is only needed to resolve DOCUMENT_ELEMENT_ENTITY_NAME.
        final OpenEntity entity = new OpenEntity(bis, 
                                                 instanceBaseURL.toExternalForm(), 
                                                 instanceBaseURL);
        Document doc = null;

        try
        {
            // The entity manager opens DOCUMENT_ELEMENT_ENTITY_NAME as the
            // instance itself, with an explicit encoding if needed.

            docLoader.setEntityManager(
                new EntityManager()
                {
                    // Opens only the wrapped entity, which it recognizes by the exact base name
                    // together with the __WRAP__ base URL. It returns null for any other entity.
                    public OpenEntity open(String name, URL base, 
                                           String encoding)
                        throws IOException
                    {
                        if(instanceBaseName.equals(name) && 
                           instanceBaseURL.equals(base))
                        {
                            InputStream instream = 
                                URLUtil.openStream(instanceURL);

                            byte[] bytes;
                            try
                            {
                                // The whole instance is read into memory; the finally block closes
                                // the stream even when reading fails.
                                bytes = FileUtil.loadBytes(instream);
                            }
                            finally
                            {
                                instream.close();
                            }

                            // Inserts encoding='UTF-8' when the instance's XML declaration names
                            // no encoding.
                            bytes = checkXMLDeclaration(bytes);

                            return new OpenEntity(
                                        new ByteArrayInputStream(bytes),
                                        name, base);
                        }
                        else
                        {
                            return null;
                        }
                    }
                });

            doc = docLoader.load(entity);
        }
        finally
        {
            // Always cleared, so later loads on this DocumentLoader do not use the wrapper's
            // entity manager.
            docLoader.setEntityManager(null);
        }

        // results receives the contents of the wrapper element.

        Document results = new Document();
        results.putLocationInfo(instanceURL.toExternalForm(), false);

        // DTD and NAMESPACE_PREFIX_MAP are always copied, even when null; character entities and
        // the inclusion log are copied only when present.
        results.putProperty("DTD", 
                            doc.getProperty("DTD"));
        results.putProperty("NAMESPACE_PREFIX_MAP", 
                            doc.getProperty("NAMESPACE_PREFIX_MAP"));

        Object map = doc.getProperty("CHAR_ENTITIES");
        if(map != null)
        {
            results.putProperty("CHAR_ENTITIES", map);
        }

        Object log = doc.getProperty("INCLUSION_LOG");
        if(log != null)
        {
            results.putProperty("INCLUSION_LOG", log);
        }

        Element srcRoot = null;
        Element dstRoot = doc.getRootElement();
        // next is read before the node is moved, so iteration carries on over the wrapper's
        // remaining children.
        for(Node child = dstRoot.getFirstChild(); child != null; )
        {
            Node next = child.getNextSibling();

            switch(child.getNodeType())
            {
            case Node.ELEMENT:
                // The element is recorded as srcRoot and then falls through, so it is moved like
                // comments and PIs. When there are several elements, the last one stays in
                // srcRoot.
                srcRoot = (Element)child;
                // fall thru
            case Node.COMMENT:
            case Node.PROCESSING_INSTRUCTION:
                dstRoot.removeChild(child);
                results.appendChild(child);
                break;

            // Every other child type, such as text, stays in the wrapper and is dropped together
            // with it.
            default:
                break;
            }

            child = next;
        }

        // Remove the location info and inclusion mark set when loading the
        // instance as an entity.

        srcRoot.removeProperty("LOCATION_INFO");

        // The entity load left location info and an inclusion mark on the root; both are removed
        // so the root looks like a directly loaded document element.
        srcRoot.removeProperty("INCLUSION_MARK");

        return results;
    }

    /**
     * Uses double quotes unless s contains one. For example, a"b is written as 'a"b'. A string
     * that contains both quote types still gets single quotes.
     */
    private static final void appendQuoted(StringBuffer buf, String s)
    {
        int quote = (s.indexOf('"') < 0) ? '"' : '\'';
        buf.append((char)quote);
        buf.append(s);
        buf.append((char)quote);
    }

    /**
     * Patterns are built lazily on the first call and shared by every call after it.
     */
    private static byte[] START_XML_PI = null;
    private static byte[] END_XML_PI = null;
    private static byte[] ENCODING_NAME = null;
    private static byte[] ENCODING_SPEC = null; 

    // Adds encoding='UTF-8' to an XML declaration which has no encoding.
    private static final byte[] checkXMLDeclaration(byte[] src)
    {
        if(START_XML_PI == null)
        {
            try
            {
                START_XML_PI = "<?xml ".getBytes("US-ASCII");
                END_XML_PI = "?>".getBytes("US-ASCII");
                ENCODING_NAME = "encoding".getBytes("US-ASCII");
                ENCODING_SPEC = " encoding='UTF-8'".getBytes("US-ASCII");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        // Only the first 1024 bytes are searched, and the closing "?>" must also lie inside them.
        int n = Math.min(1024, src.length);
        // look for "<?xml " in the first 1024 bytes

        int start = indexOf(src, 0, n, START_XML_PI);
        if(start < 0)
        {
            return src;
        }

        int end = indexOf(src, start+START_XML_PI.length, 
                          n, END_XML_PI);
        if(end < 0)
        {
            return src;
        }

        // look for "encoding" inside the XML declaration

        int pos = indexOf(src, start+START_XML_PI.length, 
                          n, ENCODING_NAME);
        // A hit counts only when it lies inside the declaration. An "encoding" found after the
        // "?>" means the declaration has none.
        if(pos >= start+START_XML_PI.length && pos < end)
        {
            return src;
        }

        // NOTE this does not handle UTF16 nor UTF16BE nor UTF32!

        byte[] dst = new byte[src.length + ENCODING_SPEC.length];
        // The spec is inserted just before "?>". For example, <?xml version="1.0"?> has end 19,
        // and the result is 17 bytes longer: <?xml version="1.0" encoding='UTF-8'?>.
        System.arraycopy(src, 0, 
                         dst, 0, end);
        System.arraycopy(ENCODING_SPEC, 0, 
                         dst, end, ENCODING_SPEC.length);
        System.arraycopy(src, end, 
                         dst, end + ENCODING_SPEC.length, 
                         src.length - end);
        return dst;
    }

    /**
     * Plain byte search. Match starts are restricted to [start, end), but the rest of the match
     * may run past end up to src.length. An empty pattern returns -1.
     */
    private static final int indexOf(byte[] src, int start, int end, 
                                     byte[] pattern)
    {
        int n = pattern.length;
        if(n > 0)
        {
            byte c = pattern[0];

            for(int i = start; i < end; ++i)
            {
                if(src[i] == c)
                {
                    boolean success = true;
                    for(int j = 1; j < n; ++j)
                    {
                        if(i + j >= src.length || src[i + j] != pattern[j])
                        {
                            success = false;
                            break;
                        }
                    }

                    if(success)
                    {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    // ------------------------------------------------------------------------

    protected void annotateInstance(Document doc) throws IOException
    {
        if(console != null)
        {
            console.showMessage(
                Msg.msg("L.documentLoaded", doc.getLocation()),
                0);
        }

        DocumentType docType = loadDocumentTypeForInstance(doc);

        if(docType != null)
        {
            doc.putProperty("DOCUMENT_TYPE", docType);
        }

        if (docType != null)
        {
            if (docType.isDTD())
            {
                // An instance typed by a DTD does not keep the namespace prefix map.
                doc.removeProperty("NAMESPACE_PREFIX_MAP");
            }
            else
            {
                Object obj = doc.getProperty("NAMESPACE_PREFIX_MAP");

                // The document type's preferred prefixes are added to the document's map. A W3C
                // XML Schema type also gets the xsi prefix.
                if (obj instanceof PreferredPrefix)
                {
                    PreferredPrefix preferredPrefix = (PreferredPrefix) obj;
                    PrefixEntry[] docPreferredPrefixes = 
                        docType.getPreferredPrefixes();
                    if (docPreferredPrefixes != null)
                    {
                        for (int i = 0; i < docPreferredPrefixes.length; ++i)
                        {
                            PrefixEntry entry = docPreferredPrefixes[i];
                            preferredPrefix.add(entry.namespace, entry.prefix);
                        }
                    }

                    if (docType instanceof Schema)
                    {
                        preferredPrefix.add(Namespace.XSI, "xsi");
                    }
                }
            }
        }

        // Makes sure the detector has run once for this load, for example when startRootElement
        // returned early. The detector result obtained here comes after document type selection,
        // so only the preserve-space step below uses it.
        getDetectedDocumentType(doc);
        if(detectedDocType != null && 
           detectedDocType.preserveSpaceElements != null)
        {
            doc.putProperty("PRESERVE_SPACE_ELEMENTS", 
                            detectedDocType.preserveSpaceElements);
        }
    }

    // ------------------------------------------------------------------------

    private DetectedDocumentType detectedDocType = null;
    /**
     * True once startRootElement has asked the detector during this load.
     */
    private boolean usedDocTypeDetect = false;

    // Invokes the DocumentTypeDetector if it has not already been used.
    protected DetectedDocumentType getDetectedDocumentType(Document doc)
    {
        // The detector runs at most once per load; a null result from startRootElement is not
        // retried here.
        if(detectedDocType == null && !usedDocTypeDetect)
        {
            DocumentTypeDetector detect = docTypeDetector();
            if(detect != null)
            {
                detectedDocType = detect.detectDocumentType(
                                      doc.getRootElement(), doc.getLocation());
            }
        }

        return detectedDocType;
    }

    /**
     * The loader whose errors and warnings getDocumentTypeErrors and getDocumentTypeWarnings
     * report for the last load.
     */
    private DocumentTypeLoader docTypeLoader = null;

    // Tries to load a DTD or a XSD or a RELAX NG schema.
    private DocumentType loadDocumentTypeForInstance(Document doc)
        throws IOException
    {
        // Cleared so that errors from the previous load are not reported for this one.
        docTypeLoader = null;

        DocumentType docType = null;

        // A DTD from the cache wins outright and is consumed, so it is used once only.
        if(cachedDTD != null)
        {
            docType = cachedDTD;
            cachedDTD = null;
        }
        else
        {
            // a) DTD

            docType = this.dtdLoader.loadDocumentTypeForInstance(doc);
            if(docType == null)
            {
                if(this.dtdLoader.getDocumentTypeErrors().length > 0)
                {
                    this.docTypeLoader = this.dtdLoader;
                    docType = UnconstrainedDocumentType.INSTANCE;
                }
            }
            else
            {
                this.docTypeLoader = this.dtdLoader;
                // A freshly loaded DTD is cached under its public id, if it has one.
                cacheDTD((DTD)docType, doc);
            }

            // b) XSD

            if(docType == null)
            {
                // The cache is tried first, keyed either by the detector's schema locations or by
                // the instance's own xsi attributes.
                docType = this.detectedDocType != null &&
                          this.detectedDocType.wxsLocations != null &&
                          this.detectedDocType.wxsLocations.length > 0 ?
                          fetchWXS(this.detectedDocType.wxsLocations) : 
                          fetchWXS(doc);
            }

            if(docType == null)
            {
                Document srcDoc = doc;
                if(this.detectedDocType != null &&
                   this.detectedDocType.wxsLocations != null &&
                   this.detectedDocType.wxsLocations.length > 0)
                {
                    srcDoc = createDocTypeSource(
                                 this.detectedDocType.wxsLocations);
                }

                docType = this.wxsLoader.loadDocumentTypeForInstance(srcDoc);
                if(docType == null)
                {
                    if(this.wxsLoader.getDocumentTypeErrors().length > 0)
                    {
                        this.docTypeLoader = this.wxsLoader;
                        docType = UnconstrainedDocumentType.INSTANCE;
                    }
                }
                else
                {
                    this.docTypeLoader = this.wxsLoader;
                    cacheWXS((Schema)docType);
                }
            }

            // c) RELAX NG -- first from the cache, then loaded.

            if(docType == null)
            {
                // RELAX NG cache lookup by name. The detector's name wins when it gives a
                // location; otherwise the name comes from the instance's RELAX NG PI, if one
                // parses.
                String rngName = null;

                if(this.detectedDocType != null &&
                   this.detectedDocType.rngLocation != null)
                {
                    rngName = this.detectedDocType.rngName;
                }
                else if(getRelaxngPI(doc, this.relaxngInfo))
                {
                    rngName = this.relaxngInfo.name;
                }

                docType = fetchRNG(rngName);
            }

            if(docType == null)
            {
                String rngName = null;
                URL rngURL = null;
                String rngMime = null;
                String rngEncoding = null;

                if (this.detectedDocType != null &&
                    this.detectedDocType.rngLocation != null)
                {
                    rngName = this.detectedDocType.rngName;
                    rngURL = this.detectedDocType.rngLocation;
                    // Syntax 1 maps to the XML syntax MIME type and 2 to the compact syntax; any
                    // other value leaves the type unspecified.
                    switch (this.detectedDocType.rngSyntax)
                    {
                        case 1:
                            rngMime = "application/x-rng";
                            break;
                        case 2:
                            rngMime = "application/x-rnc";
                            break;
                        default:
                            rngMime = null;
                            break;
                    }
                    rngEncoding = this.detectedDocType.rncEncoding;
                }
                else if(getRelaxngPI(doc, this.relaxngInfo))
                {
                    rngName = this.relaxngInfo.name;
                    rngURL = this.relaxngInfo.url;
                    switch(this.relaxngInfo.syntax)
                    {
                        case 1:
                            rngMime = "application/x-rng";
                            break;
                        case 2:
                            rngMime = "application/x-rnc";
                            break;
                        default:
                            rngMime = null;
                            break;
                    }
                    rngEncoding = this.relaxngInfo.encoding;
                }

                // Without a URL from the detector or the PI, no RELAX NG loading is tried.
                if(rngURL != null)
                {
                    docType = this.rngLoader.loadDocumentType(rngURL, rngMime, rngEncoding);
                    if(docType == null)
                    {
                        if(this.rngLoader.getDocumentTypeErrors().length > 0)
                        {
                            this.docTypeLoader = this.rngLoader;
                            docType = UnconstrainedDocumentType.INSTANCE;
                        }
                    }
                    else
                    {
                        this.docTypeLoader = this.rngLoader;
                        cacheRNG(rngName, docType);
                    }
                }
            }

            // d) DTD given by the DocumentTypeDetector.

            if(docType == null && this.detectedDocType != null &&
               this.detectedDocType.dtdPublicId != null)
            {
                // Only a cache lookup by the detector's public id; the DTD is not loaded here.
                docType = fetchDTD(this.detectedDocType.dtdPublicId);
            }

            if(docType == null && this.detectedDocType != null && 
               this.detectedDocType.dtdSystemId != null)
            {
                Document srcDoc = createDocTypeSource(
                                      this.detectedDocType.dtdPublicId,
                                      this.detectedDocType.dtdSystemId);

                if (srcDoc != null)
                {
                    docType = this.dtdLoader.loadDocumentTypeForInstance(srcDoc);
                    if(docType == null)
                    {
                        if(this.dtdLoader.getDocumentTypeErrors().length > 0)
                        {
                            this.docTypeLoader = this.dtdLoader;
                            docType = UnconstrainedDocumentType.INSTANCE;
                        }
                    }
                    else
                    {
                        this.docTypeLoader = this.dtdLoader;
                        cacheDTD((DTD)docType, srcDoc);
                    }
                }
            }

            // e) XSD for editing XSD.

            if(docType == null && useSchemaForSchemas)
            {
                // Steps e) to g) choose a built-in schema only from the namespace of the root
                // element, and each can be switched off by its flag.
                docType = checkSchemaForSchemas(doc);
            }

            // f) RELAX NG for editing Relax NG grammars.

            if(docType == null && useSchemaForRelaxng)
            {
                docType = checkSchemaForRelaxng(doc);
            }

            // g) configuration schema

            if(docType == null && useConfigurationSchema)
            {
                docType = checkConfigurationSchema(doc);
            }

            // h) Helper DocumentType -- see definition of flag
            // useHelperDocumentType.

            if(docType == null && useHelperDocumentType)
            {
                // Last resort, used only when enabled; it is built from the document itself.
                docType = new HelperDocumentType(doc);
            }
        }

        // Removes the error sentinel so callers never see it as a real document type.
        if(docType == UnconstrainedDocumentType.INSTANCE)
        {
            docType = null;
        }

        return docType;
    }

    // --------------------
    // Odd kind of schemas

    private DocumentType checkSchemaForSchemas(Document doc)
    {
        DocumentType docType = null;

        Element root = doc.getRootElement();
        // Namespaces are compared by reference with ==.
        if(root.getName().getNamespace() == Namespace.XSD)
        {
            docType = XMLSchemaForSchemas.getInstance();
        }

        return docType;
    }

    private DocumentType checkSchemaForRelaxng(Document doc)
    {
        DocumentType docType = null;

        Element root = doc.getRootElement();
        
        if(root.getName().getNamespace() == Namespace.RNG)
        {
            docType = RNGSchemaForSchemas.getInstance();
        }

        return docType;
    }

    private DocumentType checkConfigurationSchema(Document doc)
    {
        DocumentType docType = null;

        Element root = doc.getRootElement();
        if(root.getName().getNamespace() == Namespace.CONFIGURATION)
        {
            // Return ConfigurationSchema.getInstance() via reflection.

            try
            {
                // Loaded by reflection, so the class need not be present at runtime. Any failure,
                // including a missing class, leaves docType null.
                Class cls = 
                    Class.forName(
                        "com.obdelio.xmleditapp.config.ConfigurationSchema");

                Method m = cls.getMethod("getInstance");
                docType = (DocumentType)m.invoke(null);
            }
            catch(Exception e)
            {
                // fall-thru
            }
        }

        return docType;
    }

    // --------------------
    // DTD fetching/caching

    private static final Document createDocTypeSource(String publicId, 
                                                      URL systemURL)
    {
        // <?xml version='1.0' encoding='UTF-8' ?>
        //
        // <!DOCTYPE dummy PUBLIC 'yyy' 'xxx.dtd'>
        // <dummy/>

        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version='1.0' encoding='UTF-8' ?>\n");

        if(publicId == null)
        {
            buf.append("<!DOCTYPE dummy").
                append(" SYSTEM ");
        }
        else
        {
            buf.append("<!DOCTYPE dummy").
                append(" PUBLIC '").
                append(publicId).
                append("' ");
        }

        appendQuoted(buf, systemURL.toExternalForm());
        buf.append(">\n");

        buf.append("<dummy/>\n");

        ByteArrayInputStream bis = null;

        try
        {
            bis = new ByteArrayInputStream(buf.toString().getBytes("UTF8"));
        }
        catch(UnsupportedEncodingException ex)
        {
            // cannot happen
        }

        URL base = FileUtil.fileToURL("bytes");
        OpenEntity entity = new OpenEntity(bis, base.toExternalForm(), base);

        DocumentLoader docLoader = new DocumentLoader();
        docLoader.setAddedProperties(32);
        docLoader.setNamespaceMode(0);

        Document doc = null;
        try
        {
            doc = docLoader.load(entity);
        }
        catch(IOException ex)
        {
        }

        return doc;
    }
    
    /**
     * Cache-only lookup keyed by public id. It returns null when there is no cache, on a miss, or
     * when the cache throws.
     */
    private DocumentType fetchDTD(String publicId)
    {
        DocumentTypeCache cache = docTypeCache();
        if(cache == null)
        {
            return null;
        }

        DocumentTypeCache.Entry entry = null;
        try
        {
            entry = cache.get(DocumentTypeCache.dtd(publicId), console);
        }
        catch(Exception e)
        {
            // fall-thru
        }

        if(entry == null)
        {
            return null;
        }
        else
        {
            return entry.getDocumentType();
        }
    }

    /**
     * Stores the DTD together with the general entity declarations taken from the parsed source's
     * DTD property. It does nothing without a public id, a cache or that property. Cache write
     * failures are ignored.
     */
    private void cacheDTD(DTD docType, Document srcDoc)
    {
        String publicId = docType.getPublicId();
        if(publicId == null)
        {
            return;
        }

        DocumentTypeCache cache = docTypeCache();
        if(cache == null)
        {
            return;
        }

        com.jclark.xml.parse.DTD fullDTD = 
            (com.jclark.xml.parse.DTD)
                srcDoc.getProperty("DTD");
        if(fullDTD == null)
        {
            return;
        }

        String xml = DTDUtil.getGeneralEntities(fullDTD);

        // Strip the __wrapped_document_element__ entity declaration added by
        // loadInstanceWithDTD.
        if (xml != null)
        {
            // The wrapper's own entity is removed from the stored text. For example, A<!ENTITY
            // __wrapped_document_element__ SYSTEM 'd.xml'>B becomes AB, so a later cache hit does
            // not declare it again.
            int p1 = xml.indexOf("<!ENTITY __wrapped_document_element__");
            if (p1 >= 0) 
            {
                int p2 = xml.indexOf('>', p1 + 20);
                if (p2 > 0)
                {
                    StringBuffer sb = new StringBuffer();
                    if (p1 > 0)
                    {
                        sb.append(xml.substring(0, p1));
                    }
                    if (p2 + 1 < xml.length())
                    {
                        sb.append(xml.substring(p2 + 1));
                    }
                    xml = sb.toString();
                }
            }
        }

        try
        {
            cache.put(DocumentTypeCache.dtd(publicId),
                      docType, xml, console);
        }
        catch(IOException e)
        {
            // fall-thru
        }
    }

    // --------------------
    // XSD fetching/caching

    private static final Document createDocTypeSource(NamespaceURLPair[] wxsLocations)
    {
        Document doc = new Document();

        Element root = new Element(Name.get("dummy"));
        doc.appendChild(root);

        StringBuffer buf = new StringBuffer();
        String noNS = null;

        for(int i = 0; i < wxsLocations.length; ++i)
        {
            NamespaceURLPair location = wxsLocations[i];
            Namespace ns = location.namespace;
            String url = location.url.toExternalForm();

            if(ns == Namespace.NONE)
            {
                noNS = url;
            }
            else
            {
                if(buf.length() > 0)
                {
                    buf.append('\n');
                }
                buf.append(ns.getURI()).append(' ').append(url);
            }
        }

        if(buf.length() > 0)
        {
            root.putAttribute(Name.XSI_SCHEMA_LOCATION, buf.toString());
        }

        if(noNS != null)
        {
            root.putAttribute(Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION, noNS);
        }

        return doc;
    }

    /**
     * Cache lookup based on the xsi schema locations of the root element; it returns null when
     * there are none.
     */
    private DocumentType fetchWXS(Document doc)
    {
        NamespaceURLPair[] wxsLocations = getSchemaLocations(doc.getRootElement());
        if(wxsLocations == null)
        {
            return null;
        }
        else
        {
            return fetchWXS(wxsLocations);
        }
    }

    private DocumentType fetchWXS(NamespaceURLPair[] wxsLocations)
    {
        DocumentTypeCache cache = docTypeCache();

        if(cache == null)
        {
            return null;
        }

        // The cache key is the list of namespace URIs in the order of the locations.
        String[] namespaces = new String[wxsLocations.length];

        for(int i = 0; i < wxsLocations.length; i++)
        {
            Namespace ns = wxsLocations[i].namespace;
            // A single no-namespace location is enough to skip the cache lookup entirely.
            if(ns == Namespace.NONE)
            {
                // Schemas without a target namespace are not cached.
                return null;
            }
            else
            {
                namespaces[i] = ns.getURI();
            }
        }

        DocumentTypeCache.Entry entry = null;
        try
        {
            entry = cache.get(DocumentTypeCache.wxs(namespaces), console);
        }
        catch(Exception e)
        {
            // fall-thru
        }

        if(entry == null)
        {
            return null;
        }
        else
        {
            return entry.getDocumentType();
        }
    }

    /**
     * Caches the schema under its target namespaces. It does nothing without a cache, without
     * namespaces, or when any namespace is absent. Write failures are ignored.
     */
    private void cacheWXS(Schema docType)
    {
        DocumentTypeCache cache = docTypeCache();

        if(cache == null)
        {
            return;
        }

        Namespace[] ns = SchemaUtil.getTargetNamespaces(docType);
        if(ns == null || ns.length == 0)
        {
            return;
        }
        
        String[] namespaces = new String[ns.length];

        for(int i = 0; i < ns.length; ++i)
        {
            if(ns[i] == Namespace.NONE)
            {
                // Schemas without a target namespace are not cached.
                return;
            }
            else
            {
                namespaces[i] = ns[i].getURI();
            }
        }

        try
        {
            cache.put(DocumentTypeCache.wxs(namespaces), docType, null, console);
        }
        catch(IOException e)
        {
            // fall-thru
        }
    }

    // --------------------
    // RELAX NG fetching/caching

    private DocumentType fetchRNG(String rngName)
    {
        // A null or empty name means there is no key, so there is no lookup.
        if(rngName == null || rngName.length() == 0)
        {
            return null;
        }

        DocumentTypeCache cache = docTypeCache();

        if(cache == null)
        {
            return null;
        }

        DocumentTypeCache.Entry entry = null;
        try
        {
            entry = cache.get(DocumentTypeCache.rng(rngName), console);
        }
        catch(Exception e)
        {
            // fall-thru
        }

        if(entry == null)
        {
            return null;
        }
        else
        {
            return entry.getDocumentType();
        }
    }

    /**
     * Stores the schema under its RELAX NG name, skipping null or empty names and ignoring write
     * failures.
     */
    private void cacheRNG(String rngName, DocumentType docType)
    {
        if(rngName == null || rngName.length() == 0)
        {
            return;
        }

        DocumentTypeCache cache = docTypeCache();

        if(cache == null)
        {
            return;
        }

        try
        {
            cache.put(DocumentTypeCache.rng(rngName), docType, null, console);
        }
        catch(IOException e)
        {
            // fall-thru
        }
    }

    /**
     * Only tests whether the PI exists; it is not parsed.
     */
    private static final boolean hasRelaxngPI(Document doc)
    {
        Node pi = RelaxngInfo.findPI(doc);
        return pi != null;
    }

    /**
     * Fills info from the document's RELAX NG PI. It returns false when there is no PI, and
     * otherwise returns the result of parsePI relative to the document's location.
     */
    private static final boolean getRelaxngPI(Document doc, RelaxngInfo info)
    {
        ProcessingInstruction pi = RelaxngInfo.findPI(doc);
        if(pi == null)
        {
            return false;
        }

        return RelaxngInfo.parsePI(pi, doc.getLocation(), info);
    }
}
