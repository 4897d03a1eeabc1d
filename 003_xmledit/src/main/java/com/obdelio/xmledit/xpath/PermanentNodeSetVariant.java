package com.obdelio.xmledit.xpath;

/**
 * A node-set Variant that can be read any number of times.
 */
public class PermanentNodeSetVariant extends VariantBase {
	public PermanentNodeSetVariant(NodeIterator iter) throws EvalException {
		super(ArrayNodeIterator.toArray(NodeListSorter.toList(iter)));
	}
}
