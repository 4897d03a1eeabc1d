/*
 * Compiles XPath text into trees of expression objects in two passes. tokenize splits the whole
 * string into tokens, each with a one-letter kind, and recursive-descent methods then walk them by
 * precedence (binary levels, unary and union, paths and steps, primaries and calls), building
 * ConvertibleExpr objects whose eval methods capture operands already converted to the needed
 * type. Each public entry point creates a fresh instance, because tokens, kinds and pos are
 * per-parse state. Patterns take a separate route that yields a chain of PathPattern alternatives,
 * and calls are resolved against a static function table filled once at class load.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Parses XPath 1.0 expressions and XSLT patterns. An unprefixed name is in no namespace; a prefix
 * is looked up in the given PrefixToNamespace. When unknown prefixes are accepted, a name having
 * an undeclared prefix is taken whole as an unqualified name, as found in documents loaded
 * without namespace processing.
 */
public final class ExprParser {
	/**
	 * Function table keyed by Name; written only in the static block below, afterwards just read
	 * by parseCall and isFunctionAvailable.
	 */
	private static final HashMap functions = new HashMap();

	static {
		// Core functions go in first, so an extension entry below with an equal Name replaces the
		// core one.
		CoreFunction.register(functions);
		Object[] extensions = {
			"concat", new ConcatFunction(), "substring", new SubstringFunction(),
			"ends-with", new EndsWithFunction(), "matches", new MatchesFunction(),
			"replace", new ReplaceFunction(), "if", new IfFunction(),
			"min", new MinFunction(), "max", new MaxFunction(),
			"index-of-node", new IndexOfNodeFunction(), "generate-id", new GenerateIdFunction(),
			"key", new KeyFunction(), "document", new DocumentFunction(),
			"resolve-uri", new ResolveURIFunction(), "relativize-uri", new RelativizeURIFunction(),
			"serialize", new SerializeFunction(), "system-property", new SystemPropertyFunction(),
			"element-available", new ElementAvailableFunction(),
			"function-available", new FunctionAvailableFunction(),
			"property", new PropertyFunction(), "uri-or-file-name", new URIOrFileNameFunction(),
			"unparsed-entity-uri", new UnparsedEntityURIFunction()
		};
		// Reads the array as pairs, a name string at each even index and its Function at the next
		// odd index, so it must keep an even length.
		for (int i = 0; i < extensions.length; i += 2)
			functions.put(Name.get((String) extensions[i]), extensions[i + 1]);
	}

	public static boolean isFunctionAvailable(Name name) {
		return functions.containsKey(name);
	}

	public static StringExpr parseStringExpr(String expr, PrefixToNamespace prefixToNamespace,
	                                         boolean acceptUnknownPrefix)
		throws ParseException {
		// A new parser per call, since the token list, kinds and position are mutable instance
		// state; the letter picks the conversion in parse.
		return (StringExpr) new ExprParser(expr, prefixToNamespace, acceptUnknownPrefix).parse('s');
	}

	public static NumberExpr parseNumberExpr(String expr, PrefixToNamespace prefixToNamespace,
	                                         boolean acceptUnknownPrefix)
		throws ParseException {
		return (NumberExpr) new ExprParser(expr, prefixToNamespace, acceptUnknownPrefix).parse('n');
	}

	public static BooleanExpr parseBooleanExpr(String expr, PrefixToNamespace prefixToNamespace,
	                                           boolean acceptUnknownPrefix)
		throws ParseException {
		return (BooleanExpr) new ExprParser(expr, prefixToNamespace, acceptUnknownPrefix).parse('b');
	}

	public static NodeSetExpr parseNodeSetExpr(String expr, PrefixToNamespace prefixToNamespace,
	                                           boolean acceptUnknownPrefix)
		throws ParseException {
		return (NodeSetExpr) new ExprParser(expr, prefixToNamespace, acceptUnknownPrefix).parse('N');
	}

	public static VariantExpr parseVariantExpr(String expr, PrefixToNamespace prefixToNamespace,
	                                           boolean acceptUnknownPrefix)
		throws ParseException {
		return (VariantExpr) new ExprParser(expr, prefixToNamespace, acceptUnknownPrefix).parse('v');
	}

	public static PathPattern parsePattern(String pattern, PrefixToNamespace prefixToNamespace,
	                                       boolean acceptUnknownPrefix)
		throws ParseException {
		return (PathPattern) new ExprParser(pattern, prefixToNamespace, acceptUnknownPrefix).parse('p');
	}

