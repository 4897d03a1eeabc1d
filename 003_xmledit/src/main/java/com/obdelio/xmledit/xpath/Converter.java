package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;

import java.math.BigDecimal;

/**
 * The XPath 1.0 type conversions.
 */
public final class Converter {
	/**
	 * Returns the string-value of a node: the text it contains for a document or an element,
	 * its data for the other nodes.
	 */
	public static String toString(XNode node) {
		int type = node.type();
		if (type != Node.ELEMENT && type != Node.DOCUMENT) {
			String data = node.data();
			return (data == null) ? "" : data;
		}

		StringBuffer buffer = new StringBuffer();
		for (XNode n = node.firstChild(); n != null; n = StepExpr.nextInTree(n, node)) {
			if (n.type() == Node.TEXT)
				buffer.append(n.data());
		}
		return buffer.toString();
	}

	/**
	 * Returns the string-value of the first node, or "" for an empty node-set.
	 */
	static String toString(NodeIterator iter) throws EvalException {
		XNode n = iter.next();
		return (n == null) ? "" : toString(n);
	}

	public static String toString(double number) {
		if (number == 0)
			return "0";
		if (Double.isNaN(number) || Double.isInfinite(number))
			return Double.toString(number);
		return new BigDecimal(Double.toString(number)).stripTrailingZeros().toPlainString();
	}

	/**
	 * Returns NaN unless <code>string</code> is an optional minus sign followed by a decimal number,
	 * with white space around.
	 */
	public static double toNumber(String string) {
		string = string.trim();
		if (!string.matches("-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)"))
			return Double.NaN;
		return Double.parseDouble(string);
	}

	/*
	 * Conversions of a string (String), number (Double) or boolean (Boolean).
	 */

	static String toString(Object value) {
		return (value instanceof Double) ?
			toString(((Double) value).doubleValue()) : value.toString();
	}

	static double toNumber(Object value) {
		if (value instanceof Double)
			return ((Double) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		return toNumber((String) value);
	}

	static boolean toBoolean(Object value) {
		if (value instanceof Double) {
			double d = ((Double) value).doubleValue();
			return d != 0 && !Double.isNaN(d);
		}
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		return ((String) value).length() > 0;
	}
}
