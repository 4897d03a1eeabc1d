package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * Evaluates expr2 once for each node selected by expr1 and combines the resulting iterators.
 */
class ComposeExpr extends ConvertibleNodeSetExpr {

    public NodeIterator eval(XNode context, ExprContext exprContext)
        throws EvalException {
	NodeIterator iter1 = expr1.eval(context, exprContext);

	// Starts with 10 slots and doubles when full, so any number of context nodes fits.
	NodeIterator[] iters = new NodeIterator[10];
	int count = 0;
	while (true) {
	    XNode node = iter1.next();
	    if (node == null) 
		break;

	    if (count == iters.length) {
		NodeIterator[] newIters = new NodeIterator[iters.length*2];
		System.arraycopy(iters, 0, newIters, 0, iters.length);
		iters = newIters;
	    }

	    iters[count] = expr2.eval(node, exprContext);
	    ++count;
	}

	// Zero or one result needs no wrapper; two use a union; more use a merge.
	switch (count) {
	case 0: return NullNodeIterator.INSTANCE;
	case 1: return iters[0];
	case 2: return new UnionNodeIterator(iters[0], iters[1]);
	default: return new MergeNodeIterator(iters, count);
	}
    }

    /*
     * Instance creation.
     */

    ComposeExpr(ConvertibleNodeSetExpr expr1, ConvertibleNodeSetExpr expr2) {
	this.expr1 = expr1;
	this.expr2 = expr2;
    }

    private ConvertibleNodeSetExpr expr1;
    private ConvertibleNodeSetExpr expr2;

    /**
     * A flag is kept only if both sides have it.
     */
    int getOptimizeFlags() {
	return expr1.getOptimizeFlags() & expr2.getOptimizeFlags();
    }
}