	/*
	 * Parsing.
	 */

	private static final String[][] OPERATORS = {
		{ "or" }, { "and" }, { "=", "!=" }, { "<", "<=", ">", ">=" }, { "+", "-" },
		{ "*", "div", "mod" }
	};
	/**
	 * Order matters: compare treats indices 0 and 1 as equality tests and mirrors 2 and 3 onto 4
	 * and 5 by XOR with 6.
	 */
	private static final List COMPARISONS =
		Arrays.asList(new String[] { "=", "!=", "<", "<=", ">", ">=" });
	/**
	 * parseStep uses a token's index in this list as its node test code, so the order is
	 * significant.
	 */
	private static final List NODE_TYPES =
		Arrays.asList(new String[] { "node", "text", "comment", "processing-instruction" });
	private static final ConvertibleExpr[] NO_EXPRS = new ConvertibleExpr[0];

	/**
	 * Climbs parent links from the context node to the topmost node and yields just that one; it
	 * serves leading '/' and '//'.
	 */
	private static final ConvertibleNodeSetExpr ROOT = new ConvertibleNodeSetExpr() {
		public NodeIterator eval(XNode context, ExprContext exprContext) {
			XNode root = context;
			for (XNode parent; (parent = root.parent()) != null; )
				root = parent;
			return new SingleNodeIterator(root);
		}
	};

	private final String expr;
	private final PrefixToNamespace prefixToNamespace;
	private final boolean acceptUnknownPrefix;
	private final ArrayList tokens = new ArrayList();
	/**
	 * The kind of each token: 'o' operator or punctuation, 'n' name test, 'f' function name,
	 * 't' node type, 'a' axis name, 'l' literal, 'd' number, 'v' variable name.
	 */
	private final StringBuffer kinds = new StringBuffer();
	private int pos;

	private ExprParser(String expr, PrefixToNamespace prefixToNamespace,
	                   boolean acceptUnknownPrefix) {
		this.expr = expr;
		this.prefixToNamespace = prefixToNamespace;
		this.acceptUnknownPrefix = acceptUnknownPrefix;
	}

	/**
	 * Tokenizes the whole string before parsing any of it, then insists no tokens remain; e.g.
	 * 'a)' parses 'a' and fails on the ')'.
	 */
	private Object parse(char type) throws ParseException {
		try {
			tokenize();
			if (type == 'p') {
				PathPattern pattern = parsePattern();
				if (pos < tokens.size())
					throw unexpected(null);
				return pattern;
			}

			ConvertibleExpr e = parseExpr();
			if (pos < tokens.size())
				throw unexpected(null);
			switch (type) {
			case 's':
				return e.makeStringExpr();
			case 'n':
				return e.makeNumberExpr();
			case 'b':
				return e.makeBooleanExpr();
			case 'v':
				return e.makeVariantExpr();
			default:
				return e.makeNodeSetExpr();
			}
		} catch (ParseException e) {
			// Prefixes the message with the quoted source, e.g. 'a +' gives "'a +': unexpected
			// end".
			throw new ParseException("'" + expr + "': " + e.getMessage());
		}
	}

