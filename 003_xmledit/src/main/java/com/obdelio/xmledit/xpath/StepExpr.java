package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A location step: an axis, a node test and predicates. The selected nodes are returned in
 * document order; predicates see them in axis order.
 */
final class StepExpr extends ConvertibleNodeSetExpr {
	static final String[] AXES = {
		"ancestor", "ancestor-or-self", "attribute", "child", "descendant",
		"descendant-or-self", "following", "following-sibling", "namespace", "parent",
		"preceding", "preceding-sibling", "self"
	};
	static final int ANCESTOR = 0, ANCESTOR_OR_SELF = 1, ATTRIBUTE = 2, CHILD = 3,
		DESCENDANT = 4, DESCENDANT_OR_SELF = 5, FOLLOWING = 6, FOLLOWING_SIBLING = 7,
		NAMESPACE = 8, PARENT = 9, PRECEDING = 10, PRECEDING_SIBLING = 11, SELF = 12;

	/**
	 * Node tests: node(), text(), comment(), processing-instruction(), *, a name, prefix:* and,
	 * for an undeclared prefix that is accepted, a prefix matched against unqualified names.
	 */
	static final int NODE = 0, TEXT = 1, COMMENT = 2, PI = 3, ANY = 4, NAME = 5,
		NAMESPACE_TEST = 6, PREFIX = 7;

	int axis;
	private final int test;
	private final Object arg; // Name, Namespace, PI target or "prefix:"
	private final Object[] predicates; // NumberExpr, VariantExpr or BooleanExpr

	StepExpr(int axis, int test, Object arg, ConvertibleExpr[] predicates) {
		this.axis = axis;
		this.test = test;
		this.arg = arg;
		this.predicates = compile(predicates);
	}

	boolean hasPredicates() {
		return predicates.length > 0;
	}

	boolean test(XNode node) {
		int type = node.type();
		switch (test) {
		case NODE:
			return type != Node.DOCUMENT_TYPE_DECLARATION;
		case TEXT:
			return type == Node.TEXT;
		case COMMENT:
			return type == Node.COMMENT;
		case PI:
			return type == Node.PROCESSING_INSTRUCTION && (arg == null || arg.equals(node.name().getLocalPart()));
		}

		if (type != ((axis == ATTRIBUTE) ? 6 : Node.ELEMENT))
			return false;
		Name name = node.name();
		switch (test) {
		case NAME:
			return name == arg;
		case NAMESPACE_TEST:
			return name.getNamespace() == arg;
		case PREFIX:
			return name.getNamespace() == Namespace.NONE &&
				name.getLocalPart().startsWith((String) arg);
		default:
			return true;
		}
	}

	public NodeIterator eval(XNode context, ExprContext exprContext) throws EvalException {
		boolean reverse = axis == ANCESTOR || axis == ANCESTOR_OR_SELF ||
			axis == PRECEDING || axis == PRECEDING_SIBLING;
		if (predicates.length == 0 && !reverse && axis != ATTRIBUTE)
			return new AxisIterator(context);

		ArrayList nodes = NodeListSorter.toList(new AxisIterator(context));
		if (axis == ATTRIBUTE)
			Collections.sort(nodes, new DocumentOrderComparator());
		nodes = filter(nodes, predicates, exprContext);
		if (reverse)
			Collections.reverse(nodes);
		return new ArrayNodeIterator(ArrayNodeIterator.toArray(nodes));
	}

	/**
	 * Tests a node against this step used as a pattern step (child or attribute axis).
	 */
	boolean matches(XNode node, ExprContext exprContext) throws EvalException {
		int type = node.type();
		if (type == Node.DOCUMENT || (type == 6) != (axis == ATTRIBUTE) || !test(node))
			return false;

		// Predicates that use no position are tested on the node alone; so are those of a node
		// without parent, at position 1 of 1.
		XNode parent = node.parent();
		PositionContext context = new PositionContext(exprContext, 1);
		context.position = 1;
		for (int p = 0; p < predicates.length; ++p) {
			boolean accepted = accepts(predicates[p], node, context);
			if (context.asked && parent != null)
				break;
			if (!accepted)
				return false;
		}
		if (!context.asked || parent == null)
			return true;

		NodeIterator iter = eval(parent, exprContext);
		for (XNode n; (n = iter.next()) != null; ) {
			if (n.equals(node))
				return true;
		}
		return false;
	}

	/**
	 * Keeps the nodes for which each predicate in turn is true.
	 */
	static ArrayList filter(ArrayList nodes, Object[] predicates, ExprContext exprContext)
		throws EvalException
	{
		for (int p = 0; p < predicates.length; ++p) {
			Object predicate = predicates[p];
			PositionContext context = new PositionContext(exprContext, nodes.size());
			ArrayList kept = new ArrayList();
			for (int i = 0; i < nodes.size(); ++i) {
				XNode n = (XNode) nodes.get(i);
				context.position = i + 1;
				if (accepts(predicate, n, context))
					kept.add(n);
			}
			nodes = kept;
		}
		return nodes;
	}

