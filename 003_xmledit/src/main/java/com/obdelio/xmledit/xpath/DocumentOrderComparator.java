/*
 * Adapts XNode's own document-order comparison to the raw Comparator used for sorting.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

import java.util.Comparator;

/**
 * Orders XNodes in document order.
 */
public class DocumentOrderComparator implements Comparator {
	public int compare(Object node1, Object node2) {
		// node1 must be an XNode, or the cast throws.
		return ((XNode) node1).compareTo(node2);
	}
}
