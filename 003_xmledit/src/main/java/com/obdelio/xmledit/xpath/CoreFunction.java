/*
 * Implements most XPath 1.0 core functions with one class whose code indexes parallel tables of
 * names and argument counts. makeCallExpr checks the count at parse time, fills in the context
 * node for an omitted optional argument, and returns an anonymous expression whose eval switches
 * on the same code. The functions taking strings are built last, after the node-set, number and
 * boolean ones.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.HashMap;

/**
 * The XPath 1.0 core functions that have no class of their own (concat and substring have one).
 */
final class CoreFunction implements Function {
	/**
	 * A name's position in this array is its function code, so it must line up with the constants
	 * below and with MIN and MAX.
	 */
	private static final String[] NAMES = {
		"last", "position", "count", "id", "local-name", "namespace-uri", "name",
		"string", "starts-with", "contains", "substring-before", "substring-after",
		"string-length", "normalize-space", "translate",
		"boolean", "not", "true", "false", "lang",
		"number", "sum", "floor", "ceiling", "round"
	};
	private static final int LAST = 0, POSITION = 1, COUNT = 2, ID = 3, LOCAL_NAME = 4,
		NAMESPACE_URI = 5, NAME = 6, STRING = 7, STARTS_WITH = 8, CONTAINS = 9,
		SUBSTRING_BEFORE = 10, SUBSTRING_AFTER = 11, STRING_LENGTH = 12,
		NORMALIZE_SPACE = 13, TRANSLATE = 14, BOOLEAN = 15, NOT = 16, TRUE = 17,
		FALSE = 18, LANG = 19, NUMBER = 20, SUM = 21, FLOOR = 22, CEILING = 23,
		ROUND = 24;
	/**
	 * Minimum and maximum argument counts, by function. When the maximum is 1 and no argument is
	 * given, the argument is the context node.
	 */
	private static final int[] MIN = {
		0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 2, 2, 0, 0, 3, 1, 1, 0, 0, 1, 0, 1, 1, 1, 1
	};
	private static final int[] MAX = {
		0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 3, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1
	};

	private final int code;

	private CoreFunction(int code) {
		this.code = code;
	}

	static void register(HashMap functions) {
		for (int i = 0; i < NAMES.length; ++i)
			functions.put(Name.get(NAMES[i]), new CoreFunction(i));
	}

