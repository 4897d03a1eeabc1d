/*
 * Replays an in-memory document tree as SAX events, acting both as the XMLReader that emits them
 * and as the Locator handlers query for positions. A traversal, started directly or through parse
 * on a bound document, starts the document, declares every namespace prefix listed in the
 * document's NAMESPACE_PREFIX_MAP property, and walks elements depth-first, reporting attributes,
 * text and processing instructions. It then closes the prefixes in reverse and ends the document.
 * Each visited element is appended to a list, and its 1-based index is pushed as the line number
 * while its subtree is reported, so getLineNumber names the current element and getElementAt maps
 * it back.
 */
package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Adaptor allowing to generate SAX events from an ObdeLio XML Editor
 * Document.
 * <p>
 * A SAXTraversal both a SAX Locator and a SAX XMLReader.
 */
final class SAXTraversal implements XMLReader, Locator
{
    public static final String NAMESPACES_FEATURE =
	"http://xml.org/sax/features/namespaces";

    public static final String NAMESPACE_PREFIX_FEATURE =
	"http://xml.org/sax/features/namespace-prefixes";

    public static final String VALIDATION_FEATURE =
	"http://xml.org/sax/features/validation";

    public static final String EXTERNAL_GENERAL_ENTITIES_FEATURE =
	"http://xml.org/sax/features/external-general-entities";

    public static final String EXTERNAL_PARAMETER_ENTITIES_FEATURE =
	"http://xml.org/sax/features/external-parameter-entities";

    public static final String PARAMETER_ENTITIES_FEATURE =
	"http://xml.org/sax/features/lexical-handler/parameter-entities";

    public static final String LEXICAL_HANDLER_PROPERTY =
	"http://xml.org/sax/properties/lexical-handler";

    public static final String DECLARATION_HANDLER_PROPERTY =
	"http://xml.org/sax/properties/declaration-handler";

    /**
     * Only parse uses it; the InputSource or system id given to parse plays no part.
     */
    private Document boundDocument;
    private ArrayList traversedElements;

    private EntityResolver entityResolver;
    private DTDHandler dtdHandler;
    private ContentHandler contentHandler;
    private ErrorHandler errorHandler;

    /**
     * Dispatch goes through handleContent and handleError, which fall back to this DefaultHandler
     * and so are never null, while contentHandler and errorHandler keep exactly what the caller
     * set, null included, for the getters.
     */
    private DefaultHandler defaultHandler;
    private ContentHandler handleContent;
    private ErrorHandler handleError;

    /**
     * Set on each traversal and kept afterwards for getDocument and getSystemId, unlike the fields
     * below, which the traversal resets.
     */
    private Document doc;
    private PreferredPrefix preferredPrefix;
    /**
     * Non-null only during a traversal, so getElementAt(int) returns null outside one.
     */
    private ArrayList elements;
    private AttributesImpl attributes;
    /**
     * Stack of the traversal indexes of the currently open elements, innermost last;
     * lineNumberCount is its depth.
     */
    private int[] lineNumbers;
    private int lineNumberCount;

    /**
     * See {@link #SAXTraversal(Document,ArrayList)}.
     */
    public SAXTraversal()
    {
	this(null, null);
    }

    /**
     * See {@link #SAXTraversal(Document,ArrayList)}.
     */
    public SAXTraversal(Document boundDocument)
    {
	this(boundDocument, null);
    }

    /**
     * Creates a SAXTraversal.
     * 
     * @param boundDocument the Document bound to this SAXTraversal, or
     * null. The bound Document can be parsed later by calling SAXTraversal's
     * parse method.
     * 
     * @param traversedElements an ArrayList to be filled as elements are
     * traversed -i.e. if traversedElements is non-null, the ArrayList is
     * cleared and, then, each traversed element is added at the end of
     * the ArrayList. The line number reported for an element is its
     * 1-based position in this ArrayList.
     */
    public SAXTraversal(Document boundDocument, ArrayList traversedElements)
    {
	super();

	this.defaultHandler = new DefaultHandler();
	this.handleContent = this.defaultHandler;
	this.handleError = this.defaultHandler;
	this.elements = null;
	this.attributes = new AttributesImpl();
	// Initial stack capacity of 10; pushLineNumber doubles it when nesting goes deeper.
	this.lineNumbers = new int[10];
	this.lineNumberCount = 0;

	this.boundDocument = boundDocument;
	this.traversedElements = traversedElements;
    }

