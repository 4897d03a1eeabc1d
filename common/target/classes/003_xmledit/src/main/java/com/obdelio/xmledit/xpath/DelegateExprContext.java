package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;

import java.net.URL;

/**
 * Sends every ExprContext call to origContext unchanged; subclasses override only the calls whose
 * answer they change.
 */
public abstract class DelegateExprContext implements ExprContext {

    /**
     * origContext receives every call that is not overridden.
     */
    protected DelegateExprContext(ExprContext origContext) {
	this.origContext = origContext;
    }

    /*
     * ExprContext forwarding.
     */

    public int getPosition()
	throws EvalException {
	return origContext.getPosition();
    }

    public int getLastPosition()
	throws EvalException {
	return origContext.getLastPosition();
    }

    public Variant getVariableValue(Name name, XNode context)
        throws EvalException {
	return origContext.getVariableValue(name, context);
    }

    public XNode getCurrent(XNode context) {
	return origContext.getCurrent(context);
    }

    public XNode findElementWithId(XNode context, String id) 
	throws EvalException {
	return origContext.findElementWithId(context, id);
    }

    public boolean isElementWithId(XNode context, String id)
	throws EvalException {
	return origContext.isElementWithId(context, id);
    }

    public NodeIterator getDocument(String uriRef, URL baseURL)
        throws EvalException {
	return origContext.getDocument(uriRef, baseURL);
    }

    public NodeIterator getKeyedNodes(Name name, String use, XNode nodes)
	throws EvalException {
	return origContext.getKeyedNodes(name, use, nodes);
    }

    /*
     * Instance creation.
     */

    ExprContext origContext;
}
