package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * Function key.
 *
 * <p>Important: an object of this class is immutable and therefore thread-safe.</p>
 */
class KeyFunction implements Function {
	/**
	 * The name argument always becomes a string expression. The second argument's static type
	 * picks the strategy once, at parse time, not on each evaluation.
	 */
	public ConvertibleExpr makeCallExpr(
		ConvertibleExpr[] args, PrefixToNamespace ptn, boolean supportNoPrefix)
		throws ParseException
	{
		if (args.length != 2) {
			throw new ParseException("expected two arguments");
		}

		ConvertibleExpr nameExpr = args[0];
		ConvertibleExpr valueExpr = args[1];

		ConvertibleStringExpr nameStringExpr = nameExpr.makeStringExpr();

		// A node-set value means one key lookup for each node in the set.
		if (valueExpr instanceof NodeSetExpr) {
			final NodeSetExpr nodeSetExpr = (NodeSetExpr) valueExpr;

			return new ConvertibleNodeSetExpr() {
				public NodeIterator eval(XNode node, ExprContext context)
					throws EvalException
				{
					return key(((StringExpr) nameStringExpr).eval(node, context),
						ptn, supportNoPrefix,
						nodeSetExpr.eval(node, context), node, context);
				}
			};
		} else if (valueExpr instanceof VariantExpr) {
			// A variant's type is only known at evaluation time. A node-set result takes the
			// per-node path; anything else is converted to a single string.
			final VariantExpr variantExpr = (VariantExpr) valueExpr;

			return new ConvertibleNodeSetExpr() {
				public NodeIterator eval(XNode node, ExprContext context)
					throws EvalException
				{
					Variant var = variantExpr.eval(node, context);
					if (var.isNodeSet()) {
						return key(((StringExpr) nameStringExpr).eval(node, context),
							ptn, supportNoPrefix,
							var.convertToNodeSet(), node, context);
					} else {
						return key(((StringExpr) nameStringExpr).eval(node, context),
							ptn, supportNoPrefix,
							var.convertToString(), node, context);
					}
				}
			};
		} else {
			final ConvertibleStringExpr valueStringExpr = 
				valueExpr.makeStringExpr();

			return new ConvertibleNodeSetExpr() {
				public NodeIterator eval(XNode node, ExprContext context)
					throws EvalException
				{
					return key(((StringExpr) nameStringExpr).eval(node, context),
						ptn, supportNoPrefix,
						((StringExpr) valueStringExpr).eval(node, context), 
						node, context);
				}
			};
		}
	}

	/**
	 * The same node can match several values of the node-set. The results are therefore sorted
	 * into document order and then passed through UniqueNodeIterator.
	 */
	private static final NodeIterator key(
		String name, PrefixToNamespace ptn, boolean supportNoPrefix,
		NodeIterator valueIter, XNode current, ExprContext context)
		throws EvalException
	{
		Name qname = parseName(name, ptn, supportNoPrefix);

		NodeIterator rawIter = 
			new KeyedNodeIterator(qname, valueIter, current, context);

		return new UniqueNodeIterator(
			NodeListSorter.sort(rawIter, new DocumentOrderComparator()));
	}

	/**
	 * A single string value needs one lookup and cannot repeat a node, so the result is only
	 * sorted.
	 */
	private static final NodeIterator key(
		String name, PrefixToNamespace ptn, boolean supportNoPrefix,
		String value, XNode current, ExprContext context)
		throws EvalException
	{
		Name qname = parseName(name, ptn, supportNoPrefix);

		return NodeListSorter.sort(
			context.getKeyedNodes(qname, value, current),
			new DocumentOrderComparator());
	}

	// package-scope!
	static final Name parseName(
		String s, PrefixToNamespace ptn, boolean supportNoPrefix)
		throws EvalException
	{
		Name n = Name.parse(s, true, ptn);

		if (n == null && supportNoPrefix && XMLUtil.isName(s)) {
			n = Name.get(s);
		}

		if (n == null) {
			throw new EvalException(
				"'"+s+"', malformed name or undefined prefix");
		}
		
		return n;
	}
}
