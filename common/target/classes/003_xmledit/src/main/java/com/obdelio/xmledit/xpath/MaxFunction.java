package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Function max: extension function.
 *
 * <p>Important: an object of this class is immutable and therefore thread-safe.</p>
 */
class MaxFunction implements Function {
	public ConvertibleExpr makeCallExpr(
		ConvertibleExpr[] args, PrefixToNamespace ptn, boolean supportNoPrefix)
		throws ParseException
	{
		// One argument is read as a node-set. Two or more are each converted to a number at parse
		// time.
		if (args.length < 1) {
			throw new ParseException(
				"expected 1 node-set argument or at least 2 number arguments");
		}

		if (args.length == 1) {
			final ConvertibleNodeSetExpr nodeSetExpr = args[0].makeNodeSetExpr();

			return new ConvertibleNumberExpr() {
				public double eval(XNode node, ExprContext context)
					throws EvalException
				{
					// Starting at NaN means an empty node-set, or one whose values are all NaN,
					// returns NaN.
					double max = Double.NaN;

					NodeIterator iter = 
						((NodeSetExpr) nodeSetExpr).eval(node, context);

					// Each node's trimmed string value is converted. For "3", "x", "7" the "x"
					// gives NaN and is skipped, so the result is 7.
					for (XNode n; (n = iter.next()) != null; ) {
						String s = Converter.toString(n);
						double d = Converter.toNumber(s.trim());
						if (!Double.isNaN(d)) {
							// NaN values are dismissed.
							if (Double.isNaN(max) || d > max) {
								max = d;
							}
						}
					}

					return max;
				}
			};
		} else {
			final NumberExpr[] numberExprs = new NumberExpr[args.length];

			for (int i = 0; i < args.length; ++i) {
				numberExprs[i] = args[i].makeNumberExpr();
			}

			return new ConvertibleNumberExpr() {
				public double eval(XNode node, ExprContext context)
					throws EvalException
				{
					// If every argument is NaN, the result stays NaN.
					double max = Double.NaN;
					
					for (int i = 0; i < numberExprs.length; ++i) {
						double d = numberExprs[i].eval(node, context);
						if (!Double.isNaN(d)) {
							// NaN values are dismissed.
							if (Double.isNaN(max) || d > max) {
								max = d;
							}
						}
					}

					return max;
				}
			};
		}
	}
}
