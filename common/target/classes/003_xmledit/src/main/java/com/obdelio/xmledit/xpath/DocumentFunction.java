package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.URL;

/**
 * Takes one or two arguments. The optional second argument supplies a base node whose location
 * resolves relative URIs.
 */
class DocumentFunction implements Function {

    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] argExprs, 
                                        PrefixToNamespace prefixToNamespace,
                                        boolean continuable)
        throws ParseException {
	if (argExprs.length != 1 && argExprs.length != 2)
	    throw new ParseException("expected one or two arguments");

	final ConvertibleExpr expr = argExprs[0];
	// Only the first node of the base node-set is used; an empty node-set behaves like no base.
	final ConvertibleNodeSetExpr base = 
            (argExprs.length == 1) ? null : argExprs[1].makeNodeSetExpr();

	// A node-set argument loads one document per node; otherwise the argument is read as a single
	// URI string.
	if (expr instanceof NodeSetExpr) {
	    final NodeSetExpr nodeSetExpr = (NodeSetExpr)expr;
	    
	    return new ConvertibleNodeSetExpr() {
		    public NodeIterator eval(XNode context,
                                             ExprContext exprContext) 
                        throws EvalException {
			return document(exprContext,
                          nodeSetExpr.eval(context, exprContext), 
                          (base == null) ? 
                             null : 
                             base.eval(context, exprContext).next());
		    }
		};
	} else if (expr instanceof VariantExpr) {
	    final VariantExpr variantExpr = (VariantExpr)expr;

	    return new ConvertibleNodeSetExpr() {
		    public NodeIterator eval(XNode context, ExprContext exprContext) 
			throws EvalException {
			Variant value = variantExpr.eval(context, exprContext);
			// For a variant, whether it is a node-set or a string is only known at evaluation
			// time.
			if (value.isNodeSet()) {
			    return document(exprContext, value.convertToNodeSet(), 
					    (base == null) ? 
					     null : 
					     base.eval(context, exprContext).next());
			} else {
			    return document(exprContext, value.convertToString(), 
					    (base == null) ? 
					     null : 
					     base.eval(context, exprContext).next());
			}
		    }
		};
	} else {
	    final ConvertibleStringExpr stringExpr = expr.makeStringExpr();

	    return new ConvertibleNodeSetExpr() {
		    public NodeIterator eval(XNode context, ExprContext exprContext) 
			throws EvalException {
			String uriRef = stringExpr.eval(context, exprContext);
			return document(exprContext, uriRef, 
					(base == null) ? 
					 null : 
					 base.eval(context, exprContext).next());
		    }
		};
	}
    }

    /*
     * Evaluation.
     */

    private final static NodeIterator document(ExprContext exprContext,
					       NodeIterator iter, 
					       XNode base)
        throws EvalException {
	// Starts with one slot and doubles as needed.
	NodeIterator[] iters = new NodeIterator[1];
	int count = 0;

	while (true) {
	    XNode node = iter.next();
	    if (node == null) 
		break;

	    if (count == iters.length) {
		NodeIterator[] newIters = new NodeIterator[iters.length*2];
		System.arraycopy(iters, 0, newIters, 0, iters.length);
		iters = newIters;
	    }

	    // Each node's string value is the URI. With no base, the node's own location is the base
	    // URL.
	    iters[count] = document(exprContext,
                                    Converter.toString(node),
                                    (base == null) ? node : base);
	    ++count;
	}

	// With an empty node-set, or only one document, there is nothing to merge.
	if (count > 1)
	    return new MergeNodeIterator(iters, count);
	else if (count == 1)
	    return iters[0];
	else
	    return NullNodeIterator.INSTANCE;
    }

    private final static NodeIterator document(ExprContext exprContext,
					       String uriRef,
                                               XNode base)
        throws EvalException {
	// With no base node the URL is null, so uriRef is resolved without a base.
	URL baseURL = (base == null) ? null : base.location();
	return exprContext.getDocument(uriRef, baseURL);
    }
}
