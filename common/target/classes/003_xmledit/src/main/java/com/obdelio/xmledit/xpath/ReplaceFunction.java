package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.regex.PatternSyntaxException;

/**
 * Function replace.
 *
 * <p>Important: an object of this class is immutable and therefore thread-safe.</p>
 */
class ReplaceFunction implements Function {
	public ConvertibleExpr makeCallExpr(
		ConvertibleExpr[] args, PrefixToNamespace ptn, boolean supportNoPrefix)
		throws ParseException
	{
		// Takes 3 or 4 arguments; flags is optional.
		if (args.length < 3 || args.length > 4) {
			throw new ParseException(
				"wrong number of arguments: should be: "+
				"input pattern replacement flags?");
		}

		final ConvertibleStringExpr inputExpr = args[0].makeStringExpr();
		final ConvertibleStringExpr patternExpr = args[1].makeStringExpr();
		final ConvertibleStringExpr replacementExpr = args[2].makeStringExpr();
		final ConvertibleStringExpr flagsExpr = 
			(args.length == 4) ? args[3].makeStringExpr() : null;

		return new ConvertibleStringExpr() {
			public String eval(XNode node, ExprContext context)
				throws EvalException
			{
				String input = ((StringExpr) inputExpr).eval(node, context);
				String pattern = ((StringExpr) patternExpr).eval(node, context);
				String replacement = ((StringExpr) replacementExpr).eval(node, context);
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

				// Every match is replaced, so replace("a-b-c", "-", "+") gives "a+b+c". '$' and
				// '\' in the replacement follow Matcher.replaceAll syntax, where $1 is group 1.
				return regex.matcher(input).replaceAll(replacement);
			}
		};
	}
}
