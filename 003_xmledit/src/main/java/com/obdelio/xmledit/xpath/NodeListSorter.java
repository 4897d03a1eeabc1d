/*
 * Drains a NodeIterator into a list, sorts it with the caller's comparator and returns a fresh
 * array-backed iterator over the result.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts the nodes returned by an iterator.
 */
public final class NodeListSorter {
	public static NodeIterator sort(NodeIterator iter, Comparator comparator)
		throws EvalException
	{
		ArrayList list = toList(iter);
		Collections.sort(list, comparator);
		return new ArrayNodeIterator(ArrayNodeIterator.toArray(list));
	}

	/**
	 * Consumes iter until next() returns null, so the source is used up afterwards.
	 */
	static ArrayList toList(NodeIterator iter) throws EvalException {
		ArrayList list = new ArrayList();
		for (XNode n; (n = iter.next()) != null; )
			list.add(n);
		return list;
	}
}
