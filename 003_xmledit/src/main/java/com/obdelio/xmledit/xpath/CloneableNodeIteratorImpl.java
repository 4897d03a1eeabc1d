/*
 * Wraps a NodeIterator and, on the first bind or next, drains it into an array that later reads
 * walk by index.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * Makes any NodeIterator cloneable by reading its nodes into an array.
 */
class CloneableNodeIteratorImpl implements CloneableNodeIterator {
	private NodeIterator iter;
	private XNode[] nodes;
	private int index;

	CloneableNodeIteratorImpl(NodeIterator iter) {
		this.iter = iter;
	}

	public void bind() throws EvalException {
		if (nodes == null)
			nodes = ArrayNodeIterator.toArray(NodeListSorter.toList(iter));
	}

	public XNode next() throws EvalException {
		bind();
		return (index < nodes.length) ? nodes[index++] : null;
	}

	public Object clone() {
		try {
			// Shallow copy: a bound clone shares the node array but has its own index, so it
			// resumes at the current position.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
}
