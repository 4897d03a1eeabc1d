package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * Gives the 1-based position, by identity, of the first node of the second argument within the
 * first node-set.
 */
class IndexOfNodeFunction extends Function2 {

    ConvertibleExpr makeCallExpr(ConvertibleExpr nodesExpr,
                                 ConvertibleExpr nodeExpr)
        throws ParseException {
	final ConvertibleNodeSetExpr nodes = nodesExpr.makeNodeSetExpr();
	final ConvertibleNodeSetExpr node = nodeExpr.makeNodeSetExpr();

	return new ConvertibleNumberExpr() {
		public double eval(XNode context, ExprContext exprContext)
		    throws EvalException {
		    XNode n = node.eval(context, exprContext).next();
		    // An empty second node-set gives -1, as does a node that is not found.
		    if (n == null)
			return -1;

		    int index = -1;
		    int count = 0;

		    NodeIterator iter = nodes.eval(context, exprContext);
		    while (true) {
			XNode m = iter.next();
			if (m == null)
			    break;
			if (m == n) {
			    // Example: a node matching the third node returns 3.
			    index = count + 1;
			    break;
			}
			++count;
		    }

		    return index;
		}
	    };
    }
}