	public ConvertibleExpr makeCallExpr(ConvertibleExpr[] args,
	                                    PrefixToNamespace prefixToNamespace,
	                                    boolean acceptUnknownPrefix)
		throws ParseException {
		final int c = code;
		// For example, contains with one argument fails because MIN and MAX are both 2, giving
		// "expected 2 argument(s)"; round with none gives "expected 1 argument(s)".
		if (args.length < MIN[c] || args.length > MAX[c]) {
			throw new ParseException((MIN[c] == MAX[c]) ? "expected " + MIN[c] + " argument(s)" :
				"expected " + MIN[c] + " to " + MAX[c] + " arguments");
		}
		// With no arguments, a function whose MAX is above 0 gets a self-axis expression, so
		// string() means string(.). The arg stays null only for last, position, true and false,
		// which never read it.
		ConvertibleExpr arg = (args.length > 0) ? args[0] :
			(MAX[c] > 0) ? new SelfAxisExpr() : null;

		switch (c) {
		case STRING:
			return arg.makeStringExpr();
		case BOOLEAN:
			return arg.makeBooleanExpr();
		case NUMBER:
			return arg.makeNumberExpr();
		case ID: {
			final VariantExpr value = arg.makeVariantExpr();
			return new ConvertibleNodeSetExpr() {
				public NodeIterator eval(XNode node, ExprContext context) throws EvalException {
					Variant v = value.eval(node, context);
					NodeIterator iter = v.isNodeSet() ?
						new ValueIdIterator(node, v.convertToNodeSet(), context) :
						new ValueIdIterator.Iterator(node, v.convertToString(), context);
					// Results for several ids may repeat or come out of order, so they are sorted
					// into document order before UniqueNodeIterator, matching the node-set
					// contract.
					return new UniqueNodeIterator(
						NodeListSorter.sort(iter, new DocumentOrderComparator()));
				}
			};
		}
		case LOCAL_NAME:
		case NAMESPACE_URI:
		case NAME: {
			final NodeSetExpr nodes = arg.makeNodeSetExpr();
			return new ConvertibleStringExpr() {
				public String eval(XNode node, ExprContext context) throws EvalException {
					// Only the first node counts; an empty set or a node with no name yields "".
					XNode n = nodes.eval(node, context).next();
					Name name = (n == null) ? null : n.name();
					if (name == null)
						return "";
					switch (c) {
					case LOCAL_NAME:
						return name.getLocalPart();
					case NAMESPACE_URI:
						return name.getNamespace().getURI();
					default:
						return name.format(n.type() == 6, n.namespacePrefixMap());
					}
				}
			};
		}
		case LAST:
		case POSITION:
		case COUNT:
		case SUM: {
			final NodeSetExpr nodes = (arg == null) ? null : arg.makeNodeSetExpr();
			return new ConvertibleNumberExpr() {
				public double eval(XNode node, ExprContext context) throws EvalException {
					if (c == LAST)
						return context.getLastPosition();
					if (c == POSITION)
						return context.getPosition();
					// count adds 1 per node; sum adds each node's string-value as a number, so one
					// non-numeric node makes the sum NaN.
					double result = 0;
					NodeIterator iter = nodes.eval(node, context);
					for (XNode n; (n = iter.next()) != null; ) {
						result += (c == COUNT) ? 1 : Converter.toNumber(Converter.toString(n));
					}
					return result;
				}
			};
		}
		case FLOOR:
		case CEILING:
		case ROUND: {
			final NumberExpr number = arg.makeNumberExpr();
			return new ConvertibleNumberExpr() {
				public double eval(XNode node, ExprContext context) throws EvalException {
					double d = number.eval(node, context);
					if (c == FLOOR)
						return Math.floor(d);
					// ceiling, NaN and infinities go to Math.ceil, which returns NaN and
					// infinities unchanged.
					if (c == CEILING || Double.isNaN(d) || Double.isInfinite(d))
						return Math.ceil(d);
					// Rounds half up: 2.5 gives 3, -2.5 gives floor(-2.0) = -2, and any value in
					// [-0.5, 0) gives negative zero.
					return (d < 0 && d >= -0.5) ? -0.0 : Math.floor(d + 0.5);
				}
			};
		}
		case NOT:
		case TRUE:
		case FALSE: {
			final BooleanExpr b = (arg == null) ? null : arg.makeBooleanExpr();
			return new ConvertibleBooleanExpr() {
				public boolean eval(XNode node, ExprContext context) throws EvalException {
					return (c == NOT) ? !b.eval(node, context) : (c == TRUE);
				}
			};
		}
		}

		// The remaining functions take strings.
		final StringExpr[] s = new StringExpr[Math.max(args.length, 1)];
		// At least one slot is made so that s[0] exists. Every function reaching here has an
		// argument or a self-axis default, so arg is not null.
		s[0] = arg.makeStringExpr();
		for (int i = 1; i < args.length; ++i)
			s[i] = args[i].makeStringExpr();

		switch (c) {
		case STARTS_WITH:
		case CONTAINS:
		case LANG:
			return new ConvertibleBooleanExpr() {
				public boolean eval(XNode node, ExprContext context) throws EvalException {
					String s0 = s[0].eval(node, context);
					if (c == LANG)
						return lang(node, s0);
					String s1 = s[1].eval(node, context);
					return (c == STARTS_WITH) ? s0.startsWith(s1) : s0.indexOf(s1) >= 0;
				}
			};
		case STRING_LENGTH:
			return new ConvertibleNumberExpr() {
				public double eval(XNode node, ExprContext context) throws EvalException {
					String s0 = s[0].eval(node, context);
					// Counts code points, so a surrogate pair counts as one character.
					return s0.codePointCount(0, s0.length());
				}
			};
		default:
			return new ConvertibleStringExpr() {
				public String eval(XNode node, ExprContext context) throws EvalException {
					String s0 = s[0].eval(node, context);
					if (c == NORMALIZE_SPACE)
						return XMLUtil.collapseWhiteSpace(s0);
					String s1 = s[1].eval(node, context);
					if (c == TRANSLATE)
						return translate(s0, s1, s[2].eval(node, context));
					// Uses the first match: substring-before("a/b/c", "/") is "a" and
					// substring-after is "b/c".
					int i = s0.indexOf(s1);
					if (i < 0)
						return "";
					return (c == SUBSTRING_BEFORE) ? s0.substring(0, i) :
						s0.substring(i + s1.length());
				}
			};
		}
	}

	private static String translate(String string, String from, String to) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < string.length(); ++i) {
			char ch = string.charAt(i);
			// Only the first occurrence of a character in from counts. A character whose position
			// is past the end of to is dropped: translate("abc", "abc", "A") gives "A".
			int j = from.indexOf(ch);
			if (j < 0)
				buffer.append(ch);
			else if (j < to.length())
				buffer.append(to.charAt(j));
		}
		return buffer.toString();
	}

	/**
	 * True when the xml:lang of the node (or of its nearest ancestor having one) is lang or a
	 * sublanguage of it, ignoring case.
	 */
	private static boolean lang(XNode node, String lang) {
		// Walks up from the node, so a start that is not an element checks its ancestors, and the
		// nearest xml:lang found decides the result.
		for (XNode n = node; n != null; n = n.parent()) {
			String value = (n.type() == Node.ELEMENT) ? n.attributeValue(Name.XML_LANG) : null;
			if (value != null) {
				int length = lang.length();
				// For example, the value "en-US" matches lang "en" because the next character is
				// '-', but "english" does not.
				return value.regionMatches(true, 0, lang, 0, length) &&
					(value.length() == length || value.charAt(length) == '-');
			}
		}
		return false;
	}
}