    public Document getBoundDocument()
    {
	return boundDocument;
    }

    public ArrayList getTraversedElements()
    {
	return traversedElements;
    }

    public void traverse(Document doc)
	throws SAXException
    {
	traverse(doc, /*traversedElements*/null);
    }

    public void traverse(Document doc, ArrayList traversedElements)
	throws SAXException
    {
	this.doc = doc;

	// A caller's list is cleared and filled in place so it can be read after the traversal;
	// otherwise a private list is used and dropped at the end.
	if (traversedElements != null) {
	    traversedElements.clear();
	    this.elements = traversedElements;
	} else {
	    this.elements = new ArrayList();
	}

	try {
	    doTraverse(doc);
	} finally {
	    this.preferredPrefix = null;
	    this.elements = null;
	    this.attributes.clear();
	    popAllLineNumbers();

	    this.handleContent = (contentHandler != null) ?
		contentHandler : defaultHandler;
	    this.handleError = (errorHandler != null) ?
		errorHandler : defaultHandler;
	}
    }

    private void doTraverse(Document doc)
	throws SAXException
    {
	// The locator is supplied before startDocument, so handlers can query it from the first event
	// on.
	handleContent.setDocumentLocator(this);

	handleContent.startDocument();

	PrefixEntry[] entries = null;

	Object value = doc.getProperty("NAMESPACE_PREFIX_MAP");

	// Without a PreferredPrefix under this property, or when getAll returns null, the document
	// cannot be traversed.
	if (value instanceof PreferredPrefix) {
	    preferredPrefix = (PreferredPrefix)value;
	    entries = preferredPrefix.getAll();
	}

	if (entries == null) {
	    SAXTraversalException e =
		new SAXTraversalException("document '" + doc.getLocation() +
					  "' is not namespace-aware" +
					  " (has no com.obdelio.xmledit.xmlutil.PreferredPrefix)",
					  this);

	    // The error handler may throw its own exception; if it returns, the same exception is
	    // thrown anyway, so traversal never proceeds without prefixes.
	    handleError.fatalError(e);
	    throw e;
	}

	// All prefixes are declared once at document level, before the root element; the loop after
	// the root ends them in reverse order, mirroring the nesting.
	for (int i = 0; i < entries.length; ++i) {
	    PrefixEntry entry = entries[i];
	    handleContent.startPrefixMapping(entry.prefix,
					     entry.namespace.getURI());
	}
	
	traverse(doc.getRootElement());

	for (int i = entries.length-1; i >= 0; --i) {
	    PrefixEntry entry = entries[i];
	    handleContent.endPrefixMapping(entry.prefix);
	}

	handleContent.endDocument();
    }

    private void traverse(Element element)
	throws SAXException
    {
	// Added before its children, so indexes follow document order: root 1, its first child 2, that
	// child's child 3, the root's second child 4; while 3 is reported the stack holds 1, 2, 3.
	elements.add(element);
	
	// The "line number" of an element is its 1-based traversal index.
	pushLineNumber(elements.size());

	Name name = element.getName();
	Namespace namespace = name.getNamespace();
	String nsuri = namespace.getURI();
	String local = name.getLocalPart();
	String qname = makeQName(namespace, local);

	// One AttributesImpl is reused for every element, so the attributes passed to startElement are
	// replaced when the next element starts.
	attributes.clear();

	for (Enumeration en = element.getAttributes();
	     en.hasMoreElements();
	     ) {
	    Attribute attr = (Attribute)en.nextElement();

	    Namespace attrNamespace = attr.name.getNamespace();
	    String attrLocal = attr.name.getLocalPart();
	    String attrQName = makeQName(attrNamespace, attrLocal);

	    // Every attribute is reported with type CDATA and its stored value.
	    attributes.addAttribute(attrNamespace.getURI(), attrLocal, attrQName,
				    "CDATA", attr.value);
	}

	handleContent.startElement(nsuri, local, qname, attributes);

	for (Node child = element.getFirstChild();
	     child != null;
	     child = child.getNextSibling()) {
	    // Only text, processing-instruction and element children produce events; any other node
	    // type is skipped.
	    switch (child.getNodeType())
	    {
		case Node.TEXT:
		{
		    Text text = (Text)child;
		    handleContent.characters(text.getTextChars(),
					     0, text.getTextLength());
		    break;
		}

		case Node.PROCESSING_INSTRUCTION:
		{
		    ProcessingInstruction pi = (ProcessingInstruction)child;
		    handleContent.processingInstruction(pi.getTarget(),
							pi.getText());
		    break;
		}

		case Node.ELEMENT:
		    traverse((Element)child);
		    break;

		default:
		    break;
	    }
	}

	// Reuses the names computed before the children, so the end event matches its start event.
	handleContent.endElement(nsuri, local, qname);

	// Popped after endElement so a handler asking for the line number during endElement still gets
	// this element's index.
	popLineNumber();
    }

