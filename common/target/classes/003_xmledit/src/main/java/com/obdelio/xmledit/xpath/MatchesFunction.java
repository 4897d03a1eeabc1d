package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.regex.PatternSyntaxException;

/**
 * Function matches.
 *
 * <p>Important: an object of this class is immutable and therefore thread-safe.</p>
 */
class MatchesFunction implements Function {
	public ConvertibleExpr makeCallExpr(
		ConvertibleExpr[] args, PrefixToNamespace ptn, boolean supportNoPrefix)
		throws ParseException
	{
		// Takes 2 or 3 arguments; flags is optional.
		if (args.length < 2 || args.length > 3) {
			throw new ParseException(
				"wrong number of arguments: should be: input pattern flags?");
		}

		final ConvertibleStringExpr inputExpr = args[0].makeStringExpr();
		final ConvertibleStringExpr patternExpr = args[1].makeStringExpr();
		final ConvertibleStringExpr flagsExpr = 
			(args.length == 3) ? args[2].makeStringExpr() : null;

		return new ConvertibleBooleanExpr() {
			public boolean eval(XNode node, ExprContext context)
				throws EvalException
			{
				String input = ((StringExpr) inputExpr).eval(node, context);
				String pattern = ((StringExpr) patternExpr).eval(node, context);
				String flags = "";
				if ((StringExpr) flagsExpr != null) {
					flags = ((StringExpr) flagsExpr).eval(node, context);
				}

				// Only 'i' and 'm' are recognized. Any other flag character is ignored without
				// error.
				int f = 0;

				if (flags.indexOf('i') >= 0) {
					// Case insensitive.
					f |= java.util.regex.Pattern.CASE_INSENSITIVE;
				}
				if (flags.indexOf('m') >= 0) {
					// Multi-line mode.
					f |= java.util.regex.Pattern.MULTILINE;
				}

				java.util.regex.Pattern regex;
				try {
					// The pattern and flags are compiled on every evaluation because both may
					// differ for each context node.
					regex = java.util.regex.Pattern.compile(pattern, f);
				} catch (PatternSyntaxException e) {
					throw new EvalException("invalid pattern '"+pattern+"': "+
						e.getMessage());
				}

				// find() rather than matches(): any matching substring is enough, so
				// matches("abc", "b") is true.
				return regex.matcher(input).find();
			}
		};
	}
}
