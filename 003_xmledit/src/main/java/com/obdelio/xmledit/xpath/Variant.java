package com.obdelio.xmledit.xpath;

/**
 * A value of any XPath type: node-set, string, number or boolean.
 */
public interface Variant {
	public boolean isNodeSet();

	/**
	 * Raises EvalException when this value is not a node-set.
	 */
	public NodeIterator convertToNodeSet() throws EvalException;

	public String convertToString() throws EvalException;

	public double convertToNumber() throws EvalException;

	public boolean convertToBoolean() throws EvalException;
}
