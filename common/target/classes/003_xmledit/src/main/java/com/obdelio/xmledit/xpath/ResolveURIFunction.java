package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Function resolve-uri.
 *
 * <p>Important: an object of this class is immutable and therefore thread-safe.</p>
 */
class ResolveURIFunction implements Function {
	public ConvertibleExpr makeCallExpr(
		ConvertibleExpr[] args, PrefixToNamespace ptn, boolean supportNoPrefix)
		throws ParseException
	{
		if (args.length < 1 || args.length > 2) {
			throw new ParseException("expected 1 or 2 arguments");
		}

		final ConvertibleStringExpr relativeExpr = args[0].makeStringExpr();
		final ConvertibleStringExpr baseExpr = 
			(args.length == 1) ? null : args[1].makeStringExpr();

		return new ConvertibleStringExpr() {
			public String eval(XNode node, ExprContext context)
				throws EvalException
			{
				String relative = ((StringExpr) relativeExpr).eval(node, context);

				URL absolute;

				// An argument that already parses as an absolute URL is returned as is, and the
				// base is never evaluated.
				try {
					absolute = new URL(relative);
					return relative;
				} catch (MalformedURLException e) {
					// Ignore.
				}

				URL baseURL;

				// With no base argument, the context node's location is the base. Having none is
				// an error.
				if ((StringExpr) baseExpr != null)	{
					String base = ((StringExpr) baseExpr).eval(node, context);

					try {
						baseURL = new URL(base);
					} catch (MalformedURLException e) {
						throw new EvalException("invalid argument to resolve-uri: '"+
							base+"' malformed URL");
					}
				} else {
					// Use context node.
					baseURL = node.location();
					if (baseURL == null) {
						throw new EvalException("resolve-uri cannot use the context node "+
							"to resolve its relative URI argument: the context node has no "+
							"location property");
					}
				}


				try {
					// For example, "img/b.png" against base "file:/d/a.xml" gives
					// "file:/d/img/b.png".
					absolute = new URL(baseURL, relative);
				} catch (MalformedURLException e) {
					throw new EvalException("invalid argument to resolve-uri: '"+
						relative+"' malformed URL");
				}

				return absolute.toExternalForm();
			}
		};
	}
}
