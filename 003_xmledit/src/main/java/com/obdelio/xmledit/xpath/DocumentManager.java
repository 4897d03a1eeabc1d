package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Document;

import java.net.URL;

/**
 * Loads (and may cache) the documents returned by the document() function.
 */
public interface DocumentManager {
	/**
	 * Returns the document found at <code>url</code> (which has no fragment), or null.
	 */
	public Document getDocument(URL url) throws EvalException;
}
