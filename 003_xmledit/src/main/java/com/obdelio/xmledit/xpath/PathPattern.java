package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;

/**
 * A compiled XSLT pattern: location path patterns joined by '|'. Each one is matched from its
 * last step back to its first, climbing from the node to its ancestors.
 */
public class PathPattern implements Pattern {
	static final int RELATIVE = 0, ROOT = 1, ID_KEY = 2;

	private final int anchor;
	private final ConvertibleNodeSetExpr idKey; // the id() or key() call of ID_KEY
	private final StepExpr[] steps;
	private final boolean[] descendant; // steps[i] follows '//' (or id/key '//')
	private final PathPattern alternative;

	PathPattern(int anchor, ConvertibleNodeSetExpr idKey, StepExpr[] steps,
	            boolean[] descendant, PathPattern alternative) {
		this.anchor = anchor;
		this.idKey = idKey;
		this.steps = steps;
		this.descendant = descendant;
		this.alternative = alternative;
	}

	public boolean matches(XNode node, ExprContext exprContext) throws EvalException {
		for (PathPattern p = this; p != null; p = p.alternative) {
			if (p.matches(node, p.steps.length - 1, exprContext))
				return true;
		}
		return false;
	}

	private boolean matches(XNode node, int i, ExprContext exprContext) throws EvalException {
		if (i < 0) {
			if (anchor == ROOT)
				return node.type() == Node.DOCUMENT;
			NodeIterator iter = idKey.eval(node, exprContext);
			for (XNode n; (n = iter.next()) != null; ) {
				if (n.equals(node))
					return true;
			}
			return false;
		}

		if (!steps[i].matches(node, exprContext))
			return false;
		if (i == 0 && anchor == RELATIVE)
			return true;
		XNode parent = node.parent();
		if (!descendant[i])
			return parent != null && matches(parent, i - 1, exprContext);
		for (; parent != null; parent = parent.parent()) {
			if (matches(parent, i - 1, exprContext))
				return true;
		}
		return false;
	}
}
