/*
 * Merges two iterators by keeping one lookahead node from each and emitting the earlier in
 * document order. A node at the head of both is emitted once, so inputs must each be ordered and
 * duplicate-free.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * Merges two iterators in document order into one, without duplicates.
 */
class UnionNodeIterator implements NodeIterator {
	private static final DocumentOrderComparator ORDER = new DocumentOrderComparator();
	private NodeIterator iter1, iter2;
	private XNode node1, node2;
	private boolean started;

	UnionNodeIterator(NodeIterator iter1, NodeIterator iter2) {
		this.iter1 = iter1;
		this.iter2 = iter2;
	}

	public XNode next() throws EvalException {
		if (!started) {
			node1 = iter1.next();
			node2 = iter2.next();
			started = true;
		}

		XNode n;
		// A null head counts as later, so once both are null c is 1 and null comes back.
		int c = (node1 == null) ? 1 : (node2 == null) ? -1 : ORDER.compare(node1, node2);
		if (c <= 0) {
			n = node1;
			node1 = iter1.next();
			if (c == 0)
				node2 = iter2.next();
		} else {
			n = node2;
			node2 = (n == null) ? null : iter2.next();
		}
		return n;
	}
}
