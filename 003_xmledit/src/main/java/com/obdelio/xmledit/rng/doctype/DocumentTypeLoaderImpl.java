/*
 * Loads RELAX NG grammars into DocumentTypeImpl objects, either from a URL in XML or compact
 * syntax or from a grammar Document already open in the editor. The constructor prepares two
 * property maps. fileProps parse through a SAX2Driver reader that resolves entities via XML
 * catalogs. traversalProps make this object the reader factory, so the first reader requested is a
 * SAXTraversal replaying the in-memory grammar. On every path that ends in failure, a load runs
 * between initLoading and finishLoading. The ErrorHandler callbacks and catch blocks fill
 * errorList and warningList, and finishLoading turns them into the arrays that the getters return.
 */
package com.obdelio.xmledit.rng.doctype;

import com.jclark.xml.sax.SAX2Driver;
import com.thaiopensource.validate.rng.CompactSchemaReader;
import com.thaiopensource.validate.rng.RngProperty;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.xml.sax.XMLReaderCreator;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.doctype.DocumentTypeErrorImpl;
import com.obdelio.xmledit.doctype.DocumentTypeLoader2;
import com.obdelio.xmledit.rng.datatype.LibraryFactoryImpl;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class DocumentTypeLoaderImpl
    implements DocumentTypeLoader2, ErrorHandler, XMLReaderCreator {
    /**
     * fileProps are used for grammars read from a URL; traversalProps are used for a grammar
     * Document replayed from memory.
     */
    private PropertyMap fileProps;
    private PropertyMap traversalProps;

    private Console console = null;

    /**
     * Per-load state set by initLoading and cleared by finishLoading. Whether saxTraversal is null
     * decides whether errors are located by file position or by element.
     */
    private SAXTraversal saxTraversal;
    private boolean passSAXTraversal;
    private URL traversedGrammarFile;
    private Document traversedGrammarDoc;

    private ArrayList errorList = new ArrayList();
    private ArrayList warningList = new ArrayList();

    /**
     * Results of the last finished load; the getters return these arrays.
     */
    private DocumentTypeErrorImpl[] errors;
    private DocumentTypeErrorImpl[] warnings;

    //
    // For fetching external entities using rewriting rules specified in
    // current XMLCatalogs.
    //
    private static final class EntityResolverImpl implements EntityResolver {
        /**
         * A catalog rewrite of the system ID is preferred, and the original ID is used when the
         * catalog has none. The result is passed through URIUtil.encodeToUTF8 before it becomes
         * the InputSource.
         */
        public InputSource resolveEntity(String publicId, String systemId) {
            String s = XMLCatalogs.resolveURI(systemId);
            if (s == null) {
                s = systemId;
            }

            s = URIUtil.encodeToUTF8(s);
            return new InputSource(s);
        }
    }

    public DocumentTypeLoaderImpl() {
        LibraryFactoryImpl lf = new LibraryFactoryImpl();

        PropertyMapBuilder pb = new PropertyMapBuilder();
        // Both maps share one datatype library factory and report to this same error handler.
        RngProperty.DATATYPE_LIBRARY_FACTORY.put(pb, lf);
        ValidateProperty.ERROR_HANDLER.put(pb, this);
        // File loads get their own reader factory, so this class's createXMLReader, which may hand
        // out the traversal, is never consulted for them.
        ValidateProperty.XML_READER_CREATOR.put(pb, new XMLReaderCreator() {
            public XMLReader createXMLReader() throws SAXException {
                // Use the SAX2Driver parser.
                XMLReader reader = new SAX2Driver();
                reader.setEntityResolver(new EntityResolverImpl());
                return reader;
            }
        });

        RngProperty.CHECK_ID_IDREF.add(pb);
        fileProps = pb.toPropertyMap();

        pb = new PropertyMapBuilder();
        RngProperty.DATATYPE_LIBRARY_FACTORY.put(pb, lf);
        ValidateProperty.ERROR_HANDLER.put(pb, this);
        // Here the loader itself creates readers, so createXMLReader can return the grammar
        // traversal on the first request.
        ValidateProperty.XML_READER_CREATOR.put(pb, this);

        RngProperty.CHECK_ID_IDREF.add(pb);
        traversalProps = pb.toPropertyMap();
    }

    public void setDocumentTypeLoadConsole(Console console) {
        this.console = console;
    }

    public Console getDocumentTypeLoadConsole() {
        return this.console;
    }

    //--------------------------------------------------------------------
    // DocumentTypeLoader2 interface
    //--------------------------------------------------------------------

    public DocumentType loadDocumentType(URL grammarURL, String mediaType,
                                         String encoding)
        throws IOException {
        // No traversal is set, so errors from this load are reported with a URL, line and column.
        initLoading(null, false, grammarURL, null);

        boolean isRNC;

        if (mediaType != null) {
            String mt = mediaType.toLowerCase();
            // The media type is matched as a substring: "application/relax-ng-compact-syntax"
            // contains "compact" and selects the compact reader.
            isRNC = (mt.indexOf("rnc") >= 0 || mt.indexOf("compact") >= 0);
        }
        else {
            // based on the grammar file's extension
            String extension = URLUtil.getRawExtension(grammarURL);
            // A URL without an extension is treated as "", which selects the XML-syntax reader.
            if (extension == null) {
                extension = "";
            }
            isRNC = "rnc".equalsIgnoreCase(extension);
        }

        SchemaReader schemaReader;

        if (isRNC) {
            schemaReader = CompactSchemaReader.getInstance();
        }
        else {
            schemaReader = SAXSchemaReader.getInstance();
        }

        InputSource is = new InputSource(grammarURL.toExternalForm());

        if (isRNC) {
            // encoding is used only for compact syntax input.
            if (encoding != null) {
                is.setEncoding(encoding);
            }
        }

        try {
            return createDocumentTypeImpl(
                            schemaReader.createSchema(is, fileProps));
        }
        catch (SAXException e) {
            // A warning or error has already been reported by calling
            // ErrorHandler.warning() or ErrorHandler.error().
        }
        catch (IncorrectSchemaException e) {
            // The location has already reported by calling
            // ErrorHandler.error().
        }
        catch (DTDCompatibilityException e) {
            // The errors carried by this exception are reported one by one.
            DTDCompatibilityException.Error[] errors = e.getErrors();

            // Each DTD-compatibility problem becomes its own error with its file position.
            for (int i = 0; i < errors.length; ++i) {
                DTDCompatibilityException.Error error = errors[i];
                errorList.add(createDocumentTypeError(error.systemId,
                                error.lineNumber, error.columnNumber,
                                error.message));
            }
        }
        catch (TranslatorException e) {
            // A translation failure has no position, so it is attached to the grammar URL with
            // line and column -1.
            errorList.add(new DocumentTypeErrorImpl(grammarURL, -1, -1,
                            e.getMessage()));
        }

        finishLoading();
        return null;
    }

    /**
     * Factory hook so subclasses can supply a different DocumentTypeImpl for the compiled schema.
     */
    protected DocumentTypeImpl createDocumentTypeImpl(Schema schema)
        throws TranslatorException {
        return new DocumentTypeImpl(schema);
    }

    /**
     * Resets all per-load state and the published arrays, so an earlier load's messages never leak
     * into this one.
     */
    private void initLoading(SAXTraversal saxTraversal, boolean passSAXTraversal,
                             URL traversedGrammarFile, Document traversedGrammarDoc) {
        this.saxTraversal = saxTraversal;
        this.passSAXTraversal = passSAXTraversal;
        this.traversedGrammarFile = traversedGrammarFile;
        this.traversedGrammarDoc = traversedGrammarDoc;

        errorList.clear();
        warningList.clear();

        errors = DocumentTypeErrorImpl.NO_ERRORS;
        warnings = DocumentTypeErrorImpl.NO_ERRORS;
    }

    /**
     * When a list is empty, toArray returns the shared NO_ERRORS array itself; the lists are then
     * cleared and the traversal state is dropped.
     */
    private void finishLoading() {
        errors =
            (DocumentTypeErrorImpl[]) errorList.toArray(DocumentTypeErrorImpl.NO_ERRORS);
        warnings =
            (DocumentTypeErrorImpl[]) warningList.toArray(DocumentTypeErrorImpl.NO_ERRORS);

        errorList.clear();
        warningList.clear();

        saxTraversal = null;
        passSAXTraversal = false;
        traversedGrammarFile = null;
        traversedGrammarDoc = null;
    }

    public DocumentType loadDocumentTypeForInstance(Document instance)
        throws IOException {
        // Not supported.
        return null;
    }

    public DocumentType loadAsDocumentType(final Document grammar) {
        // The traversal records the elements it replays in the given list, so reported line
        // numbers can later be mapped back to grammar elements.
        SAXTraversal saxTraversal = new SAXTraversal(grammar,
                                            new ArrayList()/*traversedElems*/);

        saxTraversal.setEntityResolver(new EntityResolverImpl());

        initLoading(saxTraversal, true/*passSAXTraversal*/,
                    null/*grammarURL*/, grammar);

        try {
            // The InputSource is empty because the reader returned by createXMLReader is the
            // traversal, which produces the grammar's events itself.
            Schema schema =
                SAXSchemaReader.getInstance().createSchema(new InputSource(),
                                                           traversalProps);
            return createDocumentTypeImpl(schema);
        }
        catch (IOException e) {
            // I/O failures have no element of their own, so they are attached to the grammar's
            // root element.
            errorList.add(new DocumentTypeErrorImpl(grammar.getRootElement(),
                            MiscUtil.reason(e)));
        }
        catch (SAXTraversalException e) {
            // Only positions inside this grammar document map to an element; otherwise the problem
            // is dropped.
            Element e2 = getElementInError(e.getSystemId(), e.getLineNumber());
            if (e2 != null) {
                errorList.add(new DocumentTypeErrorImpl(e2, e.getMessage()));
            }
        }
        catch (SAXException e) {
            // A warning or error has already been reported by calling
            // ErrorHandler.warning() or ErrorHandler.error().
        }
        catch (IncorrectSchemaException e) {
            // The location has already reported by calling
            // ErrorHandler.error().
        }
        catch (DTDCompatibilityException e) {
            // The errors carried by this exception are reported one by one.
            DTDCompatibilityException.Error[] errors = e.getErrors();

            // Each DTD-compatibility problem is kept only if its position maps to an element of
            // the grammar document.
            for (int i = 0; i < errors.length; ++i) {
                DTDCompatibilityException.Error error = errors[i];
                Element context = getElementInError(error.systemId, error.lineNumber);

                if (context != null) {
                    errorList.add(new DocumentTypeErrorImpl(context, error.message));
                }
            }
        }
        catch (TranslatorException e) {
            errorList.add(new DocumentTypeErrorImpl(grammar.getRootElement(),
                            e.getMessage()));
        }

        finishLoading();
        return null;
    }

    public DocumentTypeError[] getDocumentTypeErrors() {
        return errors;
    }

    public DocumentTypeError[] getDocumentTypeWarnings() {
        return warnings;
    }

    //--------------------------------------------------------------------
    // XMLReaderCreator interface
    //--------------------------------------------------------------------

    public XMLReader createXMLReader() throws SAXException {
        // One-shot: only the first reader request gets the traversal, and any later request, such
        // as one for a referenced file, gets a fresh SAX2Driver parser.
        if (passSAXTraversal) {
            // Once per loadAsDocumentType(), hand out the SAXTraversal,
            // which reports the grammar document as SAX events.
            passSAXTraversal = false;
            return saxTraversal;
        }

        // Use the SAX2Driver parser.
        XMLReader reader = new SAX2Driver();
        reader.setEntityResolver(new EntityResolverImpl());
        return reader;
    }

    //--------------------------------------------------------------------
    // ErrorHandler interface
    //--------------------------------------------------------------------

    public void warning(SAXParseException exc) throws SAXException {
        addError(exc, true);
    }

    public void error(SAXParseException exc) throws SAXException {
        addError(exc, false);
    }

    public void fatalError(SAXParseException exc) throws SAXException {
        addError(exc, false);
        throw exc;
    }

    /**
     * Without a traversal, the error is located by file, line and column. With one, it must map to
     * an element of the grammar document, otherwise it is dropped. isWarning selects which list it
     * joins.
     */
    private void addError(SAXParseException exc, boolean isWarning) {
        String systemId = exc.getSystemId();
        int lineNumber = exc.getLineNumber();
        String msg = exc.getMessage();

        DocumentTypeErrorImpl error = null;

        if (saxTraversal == null) {
            error = createDocumentTypeError(systemId, lineNumber,
                        exc.getColumnNumber(), msg);
        }
        else {
            Element e = getElementInError(systemId, lineNumber);

            if (e != null) {
                error = new DocumentTypeErrorImpl(e, msg);
            }
        }

        if (error != null) {
            if (isWarning) {
                warningList.add(error);
            }
            else {
                errorList.add(error);
            }
        }
    }

    private DocumentTypeErrorImpl createDocumentTypeError(String systemId,
                                                          int lineNumber,
                                                          int columnNumber,
                                                          String msg) {
        // Returns null while a traversal is active, so callers in that mode fall back to
        // element-based errors.
        if (saxTraversal != null) {
            return null;
        }

        URL file = null;
        // A null or malformed system ID falls back to the grammar file; line and column are then
        // set to -1, because they may refer to a different file.
        if (systemId != null) {
            try {
                file = new URL(systemId);
            }
            catch (MalformedURLException e) {
                // ok, fall back on traversedGrammarFile.
            }
        }
        if (file == null) {
            file = traversedGrammarFile;
            columnNumber = -1;
            lineNumber = -1;
        }

        return new DocumentTypeErrorImpl(file, lineNumber, columnNumber, msg);
    }

    /**
     * A null system ID is taken to mean the replayed grammar, which maps to its root element. A
     * system ID naming any other location returns null. Otherwise the line number is looked up
     * among the elements the traversal recorded.
     */
    private Element getElementInError(String systemId, int lineNumber) {
        if (saxTraversal == null) {
            return null;
        }

        if (systemId == null) {
            return traversedGrammarDoc.getRootElement();
        }
        else if (systemId.equals(
                     traversedGrammarDoc.getLocation().toExternalForm()) == false) {
            return null;
        }

        ArrayList traversedElems = saxTraversal.getTraversedElements();
        if (traversedElems == null) {
            return null;
        }

        return (SAXTraversal.getElementAt(traversedElems, lineNumber));
    }
}
