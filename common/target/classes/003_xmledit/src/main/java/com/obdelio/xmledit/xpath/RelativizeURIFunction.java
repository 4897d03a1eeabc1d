package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Function relativize-uri.
 *
 * <p>Important: an object of this class is immutable and therefore thread-safe.</p>
 */
class RelativizeURIFunction implements Function {
	public ConvertibleExpr makeCallExpr(
		ConvertibleExpr[] args, PrefixToNamespace ptn, boolean supportNoPrefix)
		throws ParseException
	{
		// With one argument, the context node's location is the base. Having none is an error.
		if (args.length < 1 || args.length > 2) {
			throw new ParseException("expected 1 or 2 arguments");
		}

		final ConvertibleStringExpr absoluteExpr = args[0].makeStringExpr();
		final ConvertibleStringExpr baseExpr = 
			(args.length == 1) ? null : args[1].makeStringExpr();

		return new ConvertibleStringExpr() {
			public String eval(XNode node, ExprContext context)
				throws EvalException
			{
				String absolute = ((StringExpr) absoluteExpr).eval(node, context);

				URL absURL;
				try {
					// The first argument must parse as an absolute URL, or EvalException is
					// thrown.
					absURL = new URL(absolute);
				} catch (MalformedURLException e) {
					throw new EvalException("invalid argument to relativize-uri: '"+
						absolute+"' malformed URL");
				}

				URL baseURL;

				if ((StringExpr) baseExpr != null)	{
					String base = ((StringExpr) baseExpr).eval(node, context);

					try {
						baseURL = new URL(base);
					} catch (MalformedURLException e) {
						throw new EvalException("invalid argument to relativize-uri: '"+
							base+"' malformed URL");
					}
				} else {
					// Use context node.
					baseURL = node.location();
					if (baseURL == null) {
						throw new EvalException("relativize-uri cannot use the context node "+
							"to relativize its absolute URI argument: the context node has "+
							"no location property");
					}
				}

				// An empty fragment, as in "a.xml#", is treated as no fragment.
				String fragment = absURL.getRef();
				if (fragment != null && fragment.length() == 0) {
					fragment = null;
				}
				
				// sameFile ignores the fragment. For "file:/d/a.xml#s1" with base "file:/d/a.xml"
				// the result is "#s1". The same file with no fragment still goes through the
				// relative-path step.
				if (absURL.sameFile(baseURL) && fragment != null) {
					// "XXX#yyy" -> "#yyy" 
					return "#"+fragment;
				}

				String relative = URLUtil.getRelativeRawPath(absURL, baseURL);
				// When no relative path can be computed, the absolute argument is returned
				// unchanged.
				if (relative == null) {
					return absolute;
				}

				// The fragment is added back after the relative path.
				if (fragment != null) {
					// "XXX" + "#yyy" -> "XXX#yyy" 
					relative += "#"+fragment;
				}

				return relative;
			}
		};
	}
}