	private void tokenize() throws ParseException {
		int length = expr.length();
		int i = 0;
		for (;;) {
			while (i < length && " \t\r\n".indexOf(expr.charAt(i)) >= 0)
				++i;
			if (i == length)
				return;

			// After a name, literal, number, variable, ')', ']', '.' or '..', a name is an
			// operator name and '*' is the multiply operator.
			int last = kinds.length() - 1;
			// Only the previous token counts: in 'div div div' the first and last are name tests
			// and the middle one is the division operator.
			boolean operator = last >= 0 && ("nldv".indexOf(kinds.charAt(last)) >= 0 ||
				")].".indexOf(((String) tokens.get(last)).charAt(0)) >= 0);
			char c = expr.charAt(i);
			int start = i;
			char kind = 'o';
			String token;
			// Literals have no escapes: the token is the text up to the next identical quote,
			// without the quotes, and i moves past the closing one.
			if (c == '"' || c == '\'') {
				i = expr.indexOf(c, i + 1);
				if (i < 0)
					throw new ParseException("unterminated string literal");
				token = expr.substring(start + 1, i++);
				kind = 'l';
			} else if (isDigit(expr, i) || (c == '.' && isDigit(expr, i + 1))) {
				while (isDigit(expr, i))
					++i;
				if (i < length && expr.charAt(i) == '.') {
					do {
						++i;
					} while (isDigit(expr, i));
				}
				token = expr.substring(start, i);
				kind = 'd';
			} else if (c == '$') {
				i = scanQName(i + 1);
				token = expr.substring(start + 1, i);
				if (token.length() == 0)
					throw new ParseException("expected a variable name after '$'");
				kind = 'v';
			} else if (c == '*' && !operator) {
				token = "*";
				++i;
				kind = 'n';
			} else if (XMLUtil.isNCNameStartChar(c)) {
				i = scanNCName(i);
				// In operand position 'p:*' is one token and otherwise a full QName is scanned; in
				// operator position only an NCName is read, and it must be one of the four
				// operator words.
				if (!operator && i + 1 < length && expr.charAt(i) == ':' &&
					expr.charAt(i + 1) == '*') {
					i += 2;
				} else if (!operator) {
					i = scanQName(start);
				}
				token = expr.substring(start, i);
				if (operator) {
					if (" and or mod div ".indexOf(" " + token + " ") < 0)
						throw new ParseException("unexpected '" + token + "', expected an operator");
				} else {
					// Looks past whitespace: '(' makes a node type or function name, '::' an axis,
					// anything else a name test; e.g. 'text (' is a node type and 'count(' a
					// function.
					int j = i;
					while (j < length && " \t\r\n".indexOf(expr.charAt(j)) >= 0)
						++j;
					if (expr.startsWith("(", j))
						kind = NODE_TYPES.contains(token) ? 't' : 'f';
					else
						kind = expr.startsWith("::", j) ? 'a' : 'n';
				}
			} else {
				// Two-character operators are tried first so '//' or '!=' are not split; a lone
				// character outside the list, such as '!' or ':', is rejected.
				String two = expr.substring(i, Math.min(i + 2, length));
				token = (" // :: .. != <= >= ".indexOf(" " + two + " ") >= 0) ?
					two : String.valueOf(c);
				if (token.length() == 1 && "/()[].@,|+-=<>*".indexOf(c) < 0)
					throw new ParseException("unexpected character '" + c + "'");
				i += token.length();
			}
			tokens.add(token);
			kinds.append(kind);
		}
	}

	private static boolean isDigit(String s, int i) {
		return i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9';
	}

	/**
	 * Returns i unchanged when no name starts there, which is how callers detect an empty name.
	 */
	private int scanNCName(int i) {
		if (i < expr.length() && XMLUtil.isNCNameStartChar(expr.charAt(i))) {
			do {
				++i;
			} while (i < expr.length() && (XMLUtil.isNCNameStartChar(expr.charAt(i)) ||
				XMLUtil.isNCNameOtherChar(expr.charAt(i))));
		}
		return i;
	}

	/**
	 * The colon is taken only when a name start follows it, so 'child::x' scans just 'child' and
	 * leaves '::' for the axis check.
	 */
	private int scanQName(int i) {
		i = scanNCName(i);
		if (i + 1 < expr.length() && expr.charAt(i) == ':' &&
			XMLUtil.isNCNameStartChar(expr.charAt(i + 1)))
			i = scanNCName(i + 1);
		return i;
	}

	/**
	 * Returns 0 past the end, so at, accept and startsStep answer false there instead of throwing.
	 */
	private char kind() {
		return (pos < kinds.length()) ? kinds.charAt(pos) : 0;
	}

	/**
	 * Only operator-kind tokens match, so a literal '(' or a name test spelled 'or' is not taken
	 * for punctuation.
	 */
	private boolean at(String operator) {
		return kind() == 'o' && tokens.get(pos).equals(operator);
	}

	private boolean accept(String operator) {
		if (!at(operator))
			return false;
		++pos;
		return true;
	}

	private void expect(String operator) throws ParseException {
		if (!accept(operator))
			throw unexpected("'" + operator + "'");
	}

	private ParseException unexpected(String expected) {
		return new ParseException(
			((pos < tokens.size()) ? "unexpected '" + tokens.get(pos) + "'" : "unexpected end") +
			((expected == null) ? "" : ", expected " + expected));
	}

	private ConvertibleExpr parseExpr() throws ParseException {
		return parseBinary(0);
	}

