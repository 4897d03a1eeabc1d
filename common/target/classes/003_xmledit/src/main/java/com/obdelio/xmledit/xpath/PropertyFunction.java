package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Function property.
 *
 * <p>Important: an object of this class is immutable and therefore thread-safe.</p>
 */
class PropertyFunction implements Function {
	public ConvertibleExpr makeCallExpr(
		ConvertibleExpr[] args, PrefixToNamespace ptn, boolean supportNoPrefix)
		throws ParseException
	{
		if (args.length < 1 || args.length > 2) {
			throw new ParseException(
				"should be: property(name) or property(node-set, name)");
		}

		ConvertibleExpr xargs[];
		// The one-argument form uses the context node itself as the node-set.
		if (args.length == 1) {
			xargs = new ConvertibleExpr[2];
			xargs[0] = new SelfAxisExpr();
			xargs[1] = args[0];
		} else {
			xargs = args;
		}

		return makeCallExpr(xargs[0], xargs[1]);
	}

	ConvertibleExpr makeCallExpr(ConvertibleExpr ne, ConvertibleExpr pe)
		throws ParseException
	{
		final ConvertibleNodeSetExpr nodeSetExpr = ne.makeNodeSetExpr();
		final ConvertibleStringExpr propertyNameExpr = pe.makeStringExpr();

		return new ConvertibleStringExpr() {
			public String eval(XNode node, ExprContext context)
				throws EvalException
			{
				NodeIterator iter = ((NodeSetExpr) nodeSetExpr).
					eval(node, context);

				String result;

				// Only the first node is used. A node that is not a Tree is replaced by its
				// parent.
				XNode n = iter.next();
				Tree tree = null;
				if (n != null) {
					tree = (Tree) ((n instanceof Tree) ? n : n.parent());
				}

				// An empty node-set or a null parent gives "", and the property name is then not
				// evaluated.
				if (tree != null) {
					String prop = ((StringExpr) propertyNameExpr).eval(node, context);
					// "read-only" and "editable" are answered by Tree methods as "true" or
					// "false". Any other name is looked up with getProperty, and a missing value
					// gives "".
					if ("read-only".equals(prop)) {
						result = tree.isReadOnly() ? "true" : "false";
					} else if ("editable".equals(prop)) {
						result = tree.isEditable() ? "true" : "false";
					} else {
						Object value = tree.getProperty(prop);
						if (value != null) {
							result = value.toString();
						} else {
							result = "";
						}
					}
				} else {
					result = "";
				}

				return result;
			}
		};
	}
}
