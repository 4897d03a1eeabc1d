package com.obdelio.xmledit.xpath;

/**
 * A NodeIterator that can be cloned once bound: the clone starts where this iterator is.
 */
interface CloneableNodeIterator extends NodeIterator, Cloneable {
	/**
	 * Reads the remaining nodes, so that clones can share them.
	 */
	public void bind() throws EvalException;

	public Object clone();
}
