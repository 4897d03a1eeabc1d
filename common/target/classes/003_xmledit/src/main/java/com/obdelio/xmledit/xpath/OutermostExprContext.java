package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;

import java.net.URL;

/**
 * Default ExprContext implementation.
 */
public class OutermostExprContext implements ExprContext {
	/**
	 * With no enclosing context, the node is the only item, so both position and last are 1.
	 */
	public int getPosition() throws EvalException {
		return 1;
	}
	
	public int getLastPosition() throws EvalException {
		return 1;
	}
	
	public Variant getVariableValue(Name name, XNode current)
		throws EvalException
	{
		// Undefined variable.
		return null;
	}

	public XNode getCurrent(XNode node) {
		return node;
	}

	public XNode findElementWithId(XNode current, String id) 
		throws EvalException
	{
		return null;
	}

	public boolean isElementWithId(XNode current, String id)
		throws EvalException
	{
		return false;
	}

	public com.obdelio.xmledit.xpath.NodeIterator 
	getDocument(String baseURI, URL url) throws EvalException 
	{
		return NullNodeIterator.INSTANCE;
	}

	/**
	 * No keys are defined here, so key() always yields an empty node-set in this context.
	 */
	public com.obdelio.xmledit.xpath.NodeIterator 
	getKeyedNodes(Name name, String value, XNode current) 
		throws EvalException
	{
		return NullNodeIterator.INSTANCE;
	}
}