	/**
	 * Evaluates one predicate for the node at context.position; a number (or a variable holding
	 * one) is compared to that position.
	 */
	private static boolean accepts(Object predicate, XNode node, PositionContext context)
		throws EvalException
	{
		if (predicate instanceof NumberExpr) {
			context.asked = true;
			return ((NumberExpr) predicate).eval(node, context) == context.position;
		}
		if (predicate instanceof VariantExpr) {
			Variant v = ((VariantExpr) predicate).eval(node, context);
			if (!(v instanceof VariantBase && ((VariantBase) v).value instanceof Double))
				return v.convertToBoolean();
			context.asked = true;
			return v.convertToNumber() == context.position;
		}
		return ((BooleanExpr) predicate).eval(node, context);
	}

	/**
	 * Converts each predicate to the NumberExpr, VariantExpr or BooleanExpr that filter takes.
	 */
	static Object[] compile(ConvertibleExpr[] exprs) {
		Object[] predicates = new Object[exprs.length];
		for (int i = 0; i < exprs.length; ++i) {
			ConvertibleExpr e = exprs[i];
			predicates[i] = (e instanceof ConvertibleNumberExpr ||
				e instanceof ConvertibleVariantExpr) ? (Object) e : e.makeBooleanExpr();
		}
		return predicates;
	}

	/**
	 * Returns the node after <code>node</code> in document order, within the subtree of
	 * <code>root</code> (anywhere when root is null); attributes excluded.
	 */
	static XNode nextInTree(XNode node, XNode root) {
		XNode child = node.firstChild();
		return (child != null) ? child : nextAfterSubtree(node, root);
	}

	private static XNode nextAfterSubtree(XNode node, XNode root) {
		for (; node != null && node != root; node = node.parent()) {
			XNode sibling = node.following();
			if (sibling != null)
				return sibling;
		}
		return null;
	}

	/**
	 * Gives the context position and size to predicates, and tells whether they were asked.
	 */
	private static final class PositionContext extends DelegateExprContext {
		int position;
		boolean asked;
		private final int last;

		PositionContext(ExprContext exprContext, int last) {
			super(exprContext);
			this.last = last;
		}

		public int getPosition() {
			asked = true;
			return position;
		}

		public int getLastPosition() {
			asked = true;
			return last;
		}
	}

	/**
	 * Returns, in axis order, the nodes of the axis that pass the node test.
	 */
	private final class AxisIterator implements NodeIterator {
		private final XNode origin;
		private XNode pending;
		private XNode ancestor; // preceding axis: the next ancestor of origin to skip
		private Enumeration attributes;

		AxisIterator(XNode origin) {
			this.origin = origin;
			pending = first();
		}

		public XNode next() {
			while (pending != null) {
				XNode n = pending;
				pending = advance(n);
				if (test(n))
					return n;
			}
			return null;
		}

		private XNode first() {
			boolean attribute = origin.type() == 6;
			switch (axis) {
			case ANCESTOR:
			case PARENT:
				return origin.parent();
			case ATTRIBUTE:
				attributes = origin.attributes();
				return advance(null);
			case CHILD:
			case DESCENDANT:
				return origin.firstChild();
			case FOLLOWING:
				return attribute ? nextInTree(origin.parent(), null) :
					nextAfterSubtree(origin, null);
			case FOLLOWING_SIBLING:
				return attribute ? null : origin.following();
			case NAMESPACE:
				return null;
			case PRECEDING: {
				XNode start = attribute ? origin.parent() : origin;
				ancestor = start.parent();
				return previous(start);
			}
			case PRECEDING_SIBLING:
				return attribute ? null : origin.preceding();
			default: // self, ancestor-or-self, descendant-or-self
				return origin;
			}
		}

		private XNode advance(XNode n) {
			switch (axis) {
			case ANCESTOR:
			case ANCESTOR_OR_SELF:
				return n.parent();
			case ATTRIBUTE:
				return (attributes != null && attributes.hasMoreElements()) ?
					(XNode) attributes.nextElement() : null;
			case CHILD:
			case FOLLOWING_SIBLING:
				return n.following();
			case DESCENDANT:
			case DESCENDANT_OR_SELF:
				return nextInTree(n, origin);
			case FOLLOWING:
				return nextInTree(n, null);
			case PRECEDING:
				return previous(n);
			case PRECEDING_SIBLING:
				return n.preceding();
			default: // self, parent
				return null;
			}
		}

		/**
		 * Returns the node before n in document order, skipping the ancestors of origin.
		 */
		private XNode previous(XNode n) {
			for (;;) {
				XNode sibling = n.preceding();
				if (sibling != null) {
					for (XNode child; (child = sibling.lastChild()) != null; )
						sibling = child;
					return sibling;
				}
				n = n.parent();
				if (n != ancestor)
					return n;
				if (n == null)
					return null;
				ancestor = n.parent();
			}
		}
	}
}