    // Preferred prefix

    private String makeQName(Namespace namespace, String local)
	throws SAXException
    {
	String prefix;
	String qname;

	// Unprefixed for no namespace and "xml" for the XML namespace; any other namespace must have a
	// preferred prefix or the traversal stops with a fatal error, reported then thrown.
	if (namespace == Namespace.NONE)
	    qname = local;
	else if (namespace == Namespace.XML)
	    qname = "xml:" + local;
	else {
	    prefix = preferredPrefix.get(namespace);

	    if (prefix == null) {
		SAXTraversalException e =
		    new SAXTraversalException("don't find a prefix for namespace '"
					      + namespace + "'", this);

		handleError.fatalError(e);
		throw e;
	    }

	    StringBuffer buffer = new StringBuffer();
	    buffer.append(prefix);
	    buffer.append(':');
	    buffer.append(local);

	    qname = buffer.toString();
	}

	return qname;
    }

    // line number stack

    private void pushLineNumber(int lineNumber)
    {
	// Doubles the capacity when full: 10, then 20, then 40.
	if (lineNumberCount == lineNumbers.length) {
	    int[] newLineNumbers = new int[2*lineNumberCount];
	    System.arraycopy(lineNumbers, 0, newLineNumbers, 0, lineNumberCount);
	    lineNumbers = newLineNumbers;
	}

	lineNumbers[lineNumberCount++] = lineNumber;
    }

    private void popLineNumber()
    {
	// Relies on each push being matched by one pop; popAllLineNumbers resets after an aborted
	// traversal.
	--lineNumberCount;
    }

    private void popAllLineNumbers()
    {
	lineNumberCount = 0;
    }

    // Misc

    /**
     * Returns the Document on which traverse was last invoked, or null if
     * traverse has not been invoked.
     */
    public Document getDocument()
    {
	return doc;
    }

    /**
     * Meant for values from getLineNumber during a traversal; afterwards elements is null and this
     * returns null.
     */
    public Element getElementAt(int n)
    {
	if (elements == null)
	    return null;
	else
	    return getElementAt(elements, n);
    }

    public static Element getElementAt(ArrayList elements, int n)
    {
	// Any n outside 1 to size, such as the -1 getLineNumber gives outside an element, yields null.
	if (n > 0 && n <= elements.size())
	    return (Element)elements.get(n-1);
	else
	    return null;
    }

    // XMLReader

    public boolean getFeature(String name)
	throws SAXNotRecognizedException, SAXNotSupportedException
    {
	// Fixed feature set: only namespace processing is on; unknown names throw
	// SAXNotRecognizedException.
	if (NAMESPACES_FEATURE.equals(name))
	    return true;
	else if (NAMESPACE_PREFIX_FEATURE.equals(name))
	    return false;
	else if (VALIDATION_FEATURE.equals(name))
	    return false;
	else if (EXTERNAL_GENERAL_ENTITIES_FEATURE.equals(name))
	    return false;
	else if (EXTERNAL_PARAMETER_ENTITIES_FEATURE.equals(name))
	    return false;
	else if (PARAMETER_ENTITIES_FEATURE.equals(name))
	    return false;
	else
	    throw new SAXNotRecognizedException("unknown feature " + name);
    }

