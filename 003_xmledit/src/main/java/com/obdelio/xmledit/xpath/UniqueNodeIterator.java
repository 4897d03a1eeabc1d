package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * Drops the duplicates from an iterator in document order.
 */
class UniqueNodeIterator implements NodeIterator {
	private NodeIterator iter;
	private XNode last;

	UniqueNodeIterator(NodeIterator iter) {
		this.iter = iter;
	}

	public XNode next() throws EvalException {
		XNode n;
		do {
			n = iter.next();
		} while (n != null && last != null && n.equals(last));
		return last = n;
	}
}
