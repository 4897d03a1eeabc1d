package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

import java.util.List;

/**
 * Iterates over the nodes of an array, in array order.
 */
public class ArrayNodeIterator implements NodeIterator {
	private XNode[] nodes;
	private int index;

	public ArrayNodeIterator(XNode[] nodes) {
		this.nodes = nodes;
	}

	public XNode next() {
		return (index < nodes.length) ? nodes[index++] : null;
	}

	static XNode[] toArray(List list) {
		return (XNode[]) list.toArray(new XNode[list.size()]);
	}
}