	/**
	 * Levels run lowest precedence first; past the last one parsing drops to unary expressions.
	 * The loop makes each level left-associative: '1 - 2 - 3' becomes (1 - 2) - 3, which is -4.
	 */
	private ConvertibleExpr parseBinary(int level) throws ParseException {
		if (level == OPERATORS.length)
			return parseUnary();

		ConvertibleExpr e = parseBinary(level + 1);
		for (;;) {
			String operator = null;
			for (int i = 0; i < OPERATORS[level].length; ++i) {
				if (at(OPERATORS[level][i]))
					operator = OPERATORS[level][i];
			}
			if (operator == null)
				return e;
			++pos;
			e = makeBinaryExpr(operator, e, parseBinary(level + 1));
		}
	}

	private static ConvertibleExpr makeBinaryExpr(String operator, ConvertibleExpr e1,
	                                              ConvertibleExpr e2) {
		// Operands are converted once at parse time; Java's || and && leave the right operand
		// unevaluated when the left one decides.
		if (operator.equals("or") || operator.equals("and")) {
			final boolean or = operator.equals("or");
			final BooleanExpr b1 = e1.makeBooleanExpr();
			final BooleanExpr b2 = e2.makeBooleanExpr();
			return new ConvertibleBooleanExpr() {
				public boolean eval(XNode context, ExprContext exprContext) throws EvalException {
					return or ? (b1.eval(context, exprContext) || b2.eval(context, exprContext)) :
						(b1.eval(context, exprContext) && b2.eval(context, exprContext));
				}
			};
		}

		// Comparisons keep both sides as variants, because the rule depends on whether each side
		// turns out to be a node-set, boolean, number or string.
		final int comparison = COMPARISONS.indexOf(operator);
		if (comparison >= 0) {
			final VariantExpr v1 = e1.makeVariantExpr();
			final VariantExpr v2 = e2.makeVariantExpr();
			return new ConvertibleBooleanExpr() {
				public boolean eval(XNode context, ExprContext exprContext) throws EvalException {
					return compare(v1.eval(context, exprContext), v2.eval(context, exprContext),
						comparison);
				}
			};
		}

		// Only the first character is switched on: 'd' is div, and 'm' for mod reaches the
		// default, Java %, so -5 mod 2 is -1.
		final char c = operator.charAt(0);
		final NumberExpr n1 = e1.makeNumberExpr();
		final NumberExpr n2 = e2.makeNumberExpr();
		return new ConvertibleNumberExpr() {
			public double eval(XNode context, ExprContext exprContext) throws EvalException {
				double d1 = n1.eval(context, exprContext);
				double d2 = n2.eval(context, exprContext);
				switch (c) {
				case '+':
					return d1 + d2;
				case '-':
					return d1 - d2;
				case '*':
					return d1 * d2;
				case 'd':
					return d1 / d2;
				default:
					return d1 % d2;
				}
			}
		};
	}

	/**
	 * Compares two values as XPath 1.0 does. A comparison with a node-set is true when it is
	 * true for the string-value of one of its nodes (for the boolean of the node-set when the
	 * other value is a boolean).
	 *
	 * @param comparison index in COMPARISONS: =, !=, &lt;, &lt;=, &gt;, &gt;=
	 */
	private static boolean compare(Variant v1, Variant v2, int comparison)
		throws EvalException {
		// A non-node-set on the left is swapped to the right with the operator mirrored: '3 < $n'
		// becomes '$n > 3', index 2 XOR 6 giving 4.
		if (!v1.isNodeSet()) {
			if (!v2.isNodeSet())
				return compareValues(value(v1), value(v2), comparison);
			// a < b is b > a: swap <, > and <=, >=.
			return compare(v2, v1, (comparison < 2) ? comparison : comparison ^ 6);
		}

		Object value2 = v2.isNodeSet() ? null : value(v2);
		if (value2 instanceof Boolean) {
			return compareValues(Boolean.valueOf(v1.convertToBoolean()), value2, comparison);
		}
		// strings2 holds either the string-value of each node of v2 or the single non-boolean
		// value of v2.
		ArrayList strings2 = new ArrayList();
		if (value2 == null) {
			NodeIterator iter2 = v2.convertToNodeSet();
			for (XNode n; (n = iter2.next()) != null; )
				strings2.add(Converter.toString(n));
		} else {
			strings2.add(value2);
		}

		// Stops at the first pair satisfying the operator; an empty node-set on either side leaves
		// no pair, so even '!=' yields false here.
		NodeIterator iter1 = v1.convertToNodeSet();
		for (XNode n; (n = iter1.next()) != null; ) {
			String string1 = Converter.toString(n);
			for (int i = 0; i < strings2.size(); ++i) {
				if (compareValues(string1, strings2.get(i), comparison))
					return true;
			}
		}
		return false;
	}

