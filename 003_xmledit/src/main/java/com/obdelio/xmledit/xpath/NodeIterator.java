package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * Iterates over the nodes of a node-set.
 */
public interface NodeIterator {
	/**
	 * Returns the next node, or null at the end.
	 */
	public XNode next() throws EvalException;
}