    /**
     * Setting a known feature to its fixed value is accepted and changes nothing; any other value
     * throws SAXNotSupportedException.
     */
    public void setFeature(String name, boolean state)
	throws SAXNotRecognizedException, SAXNotSupportedException
    {
	if (NAMESPACES_FEATURE.equals(name)) {
	    if (!state)
		throw new SAXNotSupportedException("unsupported value for feature " + name);
	} else if (NAMESPACE_PREFIX_FEATURE.equals(name)) {
	    if (state)
		throw new SAXNotSupportedException("unsupported value for feature " + name);
	} else if (VALIDATION_FEATURE.equals(name)) {
	    if (state)
		throw new SAXNotSupportedException("unsupported value for feature " + name);
	} else if (EXTERNAL_GENERAL_ENTITIES_FEATURE.equals(name)) {
	    if (state)
		throw new SAXNotSupportedException("unsupported value for feature " + name);
	} else if (EXTERNAL_PARAMETER_ENTITIES_FEATURE.equals(name)) {
	    if (state)
		throw new SAXNotSupportedException(name);
	} else if (PARAMETER_ENTITIES_FEATURE.equals(name)) {
	    if (state)
		throw new SAXNotSupportedException("unsupported value for feature " + name);
	} else
	    throw new SAXNotRecognizedException("unknown feature " + name);
    }

    public Object getProperty(String name)
	throws SAXNotRecognizedException, SAXNotSupportedException
    {
	// No lexical or declaration handler is ever used, so both properties read as null.
	if (LEXICAL_HANDLER_PROPERTY.equals(name))
	    return null;
	else if (DECLARATION_HANDLER_PROPERTY.equals(name))
	    return null;
	else
	    throw new SAXNotRecognizedException("unknown property " + name);
    }

    public void setProperty(String name, Object value)
	throws SAXNotRecognizedException, SAXNotSupportedException
    {
	if (LEXICAL_HANDLER_PROPERTY.equals(name) ||
	    DECLARATION_HANDLER_PROPERTY.equals(name)) {
	    // Only null is accepted, which keeps both properties unset.
	    if (value != null)
		throw new SAXNotSupportedException("unsupported value for property " + name);
	} else
	    throw new SAXNotRecognizedException("unknown property " + name);
    }

    /**
     * Stored only for the getter; traversal never calls the resolver or the DTD handler.
     */
    public void setEntityResolver(EntityResolver handler)
    {
	entityResolver = handler;
    }

    public EntityResolver getEntityResolver()
    {
	return entityResolver;
    }

    public void setDTDHandler(DTDHandler handler)
    {
	dtdHandler = handler;
    }

    public DTDHandler getDTDHandler()
    {
	return dtdHandler;
    }

    /**
     * Null restores the DefaultHandler for dispatch while getContentHandler still returns null.
     */
    public void setContentHandler(ContentHandler handler)
    {
	handleContent = contentHandler = handler;
	if (handleContent == null)
	    handleContent = defaultHandler;
    }

    public ContentHandler getContentHandler()
    {
	return contentHandler;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
	handleError = errorHandler = handler;
	if (handleError == null)
	    handleError = defaultHandler;
    }

    public ErrorHandler getErrorHandler()
    {
	return errorHandler;
    }

    public void parse(String systemID)
	throws IOException, SAXException
    {
	// The system id is ignored; both parse overloads traverse the bound document.
	parse((InputSource)null);
    }

    // Ignoring InputSource argument.
    public void parse(InputSource source)
	throws IOException, SAXException
    {
	// Without a bound document this throws an unchecked exception rather than a SAXException.
	if (boundDocument != null)
	    traverse(boundDocument, traversedElements);
	else
	    throw new UnsupportedOperationException("no bound document, please directly use traverse(Document)");
    }

    // Locator

    public String getPublicId()
    {
	return null;
    }

    /**
     * Taken from the location of the last traversed document; null before any traversal or when
     * that document has no location.
     */
    public String getSystemId()
    {
	String systemID = null;

	if (doc != null) {
	    URL url = doc.getLocation();
	    if (url != null)
		systemID = url.toExternalForm();
	}

	return systemID;
    }

    public int getLineNumber()
    {
	int lineNumber;

	// -1 when no element is open, as during startDocument, prefix-mapping events and endDocument.
	if (lineNumberCount > 0)
	    lineNumber = lineNumbers[lineNumberCount-1];
	else
	    lineNumber = -1;

	return lineNumber;
    }

    public int getColumnNumber()
    {
	// Columns have no meaning for element indexes, so -1 is always reported.
	return -1;
    }
}