	/**
	 * A VariantBase gives up its stored value, whose Java type steers compareValues; any other
	 * variant is compared by its string.
	 */
	private static Object value(Variant v) throws EvalException {
		return (v instanceof VariantBase) ? ((VariantBase) v).value : v.convertToString();
	}

	/**
	 * Equality converts both sides to boolean if either is a Boolean, else to numbers if either is
	 * a Double, else uses equals; the ordering tests always compare numbers, so '10' > '9' is
	 * true.
	 */
	private static boolean compareValues(Object value1, Object value2, int comparison) {
		if (comparison < 2) {
			boolean equal;
			if (value1 instanceof Boolean || value2 instanceof Boolean)
				equal = Converter.toBoolean(value1) == Converter.toBoolean(value2);
			else if (value1 instanceof Double || value2 instanceof Double)
				equal = Converter.toNumber(value1) == Converter.toNumber(value2);
			else
				equal = value1.equals(value2);
			// Yields equal for '=' and its negation for '!='; with NaN on a side, numeric '=' is
			// false and '!=' true.
			return equal == (comparison == 0);
		}

		double d1 = Converter.toNumber(value1);
		double d2 = Converter.toNumber(value2);
		switch (comparison) {
		case 2:
			return d1 < d2;
		case 3:
			return d1 <= d2;
		case 4:
			return d1 > d2;
		default:
			return d1 >= d2;
		}
	}

	private ConvertibleExpr parseUnary() throws ParseException {
		// Unary minus recurses, so '--1' is 1, and binds tighter than every binary operator.
		if (accept("-")) {
			final NumberExpr n = parseUnary().makeNumberExpr();
			return new ConvertibleNumberExpr() {
				public double eval(XNode context, ExprContext exprContext) throws EvalException {
					return -n.eval(context, exprContext);
				}
			};
		}

		ConvertibleExpr e = parsePath();
		while (accept("|")) {
			final NodeSetExpr n1 = e.makeNodeSetExpr();
			final NodeSetExpr n2 = parsePath().makeNodeSetExpr();
			e = new ConvertibleNodeSetExpr() {
				public NodeIterator eval(XNode context, ExprContext exprContext)
					throws EvalException {
					return new UnionNodeIterator(n1.eval(context, exprContext),
						n2.eval(context, exprContext));
				}
			};
		}
		return e;
	}

	private ConvertibleExpr parsePath() throws ParseException {
		// A bare '/' is the root when no step follows; '//' must be followed by a step, since
		// parseStep fails without a node test.
		if (accept("/"))
			return startsStep() ? parseSteps(ROOT, false) : ROOT;
		if (accept("//"))
			return parseSteps(ROOT, true);
		if (startsStep())
			return parseSteps(null, false);

		// A primary followed by '[', '/' or '//' is a filter expression and must be usable as a
		// node-set; otherwise it is returned as is.
		ConvertibleExpr e = parsePrimary();
		if (!at("[") && !at("/") && !at("//"))
			return e;

		ConvertibleNodeSetExpr filtered = e.makeNodeSetExpr();
		if (at("[")) {
			final NodeSetExpr nodes = filtered;
			// The primary's nodes are read into a list first, so the predicates filter that whole
			// list; the survivors are handed out through an array iterator.
			final Object[] predicates = StepExpr.compile(parsePredicates());
			filtered = new ConvertibleNodeSetExpr() {
				public NodeIterator eval(XNode context, ExprContext exprContext)
					throws EvalException {
					return new ArrayNodeIterator(ArrayNodeIterator.toArray(StepExpr.filter(
						NodeListSorter.toList(nodes.eval(context, exprContext)), predicates,
						exprContext)));
				}
			};
		}
		if (accept("/"))
			return parseSteps(filtered, false);
		return accept("//") ? parseSteps(filtered, true) : filtered;
	}

	private boolean startsStep() {
		char kind = kind();
		return kind == 'n' || kind == 't' || kind == 'a' || at(".") || at("..") || at("@");
	}

