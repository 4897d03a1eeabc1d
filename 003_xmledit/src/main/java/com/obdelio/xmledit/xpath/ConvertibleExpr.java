package com.obdelio.xmledit.xpath;

/**
 * A parsed expression, which can be converted to an expression of each type.
 */
abstract class ConvertibleExpr {
	abstract ConvertibleStringExpr makeStringExpr();

	abstract ConvertibleNumberExpr makeNumberExpr();

	abstract ConvertibleBooleanExpr makeBooleanExpr();

	abstract ConvertibleVariantExpr makeVariantExpr();

	/**
	 * Only node-sets and values whose type is known at evaluation time convert to node-sets.
	 */
	ConvertibleNodeSetExpr makeNodeSetExpr() throws ParseException {
		throw new ParseException("expected a node-set");
	}
}
