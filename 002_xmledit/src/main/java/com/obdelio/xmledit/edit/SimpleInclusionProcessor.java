package com.obdelio.xmledit.edit;

import com.jclark.xml.parse.NotWellFormedException;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementMatcher;
import com.obdelio.xmledit.doc.InclusionLog;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for inclusion processors. Subclasses implement doProcessInclusions and use the fetch
 * helpers, which work only during processInclusions because the caches and error list exist only
 * for that call.
 */
public abstract class SimpleInclusionProcessor implements InclusionProcessor,
    DocumentTypeDetector {
    /**
     * Base loader for loading documents. Use getDocument() or fetchDocument()
     * to do this.
     */
    private LoaderBase loader;
    private URL configurationURL;

    private InclusionError[] inclusionErrors;

    private HashMap documentCache; // URL -> CachedDocument
    private HashMap textCache; // URL -> CachedText
    private ArrayList errorList; // InclusionError

    private Document topMostDocument; // being processed

    private DocumentType topMostDocumentType;
    private boolean topMostDocumentIsNamespaceAware;
    private ElementMatcher topMostPreserveSpaceElements;

    private PreferredPrefix topMostPrefixes;

    private InclusionLog inclusionLog;
    // Application's DocumentTypeDetector.
    private DocumentTypeDetector appDocumentTypeDetector;

    protected SimpleInclusionProcessor() {
        loader = new LoaderBase();

        // The loader asks this object for the doctype of every document it loads, so
        // detectDocumentType below runs for each included document.
        loader.setAddingInclusionMark(true);
        loader.setDocumentTypeDetector(this);
    }

    public void setConfigurationURL(URL configurationURL) {
        this.configurationURL = configurationURL;
    }

    public URL getConfigurationURL() {
        return configurationURL;
    }

    /**
     * All three checks report no inclusion; subclasses override the ones they handle.
     */
    public boolean checkForInclusion(Document document) {
        return false;
    }

    public boolean checkForInclusion(Element element) {
        return false;
    }

    public boolean checkForInclusion(ProcessingInstruction pi) {
        return false;
    }

    public void processInclusions(Document doc, InclusionLog log,
        DocumentTypeDetector dtDetector, DocumentTypeCache dtCache) {
        // The top-most state is captured before any loading so that fetchDocument can copy the
        // doctype, preserve-space matcher and prefixes onto included documents.
        topMostDocument = doc;
        topMostPrefixes = getPrefixes(topMostDocument);
        topMostDocumentType = (DocumentType)topMostDocument.getProperty("DOCUMENT_TYPE");
        // A document with no doctype counts as namespace aware; only a DTD-based doctype turns
        // namespace awareness off.
        topMostDocumentIsNamespaceAware = (topMostDocumentType == null ||
                !topMostDocumentType.isDTD());
        topMostPreserveSpaceElements = (ElementMatcher)topMostDocument.getProperty("PRESERVE_SPACE_ELEMENTS");

        inclusionLog = log;
        loader.setDocumentTypeCache(dtCache);
        appDocumentTypeDetector = dtDetector;

        // Fresh caches per call: within one run each URL is loaded at most once, and nothing is
        // reused across runs.
        documentCache = new HashMap();
        textCache = new HashMap();
        errorList = new ArrayList();

        URL url = topMostDocument.getLocation();

        // Without a location no reference can be resolved, so only an error is recorded and
        // doProcessInclusions is not called.
        if (url == null) {
            addError(topMostDocument, Msg.msg("SIP.unknownDocumentURL"));
        } else {
            // The top-most document is cached under its own URL so that a reference back to it
            // yields the same object instead of a reloaded copy.
            CachedDocument cachedDoc = createCachedDocument(url,
                    topMostDocument);
            documentCache.put(url, cachedDoc);

            doProcessInclusions(cachedDoc);
        }

        // getInclusionErrors returns the errors of the last run, or null before the first run.
        inclusionErrors = new InclusionError[errorList.size()];
        errorList.toArray(inclusionErrors);

        // Per-run state is released here, so fetchDocument, fetchText and addError must only be
        // called from within doProcessInclusions.
        errorList = null;
        textCache = null;
        documentCache = null;

        appDocumentTypeDetector = null;
        loader.setDocumentTypeCache(null);
        inclusionLog = null;

        topMostPreserveSpaceElements = null;
        topMostDocumentType = null;
        topMostPrefixes = null;
        topMostDocument = null;
    }

    public InclusionError[] getInclusionErrors() {
        return inclusionErrors;
    }

    protected abstract void doProcessInclusions(CachedDocument topMostDocument);

    /**
     * Gets a document for application to use.
     *
     * @param refURL
     *            URL of document in question
     * @param context
     *            Optional node (say an element or processing instruction) used
     *            as a context if any error occurs, usually to report errors to
     *            the user. Leave null if not required.
     */
    protected Document getDocument(URL refURL, Node context) {
        // Returns null when loading failed; the error has already been recorded.
        return fetchDocument(refURL, context).document;
    }

    protected static class CachedDocument {
        public URL documentURL;
        public Document document;

        public CachedDocument(URL documentURL, Document document) {
            this.documentURL = documentURL;

            this.document = document;
        }
    }

    /**
     * Get a document from the documentCache else create it and cache it.
     *
     * @param refURL
     *            URL of document in question.
     * @param context
     *            Optional node (say an element or processing instruction) used
     *            as a context if any error occurs, usually to report errors to
     *            the user. Leave null if not required.
     *
     */
    protected CachedDocument fetchDocument(URL refURL, Node context) {
        // The fragment is dropped so that "a.xml#x" and "a.xml#y" share one cache entry and one
        // load.
        refURL = URLUtil.trimFragment(refURL);

        CachedDocument cachedDoc = (CachedDocument)documentCache.get(refURL);

        // A failed load is cached too, with a null document, so a bad URL is tried and reported
        // only once per run.
        if (cachedDoc == null) {
            Document document = loadDocument(refURL, context);

            if (document != null) {
                // Inherit the document type of the top-most doc.
                if (!document.hasProperty("DOCUMENT_TYPE") &&
                        (topMostDocumentType != null)) {
                    document.putProperty("DOCUMENT_TYPE",
                        topMostDocumentType);
                }

                // Inherit the preserve-space element matcher of the top-most
                // doc.
                if (!document.hasProperty("PRESERVE_SPACE_ELEMENTS") &&
                        (topMostPreserveSpaceElements != null)) {
                    document.putProperty("PRESERVE_SPACE_ELEMENTS",
                        topMostPreserveSpaceElements);
                }

                // Merge loaded document's inclusion log with ours.
                Object obj = document.getProperty("INCLUSION_LOG");
                // The log is read before the properties of the loaded document are removed.
                InclusionLog loadedLog = (InclusionLog)obj;
                document.removeProperties(8200);

                if ((inclusionLog != null) && (loadedLog != null)) {
                    inclusionLog.addResources(loadedLog);
                }

                // Concatenate namespace-prefix map of loadedDoc with that of
                // topMostDocument.
                if (topMostPrefixes != null) {
                    // The prefixes of the loaded document are added to the top-most map itself, so
                    // the top-most document sees them afterwards.
                    addPrefixes(document);
                }
            }

            cachedDoc = createCachedDocument(refURL, document);
            documentCache.put(refURL, cachedDoc);
        }

        return cachedDoc;
    }

    /**
     * Both processInclusions and fetchDocument create entries here, so an override also covers the
     * top-most document.
     */
    protected CachedDocument createCachedDocument(URL documentURL,
        Document document) {
        return new CachedDocument(documentURL, document);
    }

    /**
     * Get text from the text cache else create it and cache it.
     *
     * @param refURL
     *            URL of text in question.
     * @param encoding
     *            Fallback encoding of text, used when the content type
     *            specifies none.
     * @param checkXMLChars
     *            Check that content contains only XML character.
     * @param context
     *            Optional node (say an element or processing instruction) used
     *            as a context if any error occurs, usually to report errors to
     *            the user. Leave null if not required.
     *
     */
    protected String getText(URL refURL, String encoding,
        boolean checkXMLChars, Node context) {
        return fetchText(refURL, encoding, checkXMLChars, context).text;
    }

    protected static class CachedText {
        public URL textURL;
        public String text;

        public CachedText(URL textURL, String text) {
            this.textURL = textURL;

            this.text = text;
        }
    }

    /**
     * Get text from the text cache else create it and cache it.
     *
     * @param refURL
     *            URL of text in question.
     * @param encoding
     *            Fallback encoding of text, used when the content type
     *            specifies none.
     * @param checkXMLChars
     *            Check that content contains only XML character.
     * @param context
     *            Optional node (say an element or processing instruction) used
     *            as a context if any error occurs, usually to report errors to
     *            the user. Leave null if not required.
     *
     */
    protected CachedText fetchText(URL refURL, String encoding,
        boolean checkXMLChars, Node context) {
        // The cache key is the URL alone, without its fragment. A later call with another encoding
        // or checkXMLChars value gets the first result.
        refURL = URLUtil.trimFragment(refURL);

        CachedText cachedText = (CachedText)textCache.get(refURL);

        // A load failure and non-XML characters both cache null text, so the caller gets null and
        // the error is reported once.
        if (cachedText == null) {
            String text = null;

            try {
                text = loadXMLAsText(refURL, encoding);
            } catch (IOException e) {
                addError(context,
                    Msg.msg("SIP.cannotLoad", URLUtil.toLabel(refURL),
                        MiscUtil.reason(e)));
            }

            if (text != null) {
                if (checkXMLChars && !XMLUtil.checkText(text)) {
                    addError(context,
                        Msg.msg("SIP.containsNonXMLChars",
                            URLUtil.toLabel(refURL)));
                    text = null;
                }
            }

            cachedText = createCachedText(refURL, text);
            textCache.put(refURL, cachedText);
        }

        return cachedText;
    }

    protected CachedText createCachedText(URL textURL, String text) {
        return new CachedText(textURL, text);
    }

    protected void includingResource(String relationshipName, URL refURL,
        String subtype) {
        if (inclusionLog != null) {
            inclusionLog.includingResource(relationshipName, refURL, subtype);
        }
    }

    protected void includedData(String relationshipName, boolean binary) {
        if (inclusionLog != null) {
            inclusionLog.includedData(relationshipName, binary);
        }
    }

    protected boolean isTopMostDocument(Document document) {
        return (document == topMostDocument);
    }

    /**
     * True when neither the element nor its document has a location, or when both locations are
     * equal.
     */
    protected static final boolean isInsideDocumentEntity(Element elem) {
        URL elemURL = elem.getLocation();
        URL docURL = elem.getDocument().getLocation();

        return (elemURL == null && docURL == null) ||
        (elemURL != null && elemURL.equals(docURL));
    }

    /**
     * make a URL from a relative URL. Adds error if a MalFormedURLException
     * occurs.
     */
    protected URL makeURL(URL base, String relURL, Node context) {
        // Returns null after recording an error when the URL is malformed.
        URL newURL = null;

        try {
            newURL = new URL(base, relURL);
        } catch (MalformedURLException e) {
            addError(context, Msg.msg("SIP.invalidURL", relURL, base));
        }

        return newURL;
    }

    protected void addError(Node context, String error) {
        errorList.add(new InclusionError(context, error));
    }

    // ------------------------------------------------------------------
    // Private.
    // ------------------------------------------------------------------

    /**
     * Load a document and tests for exceptions. If any exceptions occur then
     * error is added.
     */
    private Document loadDocument(URL refURL, Node context) {
        // Any exception becomes a recorded error and a null result; a well-formedness error keeps
        // its entity, line and column.
        Document document = null;
        String error = null;

        try {
            document = loader.load(refURL);
        } catch (NotWellFormedException e) {
            error = Msg.msg("SIP.xmlError", e.getEntityLocation(),
                    new Integer(e.getLineNumber()),
                    new Integer(e.getColumnNumber()),
                    e.getMessageWithoutLocation());
        } catch (IOException e) {
            error = MiscUtil.reason(e);
        } catch (Exception e) {
            error = MiscUtil.detailedReason(e);
        }

        if (error != null) {
            addError(context,
                Msg.msg("SIP.cannotLoad", URLUtil.toLabel(refURL), error));
            return null;
        }

        return document;
    }

    /**
     * The application detector, if any, decides. Otherwise the loader's namespace mode is set to 1
     * for a namespace-aware top-most document, else 0, before falling back to the built-in
     * detection.
     */
    public DetectedDocumentType detectDocumentType(Element elem, URL url) {
        if (appDocumentTypeDetector != null) {
            // Let the application detect the doctype.
            return appDocumentTypeDetector.detectDocumentType(elem, url);
        } else {
            // Ensure that the namespace mode of the top-most document is used
            // by the doctype detection.
            loader.getDocumentLoader().setNamespaceMode(topMostDocumentIsNamespaceAware
                ? 1
                : 0);

            return null; // i.e. use the doctype detection algorithm.
        }
    }

    private static PreferredPrefix getPrefixes(Document document) {
        PreferredPrefix prefixes = null;

        Object x = document.getProperty("NAMESPACE_PREFIX_MAP");
        // A value of any other type under this property counts as no map.
        if (x != null && x instanceof PreferredPrefix) {
            prefixes = (PreferredPrefix)x;
        }

        return prefixes;
    }

    private void addPrefixes(Document loadedDoc) {
        PreferredPrefix prefixes = getPrefixes(loadedDoc);

        if (prefixes == null) {
            return;
        }

        PrefixEntry[] entries = prefixes.getAll();

        for (int i = 0; i < entries.length; i++) {
            PrefixEntry entry = entries[i];
            topMostPrefixes.add(entry.namespace, entry.prefix);
        }
    }

    /**
     * Encoding precedence: the charset in Content-Type; then, for an XML media type, byte sniffing
     * plus the XML declaration; then the caller's encoding; then UTF-8. For example, "text/plain"
     * without a charset and a null encoding decodes as UTF-8.
     */
    private static String loadXMLAsText(URL url, String encoding)
        throws IOException {
        // First, detect defaultEncoding if any.
        String defaultEncoding = null;

        boolean guessEncoding = false;

        URLConnection conn = URLUtil.openConnection(url, false);

        String contentType = conn.getContentType();

        if (contentType != null) {
            defaultEncoding = FileUtil.contentTypeToCharsetName(contentType);

            if (defaultEncoding == null) {
                String mediaType = FileUtil.contentTypeToMediaType(contentType);

                if ((mediaType != null) && isXMLMediaType(mediaType)) {
                    guessEncoding = true;
                }
            }
        }

        // Then, load the URL's contents.
        byte[] bytes;
        // The stream is closed even when reading fails.
        InputStream in = conn.getInputStream();

        try {
            bytes = FileUtil.loadBytes(in);
        } finally {
            in.close();
        }

        // Finally, convert bytes to string.
        if ((defaultEncoding == null) && guessEncoding) {
            return xmlBytesToString(bytes);
        } else {
            if (defaultEncoding == null) {
                defaultEncoding = encoding;
            }

            if (defaultEncoding == null) {
                defaultEncoding = "UTF-8";
            }

            // The BOM is skipped so it does not end up as a leading character of the text.
            int prologSize = bomLength(bytes); // skip BOM if any.

            return new String(bytes, prologSize, bytes.length - prologSize,
                defaultEncoding);
        }
    }

    /**
     * "image/svg+xml" is rejected because it starts with neither prefix.
     */
    private static boolean isXMLMediaType(String mediaType) {
        // E.g. "text/xml-external-parsed-entity"
        // "application/xml-external-parsed-entity"
        return (mediaType.lastIndexOf("xml") >= 0) &&
        (mediaType.startsWith("text") ||
            mediaType.startsWith("application"));
    }

    private static String xmlBytesToString(byte[] bytes)
        throws UnsupportedEncodingException {
        int prologSize = bomLength(bytes); // skip BOM if any.

        // First guess.
        String encoding = guessXMLEncoding(bytes);

        String text = new String(bytes, prologSize, bytes.length - prologSize,
                encoding);

        // The declaration is recognized only at the very start of the decoded text, after any BOM.
        if (text.indexOf("<?xml") == 0) { // i.e. XML declaration
            String xmlDeclaration = text;
            int end = xmlDeclaration.indexOf("?>");

            if (end >= 0) {
                // Exclude XML declaration.
                xmlDeclaration = xmlDeclaration.substring(5, end);
            } else {
                // Without a closing "?>", the first guess is kept.
                return text;
            }

            // Parse XML declaration as if it were a PI;
            String[] attrs = ProcessingInstruction.parsePseudoAttributes(xmlDeclaration);

            if (attrs == null) {
                return text;
            }

            String encodingName = null;

            // attrs holds name and value pairs; the first encoding attribute wins.
            for (int i = 0; i < attrs.length; i += 2) {
                String name = attrs[i];
                String value = attrs[i + 1];

                if (name.equals("encoding")) {
                    encodingName = value;

                    break;
                }
            }

            // The comparison is case-sensitive, so "utf-8" against "UTF-8" decodes again. An
            // unknown name throws UnsupportedEncodingException, an IOException, which fetchText
            // records as a load error.
            if ((encodingName != null) && !encoding.equals(encodingName)) {
                text = new String(bytes, prologSize, bytes.length -
                        prologSize, encodingName);
            }
        }

        return text;
    }

    /**
     * Returns 0, 2 or 3. Arrays shorter than 2 bytes return 0.
     */
    private static int bomLength(byte[] bytes) {
        int len = 0;

        if (bytes.length >= 2) {
            int b1 = bytes[0] & 0xff;
            int b2 = bytes[1] & 0xff;
            // The first two bytes form one 16-bit value; for example, FF FE gives 0xFFFE.
            int h = (b1 << 8) | b2;

            switch (h) {
            case 0xFEFF: // UTF-16, big-endian
            case 0xFFFE: // UTF-16, little-endian
                len = 2;

                break;
            case 0xEFBB:

                if (bytes.length >= 3) {
                    int b3 = bytes[2] & 0xff;

                    if (b3 == 0xBF) { // UTF-8
                        len = 3;
                    }
                }

                break;
            }
        }

        return len;
    }

    /**
     * A '<' paired with a zero byte implies UTF-16 without a BOM. Anything else, including a UTF-8
     * BOM, yields UTF-8.
     */
    private static String guessXMLEncoding(byte[] bytes) {
        String encoding = "UTF-8";

        if (bytes.length >= 2) {
            int b1 = bytes[0] & 0xff;
            int b2 = bytes[1] & 0xff;
            int h = (b1 << 8) | b2;

            switch (h) {
            case 0xFEFF: // UTF-16, big-endian
            case 0x003C: // probably UTF-16, big-endian
                encoding = "UTF-16BE";

                break;
            case 0xFFFE: // UTF-16, little-endian
            case 0x3C00: // probably UTF-16, little-endian
                encoding = "UTF-16LE";

                break;
            }
        }

        return encoding;
    }
}
