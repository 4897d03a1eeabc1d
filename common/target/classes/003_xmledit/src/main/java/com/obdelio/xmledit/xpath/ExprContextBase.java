package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.IdEntry;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.ElementXPointer;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Caches one ID map per document, keyed by identity. The maps are built on first lookup and reused
 * until reset.
 */
public class ExprContextBase extends OutermostExprContext
    implements Cloneable {

    public ExprContextBase() {
	this(null);
    }

    public ExprContextBase(DocumentManager documentManager) {
	setDocumentManager(documentManager);
    }

    public void setDocumentManager(DocumentManager documentManager) {
	this.documentManager = documentManager;
    }

    public DocumentManager getDocumentManager() {
	return documentManager;
    }

    /**
     * Call this after documents change; otherwise lookups keep using the ID maps built earlier.
     */
    public void reset() {
	if (idMaps != null) 
	    idMaps.clear();
    }

    /*
     * ID and KEY table.
     */

    public XNode findElementWithId(XNode context, String id)
	throws EvalException {
	HashMap map = getIdMap(context);
	IdEntry entry = (IdEntry)map.get(id);
	// Only the first element registered for the ID is returned.
	return (entry == null) ? null : entry.elements[0]; // Q: Should look for every matching elements?
    }

    public boolean isElementWithId(XNode context, String id)
	throws EvalException {
	HashMap map = getIdMap(context);
	IdEntry entry = (IdEntry)map.get(id);
	// Compares by identity with the first element holding the ID, so a later duplicate holder
	// gives false.
	return (entry == null) ? false : (entry.elements[0] == context);
    }

    private final HashMap getIdMap(XNode context) {
	Document document = (Document)context.document();
	// A node outside any document has no IDs.
	if (document == null)
	    return EMPTY_HASH_MAP;

	if (idMaps == null)
	    idMaps = new IdentityHashMap(3);
	HashMap map = (HashMap)idMaps.get(document);
	if (map == null) {
	    DocumentType docType = DocumentTypeUtil.getDocumentType(document);
	    // An unconstrained document type declares no IDs. The shared empty map is cached for it
	    // too, so the check runs once.
	    if (!DocumentTypeUtil.isConstrainedDocumentType(docType)) {
		map = EMPTY_HASH_MAP;
	    } else {
		map = new HashMap();
		DocumentTypeUtil.collectIds(docType, document.getRootElement(),
		                            map);
	    }
	    idMaps.put(document, map);
	}
	return map;
    }

    /**
     * This map is shared by every caller and must never be written to.
     */
    private final static HashMap EMPTY_HASH_MAP = new HashMap(1);

    protected DocumentManager documentManager;
    protected IdentityHashMap idMaps;

    public NodeIterator getDocument(String uriRef, URL baseURL)
        throws EvalException {
	// With no document manager, every document() call yields an empty node-set.
	if (documentManager == null)
	    return NullNodeIterator.INSTANCE;

	URL docURL = resolveDocumentURL(uriRef, baseURL);

	// The fragment, if any, is handled below.
	Document doc = documentManager.getDocument(URLUtil.trimFragment(docURL));
	if (doc == null)
	    return NullNodeIterator.INSTANCE;

	// The fragment is read as an element XPointer. An unparsable fragment, or one that matches no
	// element, throws rather than giving an empty result.
	String fragment = docURL.getRef();
	if (fragment == null) {
	    return new SingleNodeIterator(doc);
	} else {
	    ElementXPointer xpointer = ElementXPointer.parse(fragment);
	    if (xpointer == null) {
		throw new EvalException("invalid or unsupported " + 
		    "fragment '" + fragment + "' in '" + uriRef + "'");
	    }

	    Element element = DocumentTypeUtil.findElement(doc, xpointer);
	    if (element == null) {
		throw new EvalException("element specified " + 
		    "by fragment '" + fragment + "' in '" + uriRef + "' " + 
		    "is not found");
	    }

	    return new SingleNodeIterator(element);
	}
    }

    /**
     * Resolution goes through the XML catalogs. It is protected so subclasses can change how URIs
     * map to URLs.
     */
    protected URL resolveDocumentURL(String uriRef, URL baseURL)
	throws EvalException {
	try {
	    return XMLCatalogs.resolveURI(uriRef, baseURL);
	} catch (MalformedURLException ex) {
	    throw new EvalException("malformed URL " +
		"uriRef='" + uriRef + "', baseURL='" + baseURL + "': " + 
		MiscUtil.reason(ex));
	}
    }
}
