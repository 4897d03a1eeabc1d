package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * Always empty. It serves as the initial state of lazily filled iterators.
 */
public class NullNodeIterator implements NodeIterator {
	/**
	 * This class is immutable and thread-safe so it makes sense to create
	 * exactly one instance of it.
	 */
	public static final NullNodeIterator INSTANCE = new NullNodeIterator();

	public XNode next() { 
		return null;
	}
}
