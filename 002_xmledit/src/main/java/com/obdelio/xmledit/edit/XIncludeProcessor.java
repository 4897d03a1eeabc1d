/*
 * Replaces XInclude elements in a document with the XML nodes or text they reference, in two
 * passes over the tree. The first pass resolves only same-document references (empty href) against
 * a lazily made copy of that document. The second pass loads other resources through the inherited
 * fetch and cache, and each fetched document gets the same two passes before use, tracked by its
 * cached state. Errors and in-progress loads are recorded as properties on the XInclude elements,
 * and removeMarks reports the errors once both passes are done.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentTrimmer;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.ElementXPointer;
import com.obdelio.xmledit.xmlutil.Name;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Replaces the XInclude elements found in a document by the nodes
 * they reference (XML or text).
 *
 * <p>In case of smart inclusion, the included element is marked with
 * an {@link XInclude} object.</p>
 */
public final class XIncludeProcessor
    extends SimpleInclusionProcessor implements XIncludeConstants {

    /**
     * Unique (singleton) instance of this class.
     */
    public static XIncludeProcessor INSTANCE = new XIncludeProcessor();

    /**
     * Single-element array holding the shared INSTANCE.
     */
    public static InclusionProcessor[] AS_LIST = { INSTANCE };

    /**
     * Trims the detached XInclude element before it is stored in a smart-inclusion mark.
     */
    private DocumentTrimmer trimmer = new DocumentTrimmer();
    /**
     * Set from the document type before trees are walked, and chooses which name isXInclude
     * compares against.
     */
    private boolean isNamespaceAware;

    // Processing states of a CachedProcessedDocument.

    private static final int NOT_PROCESSED_STATE	= 0;
    /**
     * BEING_PROCESSED_STATE means the same-document pass is done and the external pass is next;
     * PROCESSED_STATE means both passes have run.
     */
    private static final int BEING_PROCESSED_STATE	= 1;
    private static final int PROCESSED_STATE		= 2;

    // Boolean.TRUE (Object).
    private static final String BEING_PROCESSED_PROPERTY =
	XIncludeProcessor.class.getName() + ".BEING_PROCESSED";

    // String (error message) (Object).
    private static final String INVALID_PROPERTY =
	XIncludeProcessor.class.getName() + ".INVALID";

    // String (error message) (Object).
    private static final String POSSIBLE_ERROR_PROPERTY =
	XIncludeProcessor.class.getName() + ".POSSIBLE_ERROR";

    public String getInclusionType() {
	return "XInclude";
    }

    /**
     * Always returns false; it only records namespace awareness, and elements are then tested one
     * by one through checkForInclusion(Element).
     */
    public boolean checkForInclusion(Document doc) {
	isNamespaceAware = DocumentTypeUtil.isNamespaceAware(doc);
	return false;
    }

    public boolean checkForInclusion(Element elem) {
	return isXInclude(elem);
    }

    /**
     * Names are compared with ==, so a match needs the very Name instance held by Name.XI_INCLUDE
     * or XI_INCLUDE_NAME.
     */
    private boolean isXInclude(Element elem) {
	Name elemName = elem.getName();
	return (isNamespaceAware) ?
	    (elemName == Name.XI_INCLUDE) : (elemName == XI_INCLUDE_NAME);
    }

    /**
     * The cast holds because createCachedDocument below builds every cached document as a
     * CachedProcessedDocument.
     */
    protected void doProcessInclusions(CachedDocument cdoc) {
	CachedProcessedDocument cachedDoc = (CachedProcessedDocument) cdoc;
	isNamespaceAware = DocumentTypeUtil.isNamespaceAware(cachedDoc.document);

	// Same-document pass: only XInclude elements whose href is empty are replaced here.
	processTree(cachedDoc.document, true, new SourceDocument(cachedDoc.document));
	cachedDoc.state = BEING_PROCESSED_STATE;

	// External pass: sourceDoc may be null because loadReplacement reads it only when
	// firstInclusion is true.
	processTree(cachedDoc.document, false, null);
	cachedDoc.state = PROCESSED_STATE;

	// Errors stored on XInclude elements during both passes are reported here.
	removeMarks(cachedDoc.document.getRootElement());
    }

    // Method processTree() and processXInclude() work together.
    private void processTree(Tree tree, boolean firstInclusion,
			     SourceDocument sourceDoc) {
	boolean hasText = false;
	boolean isProcessed = false;

	// Traverse tree in document order (following Node::getNextSibling()),
	// but processXInclude() may replace child by a list of siblings.

	Node child = tree.getFirstChild();
	// nextSibling is read before the child is handled, because processXInclude removes the child
	// from the tree.
	while (child != null) {
	    Node nextSibling = child.getNextSibling();

	    switch (child.getNodeType()) {
		case Node.TEXT:
		    hasText = true;
		    break;

		case Node.ELEMENT:
		    Element e = (Element) child;

		    // XInclude elements are never descended into; only other elements are walked
		    // recursively.
		    if (isXInclude(e)) {
			// Invalid elements stay skipped in later passes, and being-processed elements are
			// skipped so an inclusion loop does not recurse.
			if (!isInvalid(e) && !isBeingProcessed(e)) {
			    Replacement repl = parseReplacement(e);
			    // In the first pass only an empty href qualifies, for example "#intro"; in the
			    // second pass every href qualifies.
			    if (repl != null
				&& (!firstInclusion
				    || (firstInclusion
					&& "".equals(repl.href)))) {

				if (processXInclude(e, repl, firstInclusion,
						    sourceDoc)) {
				    isProcessed = true;
				    // The walk resumes after the last inserted node, so inserted content is not
				    // scanned again in this pass.
				    nextSibling =
					repl.nodes[repl.nodes.length - 1].getNextSibling();
				}
			    }
			}
		    } else {
			processTree(e, firstInclusion, sourceDoc);
		    }
		    break;
	    }

	    child = nextSibling;
	}

	// Text merging is needed only when this tree had text and something was replaced.
	if (hasText && isProcessed && (tree instanceof Element)) {
	    // Text nodes may be adjacent after XInclude processing
	    // (e.g. text inclusion).
	    EditUtil.mergeContiguousText((Element) tree);
	}
    }

    private boolean processXInclude(Element xinclude, Replacement repl,
				    boolean firstInclusion,
				    SourceDocument sourceDoc) {
	Document xincludeDoc = xinclude.getDocument();
	// Resource reporting happens only in the external pass.
	boolean doReport = (!firstInclusion);
	String xlink = XInclude.toLabel(repl.href, repl.xpointer,
				        (repl.isText) ? "text": null, null);

	if (doReport) {
	    URL docURL = xincludeDoc.getLocation();
	    String referencedURL;
	    // An absolute href is reported as written; a relative one such as "chap1.xml" has no
	    // protocol, so new URL throws and the resolved URL is reported relative to the including
	    // document.
	    try {
		new URL(repl.href);
		referencedURL = repl.href;
	    } catch (MalformedURLException e) {
		referencedURL =
		    URLUtil.toRelativeForm(repl.referencedURL, docURL);
	    }

	    includingResource(xlink, docURL, referencedURL);
	}

	// On failure the XInclude element stays in place, carrying whatever mark loadReplacement set.
	if (!loadReplacement(repl, firstInclusion, sourceDoc, xinclude)) {
	    return false;
	}

	// -----

	boolean hasText = false;

	for (int i = 0; i < repl.nodes.length; ++i) {
	    if (repl.nodes[i] instanceof Text) {
		hasText = true;
		break;
	    }
	}

	Tree parent = xinclude.getParent();
	// Text cannot replace the document element, so the element is marked invalid and left in
	// place.
	if (hasText && (parent instanceof Document)) {
	    markInvalid(xinclude,
			Msg.msg("XIP.cannotReplaceDocumentElementByText"));
	    return false;
	}

	// -----

	boolean isInsideEntity = isInsideDocumentEntity(xinclude);

	// The sibling is captured before removal, and inserting each node before it keeps the nodes in
	// array order.
	Node nextSibling = xinclude.getNextSibling();

	parent.removeChild(xinclude);

	for (int i = 0; i < repl.nodes.length; ++i) {
	    parent.insertChild(nextSibling, repl.nodes[i]);
	}

	// -----

	boolean isSmartInclusion =
	    (isTopMostDocument(xincludeDoc) && isInsideEntity);

	if (isSmartInclusion) {
	    boolean elementReplacement = true;
	    Element includedElement = null;

	    // Element replacement holds only if every node is an Element; for nodes [comment, element]
	    // it becomes false.
	    for (int i = 0; i < repl.nodes.length; ++i) {
		Node node = repl.nodes[i];

		if (node instanceof Element) {
		    includedElement = (Element) node;
		} else {
		    elementReplacement = false;
		    break;
		}
	    }

	    // An empty node array leaves includedElement null, so it is not an element replacement.
	    elementReplacement = (elementReplacement && includedElement != null);
	    includedData(xlink, elementReplacement);

	    if (elementReplacement) {
		// Normalizes href and xpointer on the xinclude element.
		xinclude.putAttribute(XIncludeConstants.HREF_NAME, repl.href);
		if (repl.xpointer != null) {
		    xinclude.putAttribute(XIncludeConstants.XPOINTER_NAME,
					  repl.xpointer);
		}

		// The removed XInclude element, with href and xpointer rewritten in their parsed form, is
		// trimmed and then kept inside the mark on the included element.
		trimmer.trim(xinclude);

		includedElement.putProperty("INCLUSION_MARK",
					    new XInclude(repl.href,
							 repl.xpointer,
							 xinclude,
							 repl.includedElementPath));
	    }
	}

	return true;
    }

    // Can fail with markInvalid().
    private Replacement parseReplacement(Element xinclude) {
	// ---------- @href (URI)

	String href = xinclude.getAnyURIAttribute(HREF_NAME, null);
	String fragment = null;
	if (href == null) {
	    href = "";
	} else {
	    // The split is at the last '#': "a.xml#intro" gives href "a.xml" and fragment "intro".
	    int j = href.lastIndexOf('#');
	    if (j >= 0) {
		fragment = href.substring(j + 1);
		href = href.substring(0, j);
	    }
	}

	// ---------- @xpointer

	String xpointer = xinclude.getAttribute(XPOINTER_NAME);

	// Without an xpointer attribute, the fragment is used as the xpointer.
	if (xpointer == null && fragment != null) {
	    xpointer = fragment;
	    fragment = null;
	}

	// ---------- @parse

	String parse = xinclude.getAttribute(PARSE_NAME);
	// This default is always overwritten by one of the branches below.
	boolean isText = true;

	if (parse == null) {
	    isText = false;
	} else {
	    parse = parse.trim();
	    if ("text".equals(parse)) {
		isText = true;
	    } else if ("xml".equals(parse)) {
		isText = false;
	    } else {
		markInvalid(xinclude, Msg.msg("XIP.invalidParseAttribute", parse));
		return null;
	    }
	}

	// ---------- @encoding

	String encoding = null;

	if (isText) {
	    encoding = xinclude.getAttribute(ENCODING_NAME);
	    if (encoding != null) {
		encoding = encoding.trim();
	    }
	}

	// ----------

	if ("".equals(href) && xpointer == null) {
	    // An empty href with no xpointer names nothing to include.
	    markInvalid(xinclude, Msg.msg("XIP.missingHrefAttribute"));
	    return null;
	}

	// If both an xpointer attribute and a fragment identifier are
	// present, a fatal resource error must result.
	if (fragment != null) {
	    // The fragment is still set only when both an xpointer attribute and a '#' in href were
	    // given, since otherwise it was moved into xpointer above.
	    markInvalid(xinclude,
			Msg.msg("XIP.hrefAttributeHasAFragment"));
	    return null;
	}

	// Text inclusion takes the whole resource, so an xpointer cannot apply.
	if (isText && xpointer != null) {
	    markInvalid(xinclude, Msg.msg("XIP.inconsistentXPointerAttribute"));
	    return null;
	}

	// ----------

	URL baseURL = xinclude.getBase();
	// A null URL ends parsing with no Replacement.
	URL referencedURL = makeURL(baseURL, href, xinclude);
	if (referencedURL == null) {
	    return null;
	}

	return new Replacement(baseURL, href, xpointer, isText,
			       encoding, referencedURL);
    }

    // Can fail with markInvalid().
    private boolean loadReplacement(Replacement repl, boolean firstInclusion,
				    SourceDocument sourceDoc,
				    Element xinclude) {
	Tree root;
	if (repl.isText) {
	    // returns a text string...

	    String text = getText(repl.referencedURL,
				  repl.encoding, true, xinclude);
	    if (text == null) {
		return false;
	    }

	    // The whole text resource becomes one Text node.
	    repl.nodes = new Node[] { new Text(text) };

	    return true;
	} else {
	    if (firstInclusion) {
		// The referenced resource is the source document itself;
		// a copy of it is used.

		if (!sourceDoc.isCopy) {
		    // The copy is made once per SourceDocument, at the first same-document inclusion, so
		    // later inclusions in the pass read the document as it was before any replacement.
		    sourceDoc.isCopy = true;
		    sourceDoc.document =
			(Document) sourceDoc.document.copy();
		}

		Document doc = sourceDoc.document;

		if (repl.xpointer != null) {
		    root = findIncludedElement(doc, repl.xpointer, xinclude);
		    if (root == null) {
			return false;
		    }
		} else {
		    root = doc;
		}
	    } else {
		// The mark stays while the referenced document is fetched and processed, so nested passes
		// that reach this element skip it; if the element turns up inside the loaded content, the
		// loop is detected below.
		markBeingProcessed(xinclude, true);

		Document doc = getDocument(repl.referencedURL, xinclude);
		if (doc == null) {
		    markBeingProcessed(xinclude, false);
		    return false;
		}

		if (repl.xpointer != null) {
		    root = findIncludedElement(doc, repl.xpointer, xinclude);
		    if (root == null) {
			markBeingProcessed(xinclude, false);
			return false;
		    }
		} else {
		    root = doc;
		}

		// The loaded content contains an element still marked as being processed, which means an
		// inclusion loop; this is kept as a possible error rather than marked invalid.
		if (containsBeingProcessed(root)) {
		    markPossibleError(xinclude, Msg.msg("XIP.inclusionLoop"));
		    markBeingProcessed(xinclude, false);
		    return false;
		}

		markBeingProcessed(xinclude, false);
	    }
	}

	// -----

	Node[] nodes = null;
	String included = null;

	// Without an xpointer, copies of the root's children are taken, keeping only elements,
	// comments and processing instructions; text and other node types are dropped, and the array
	// is shrunk to the kept count.
	if (repl.xpointer == null) {
	    nodes = new Node[root.getChildCount()];

	    int n = 0;
	    Node child = root.getFirstChild();

	    while (child != null) {
		Node copy = child.copy();

		switch (copy.getNodeType()) {
		    case Node.ELEMENT:
			((Element) copy).putLocationInfo(repl.href, true);
			nodes[n++] = copy;
			break;

		    case Node.COMMENT:
		    case Node.PROCESSING_INSTRUCTION:
			nodes[n++] = copy;
			break;
		}

		child = child.getNextSibling();
	    }

	    if (n != nodes.length) {
		Node[] newNodes = new Node[n];
		System.arraycopy(nodes, 0, newNodes, 0, n);
		nodes = newNodes;
	    }
	} else {
	    URL docURL = root.getLocation();

	    Element e = (Element) root.copy();

	    // The relative path of the included document is computed only in the external pass, so the
	    // first pass leaves includedElementPath null.
	    if (!firstInclusion) {
		included = URLUtil.toRelativeForm(docURL, repl.referencedURL);
		String resolved = URLUtil.toRelativeForm(included, repl.href,
							 repl.baseURL);

		e.putLocationInfo(resolved, true);
	    }

	    nodes = new Node[] { e };
	}

	repl.nodes = nodes;
	repl.includedElementPath = included;

	return true;
    }

    // Can fail with markInvalid().
    private Element findIncludedElement(Document doc, String xpointer,
					Element xinclude) {
	// An unparsable xpointer is invalid, an id used with a document type that is not constrained
	// is invalid, and a well-formed pointer that matches no element is only a possible error.
	ElementXPointer xptr = ElementXPointer.parse(xpointer);
	if (xptr == null) {
	    markInvalid(xinclude, Msg.msg("XIP.invalidXPointer", xpointer));
	    return null;
	}

	String id = xptr.getId();
	DocumentType dt = DocumentTypeUtil.getDocumentType(doc);

	if (id != null && !DocumentTypeUtil.isConstrainedDocumentType(dt)) {
	    // An id can only be resolved in a constrained document type.

	    markInvalid(xinclude,
			Msg.msg("XIP.incompatibleXPointer", xpointer, id));
	    return null;
	}

	Element elem = DocumentTypeUtil.findElement(doc, xptr, dt);
	if (elem == null) {
	    markPossibleError(xinclude,
			      Msg.msg("XIP.badXPointer", xpointer,
				      URLUtil.toLabel(doc.getLocation())));
	    return null;
	}

	return elem;
    }

    // ---------- Load document referenced

    protected CachedDocument createCachedDocument(URL referencedURL, Document doc) {
	// This override is what the CachedProcessedDocument casts in this class depend on.
	return new CachedProcessedDocument(referencedURL, doc);
    }

    private Document getDocument(URL referencedURL, Element xinclude) {
	CachedProcessedDocument cachedDoc =
	    (CachedProcessedDocument) fetchDocument(referencedURL, xinclude);

	// A null document means the fetch failed, and null is returned; otherwise each pass still
	// pending runs once, in order, before the document is returned.
	if (cachedDoc.document != null) {
	    if (cachedDoc.state == NOT_PROCESSED_STATE) {
		processTree(cachedDoc.document, true,
			    new SourceDocument(cachedDoc.document));
		cachedDoc.state = BEING_PROCESSED_STATE;
	    }

	    if (cachedDoc.state == BEING_PROCESSED_STATE) {
		processTree(cachedDoc.document, false, null);
		cachedDoc.state = PROCESSED_STATE;
	    }
	}

	// ---------- Returns document or null

	return cachedDoc.document;
    }

    // ---------- Error marking

    protected void addError(Node after, String error) {
	// Errors from the superclass are kept as invalid marks on the element instead of being
	// reported at once, which assumes the node is an Element; removeMarks reports them later.
	markInvalid((Element) after, error);
    }

    /**
     * A possible-error mark does not stop the element from being tried again in a later pass,
     * unlike an invalid mark.
     */
    private static void markPossibleError(Element xinclude, String error) {
	xinclude.putProperty(POSSIBLE_ERROR_PROPERTY, error);
    }

    private static boolean isPossibleError(Element xinclude) {
	return xinclude.hasProperty(POSSIBLE_ERROR_PROPERTY);
    }

    private static void markInvalid(Element xinclude, String error) {
	xinclude.putProperty(INVALID_PROPERTY, error);
    }

    private static boolean isInvalid(Element xinclude) {
	return xinclude.hasProperty(INVALID_PROPERTY);
    }

    /**
     * Passing false removes the property instead of storing false, so hasProperty checks reflect
     * only current loads.
     */
    private static void markBeingProcessed(Element xinclude,
					   boolean isProcessed) {
	if (isProcessed) {
	    xinclude.putProperty(BEING_PROCESSED_PROPERTY, Boolean.TRUE);
	} else {
	    xinclude.removeProperty(BEING_PROCESSED_PROPERTY);
	}
    }

    private static boolean isBeingProcessed(Element xinclude) {
	return xinclude.hasProperty(BEING_PROCESSED_PROPERTY);
    }

    private static boolean containsBeingProcessed(Tree tree) {
	return tree.containsProperty(BEING_PROCESSED_PROPERTY);
    }

    /**
     * At most one error is reported per element, and an invalid mark takes precedence over a
     * possible error. The recursion goes only into elements that carried no error, and each
     * removal clears the mark it reports.
     */
    private void removeMarks(Element xinclude) {
	Object value;

	value = xinclude.removeProperty(INVALID_PROPERTY);
	if (value != null) {
	    super.addError(xinclude, (String) value);
	} else {
	    value = xinclude.removeProperty(POSSIBLE_ERROR_PROPERTY);
	    if (value == null) {
		// recursion

		Node child = xinclude.getFirstChild();
		while (child != null) {
		    if (child instanceof Element) {
			removeMarks((Element) child);
		    }
		    child = child.getNextSibling();
		}
	    } else {
		super.addError(xinclude, (String) value);
	    }
	}
    }

    // ----------

    private String toLabel(Element xinclude) {
	return XInclude.toLabel(xinclude.getAttribute(XIncludeConstants.HREF_NAME),
				xinclude.getAttribute(XIncludeConstants.XPOINTER_NAME),
				xinclude.getAttribute(XIncludeConstants.PARSE_NAME),
				xinclude.getAttribute(XIncludeConstants.ENCODING_NAME));
    }

    // ---------- Impl.

    private static final class Replacement {
	/**
	 * The first six fields come from parseReplacement; nodes and includedElementPath are filled by
	 * loadReplacement.
	 */
	public URL baseURL;
	public String href;
	public String xpointer;
	public boolean isText;
	public String encoding;

	public URL referencedURL;
	public Node[] nodes;
	public String includedElementPath;

	public Replacement(URL baseURL, String href, String xpointer,
			   boolean isText, String encoding,
			   URL referencedURL) {
	    this.baseURL = baseURL;
	    this.href = href;
	    this.xpointer = xpointer;
	    this.isText = isText;
	    this.encoding = encoding;
	    this.referencedURL = referencedURL;
	}
    }

    private static final class CachedProcessedDocument extends CachedDocument {
	// One of the above XxxxX_STATE constants.
	public int state = NOT_PROCESSED_STATE;

	public CachedProcessedDocument(URL docURL, Document doc) {
	    super(docURL, doc);
	}
    }

    /**
     * Shared across one document's same-document pass, so the lazy copy in loadReplacement is made
     * at most once.
     */
    private static final class SourceDocument {
	public boolean isCopy;
	public Document document;

	public SourceDocument(Document doc) {
	    document = doc;
	}
    }
}