	/**
	 * Parses a relative location path whose first step follows '/' (or '//' when
	 * <code>descendant</code> is true) after <code>base</code>, if any.
	 */
	private ConvertibleNodeSetExpr parseSteps(ConvertibleNodeSetExpr base, boolean descendant)
		throws ParseException {
		for (;;) {
			StepExpr step = parseStep();
			if (descendant) {
				// "//x" is "descendant::x" unless a predicate needs the position among siblings.
				if (step.axis == StepExpr.CHILD && !step.hasPredicates()) {
					step.axis = StepExpr.DESCENDANT;
				} else {
					// Any other step, e.g. '//@id', gets an explicit descendant-or-self::node()
					// step in front.
					base = compose(base, new StepExpr(StepExpr.DESCENDANT_OR_SELF,
						StepExpr.NODE, null, NO_EXPRS));
				}
			}
			// Each step wraps the path built so far, left to right; a null base means a relative
			// path whose first step stands alone.
			base = compose(base, step);

			if (accept("//"))
				descendant = true;
			else if (accept("/"))
				descendant = false;
			else
				return base;
		}
	}

	private static ConvertibleNodeSetExpr compose(ConvertibleNodeSetExpr expr1,
	                                              ConvertibleNodeSetExpr expr2) {
		return (expr1 == null) ? expr2 : new ComposeExpr(expr1, expr2);
	}

	private StepExpr parseStep() throws ParseException {
		// '.' and '..' return at once, so a '[' after them is not read as a predicate here.
		if (accept("."))
			return new StepExpr(StepExpr.SELF, StepExpr.NODE, null, NO_EXPRS);
		if (accept(".."))
			return new StepExpr(StepExpr.PARENT, StepExpr.NODE, null, NO_EXPRS);

		int axis = StepExpr.CHILD;
		if (accept("@")) {
			axis = StepExpr.ATTRIBUTE;
		} else if (kind() == 'a') {
			// The axis code is the position of its name in StepExpr.AXES.
			axis = Arrays.asList(StepExpr.AXES).indexOf(tokens.get(pos));
			if (axis < 0)
				throw new ParseException("unknown axis '" + tokens.get(pos) + "'");
			++pos;
			expect("::");
		}

		int test;
		Object arg = null;
		char kind = kind();
		String token = (kind == 0) ? null : (String) tokens.get(pos);
		if (kind == 'n') {
			++pos;
			if (token.equals("*")) {
				test = StepExpr.ANY;
			} else if (token.endsWith(":*")) {
				String prefix = token.substring(0, token.length() - 2);
				// With a known prefix 'p:*' tests the namespace; an unknown prefix, allowed only
				// when unknown prefixes are accepted, falls back to a PREFIX test on the text
				// 'p:'.
				arg = namespace(prefix);
				test = StepExpr.NAMESPACE_TEST;
				if (arg == null) {
					arg = prefix + ":";
					test = StepExpr.PREFIX;
				}
			} else {
				arg = name(token);
				test = StepExpr.NAME;
			}
		} else if (kind == 't') {
			++pos;
			expect("(");
			// Kind 't' guarantees the name is in NODE_TYPES; only processing-instruction takes a
			// literal, as in processing-instruction('target').
			test = NODE_TYPES.indexOf(token);
			if (test == StepExpr.PI && kind() == 'l')
				arg = tokens.get(pos++);
			expect(")");
		} else {
			throw unexpected("a node test");
		}
		return new StepExpr(axis, test, arg, parsePredicates());
	}

	private ConvertibleExpr[] parsePredicates() throws ParseException {
		ArrayList predicates = new ArrayList();
		while (accept("[")) {
			predicates.add(parseExpr());
			expect("]");
		}
		return (ConvertibleExpr[]) predicates.toArray(NO_EXPRS);
	}

	private Namespace namespace(String prefix) throws ParseException {
		// The 'xml' prefix is bound even without a prefix map; a null result survives only when
		// unknown prefixes are accepted.
		Namespace namespace = "xml".equals(prefix) ? Namespace.XML :
			(prefixToNamespace == null) ? null : prefixToNamespace.prefixToNamespace(prefix);
		if (namespace == null && !acceptUnknownPrefix)
			throw new ParseException("undeclared prefix '" + prefix + "'");
		return namespace;
	}

	private Name name(String qualifiedName) throws ParseException {
		Name name = Name.parse(qualifiedName, true, prefixToNamespace);
		// When Name.parse gives null and unknown prefixes are accepted, the whole qualified text,
		// colon included, becomes the name.
		if (name == null) {
			if (!acceptUnknownPrefix)
				throw new ParseException("undeclared prefix in '" + qualifiedName + "'");
			name = Name.get(qualifiedName);
		}
		return name;
	}

