package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.XNode;

/**
 * Builds an ID from identity hash codes in base 36; an empty node-set gives "".
 */
class GenerateIdFunction extends FunctionOpt1 {

    ConvertibleExpr makeCallExpr(ConvertibleExpr nodeSetExpr0)
        throws ParseException {
	final ConvertibleNodeSetExpr nodeSetExpr = 
	    nodeSetExpr0.makeNodeSetExpr();

	return new ConvertibleStringExpr() {
		public String eval(XNode context, ExprContext exprContext)
		    throws EvalException {
		    XNode node = 
			nodeSetExpr.eval(context, exprContext).next();
		    if (node != null) {
			StringBuffer buf = new StringBuffer("gi-");
			// An attribute gets both its element's hash and its name's hash, so its ID differs
			// from its element's ID.
			if (node instanceof Attribute) {
			    Attribute attr = (Attribute)node;
			    buf.append(Integer.toString(System.identityHashCode(
			        attr.element), 36));
			    buf.append("-");
			    buf.append(Integer.toString(System.identityHashCode(
			        attr.name), 36));
			} else {
			    buf.append(Integer.toString(System.identityHashCode(
			        node), 36));
			}

			return buf.toString();
		    } 

		    return "";
		}
	    };
    }
}
