package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Merges iterators in document order into one, without duplicates. The nodes are read on the
 * first call of next(); they are sorted only when the iterators do not follow each other.
 */
class MergeNodeIterator implements NodeIterator {
	private NodeIterator[] iters;
	private int count;
	private NodeIterator merged;

	MergeNodeIterator(NodeIterator[] iters, int count) {
		this.iters = iters;
		this.count = count;
	}

	public XNode next() throws EvalException {
		if (merged == null) {
			DocumentOrderComparator order = new DocumentOrderComparator();
			ArrayList list = new ArrayList();
			boolean sorted = true;
			for (int i = 0; i < count; ++i) {
				int size = list.size();
				for (XNode n; (n = iters[i].next()) != null; )
					list.add(n);
				if (sorted && size > 0 && list.size() > size &&
					order.compare(list.get(size - 1), list.get(size)) >= 0)
					sorted = false;
			}
			if (!sorted) {
				list = new ArrayList(new LinkedHashSet(list));
				Collections.sort(list, order);
			}
			merged = new UniqueNodeIterator(
				new ArrayNodeIterator(ArrayNodeIterator.toArray(list)));
		}
		return merged.next();
	}
}
