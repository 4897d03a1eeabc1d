package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * A Variant holding a String, a Double, a Boolean, a NodeIterator (read once) or an XNode[].
 */
public class VariantBase implements Variant {
	final Object value;

	VariantBase(Object value) {
		this.value = value;
	}

	/**
	 * Wraps a Java value: a Variant is returned as is; an XNode, XNode[] or NodeIterator becomes
	 * a node-set, a Number a number, a Boolean a boolean, anything else its string.
	 */
	public static Variant create(Object value) throws EvalException {
		if (value instanceof Variant)
			return (Variant) value;
		if (value instanceof XNode)
			return new VariantBase(new XNode[] { (XNode) value });
		if (value instanceof NodeIterator)
			return new PermanentNodeSetVariant((NodeIterator) value);
		if (value instanceof Number)
			return new VariantBase(Double.valueOf(((Number) value).doubleValue()));
		if (value instanceof Boolean || value instanceof XNode[])
			return new VariantBase(value);
		return new VariantBase(value.toString());
	}

	public boolean isNodeSet() {
		return value instanceof NodeIterator || value instanceof XNode[];
	}

	public NodeIterator convertToNodeSet() throws EvalException {
		if (value instanceof XNode[])
			return new ArrayNodeIterator((XNode[]) value);
		if (value instanceof NodeIterator)
			return (NodeIterator) value;
		throw new EvalException("'" + convertToString() + "' is not a node-set");
	}

	public String convertToString() throws EvalException {
		return isNodeSet() ? Converter.toString(convertToNodeSet()) : Converter.toString(value);
	}

	public double convertToNumber() throws EvalException {
		return isNodeSet() ? Converter.toNumber(convertToString()) : Converter.toNumber(value);
	}

	public boolean convertToBoolean() throws EvalException {
		return isNodeSet() ? convertToNodeSet().next() != null : Converter.toBoolean(value);
	}
}
