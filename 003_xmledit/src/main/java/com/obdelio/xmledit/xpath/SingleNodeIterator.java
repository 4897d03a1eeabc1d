package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * Iterates over a node-set containing a single node.
 */
public class SingleNodeIterator implements NodeIterator {
	private XNode node;

	public SingleNodeIterator(XNode node) {
		this.node = node;
	}

	public XNode next() {
		XNode n = node;
		node = null;
		return n;
	}
}