	private ConvertibleExpr parsePrimary() throws ParseException {
		if (accept("(")) {
			ConvertibleExpr e = parseExpr();
			expect(")");
			return e;
		}

		char kind = kind();
		final String token = (kind == 0) ? null : (String) tokens.get(pos);
		switch (kind) {
		case 'l':
			++pos;
			return new ConvertibleStringExpr() {
				public String eval(XNode context, ExprContext exprContext) {
					return token;
				}
			};
		case 'd':
			++pos;
			return new NumberConstantExpr(Double.parseDouble(token));
		case 'v': {
			++pos;
			// The name is resolved at parse time, but the value is looked up on each evaluation; a
			// missing variable fails then, quoting the name as written.
			final Name name = name(token);
			return new ConvertibleVariantExpr() {
				public Variant eval(XNode context, ExprContext exprContext)
					throws EvalException {
					Variant value = exprContext.getVariableValue(name, context);
					if (value == null)
						throw new EvalException("undefined variable '" + token + "'");
					return value;
				}
			};
		}
		case 'f':
			++pos;
			return parseCall(token);
		default:
			throw unexpected(null);
		}
	}

	private ConvertibleExpr parseCall(String functionName) throws ParseException {
		// Arguments are parsed before the name is looked up, so a syntax error inside them is
		// reported ahead of an unknown function.
		expect("(");
		ArrayList args = new ArrayList();
		if (!accept(")")) {
			do {
				args.add(parseExpr());
			} while (accept(","));
			expect(")");
		}

		Name name = Name.parse(functionName, true, prefixToNamespace);
		Function function = (name == null) ? null : (Function) functions.get(name);
		if (function == null)
			throw new ParseException("unknown function '" + functionName + "'");
		try {
			// The function builds its own call expression and may reject the arguments; its
			// message gains a 'name(): ' prefix, then parse adds the quoted source.
			return function.makeCallExpr((ConvertibleExpr[]) args.toArray(NO_EXPRS),
				prefixToNamespace, acceptUnknownPrefix);
		} catch (ParseException e) {
			throw new ParseException(functionName + "(): " + e.getMessage());
		}
	}

	/**
	 * Parses Pattern: LocationPathPattern ('|' LocationPathPattern)*.
	 */
	private PathPattern parsePattern() throws ParseException {
		// Relative by default; a leading '//' is consumed and dropped, as a relative pattern
		// already matches at any depth, and a bare '/' has no steps and matches only the root.
		int anchor = PathPattern.RELATIVE;
		ConvertibleNodeSetExpr idKey = null;
		boolean descendant = false;
		boolean step = true;
		if (accept("/")) {
			anchor = PathPattern.ROOT;
			step = startsStep();
		} else if (!accept("//") && kind() == 'f' &&
			(tokens.get(pos).equals("id") || tokens.get(pos).equals("key"))) {
			anchor = PathPattern.ID_KEY;
			// An id() or key() call anchors the pattern; descendant is read before accept consumes
			// the '//', and with no following step the call stands alone.
			idKey = parseCall((String) tokens.get(pos++)).makeNodeSetExpr();
			descendant = at("//");
			step = accept("/") || accept("//");
		}

		ArrayList steps = new ArrayList();
		ArrayList descendants = new ArrayList();
		while (step) {
			StepExpr s = parseStep();
			if (s.axis != StepExpr.CHILD && s.axis != StepExpr.ATTRIBUTE)
				throw new ParseException("only the child and attribute axes are allowed in patterns");
			steps.add(s);
			// descendants[i] tells whether step i followed '//', so PathPattern searches all
			// ancestors instead of just the parent.
			descendants.add(Boolean.valueOf(descendant));
			descendant = at("//");
			step = accept("/") || accept("//");
		}

		boolean[] d = new boolean[descendants.size()];
		for (int i = 0; i < d.length; ++i)
			d[i] = ((Boolean) descendants.get(i)).booleanValue();
		// Alternatives after '|' parse recursively into a chain, so 'a|b|c' links a to b to c.
		return new PathPattern(anchor, idKey,
			(StepExpr[]) steps.toArray(new StepExpr[steps.size()]), d,
			accept("|") ? parsePattern() : null);
	}
}
