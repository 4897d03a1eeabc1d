package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;

import java.net.URL;

/**
 * Context in which expressions are evaluated.
 */
public interface ExprContext {

    /*
     * Context/iterator/deref.
     */

    /** 
     * Returns the context position of an expression evaluation.
     */
    public int getPosition()
	throws EvalException;

    /** 
     * Returns the context size (last position) of an expression evaluation.
     */
    public int getLastPosition()
	throws EvalException;

    /**
     * Gets the value of a variable. 
     *
     * @param name name of a variable whose value must be retreived. 
     *             This name is as returned by Name.qualify.
     * @param context current context.
     * @return value of the variable.
     */
    public Variant getVariableValue(Name name, XNode context)
        throws EvalException;

    /** 
     * Returns the current node.
     */
    public XNode getCurrent(XNode context);

    /*
     * ID and KEY table.
     */

    /**
     * Finds the element that has a given unique ID. 
     *
     * @param context a node of the document that must be searched for the 
     *                element that has the given ID.
     * @param id unique ID whose owner element must be returned.
     * @return owner element of the unique ID or null if the searched ID was
     *         not found.
     */
    public XNode findElementWithId(XNode context, String id) throws EvalException;

    /**
     * Tests whether an element is associated with a given unique ID. 
     *
     * @param context a node of the document that must be searched for the 
     *                element that has the given ID.
     * @param id unique ID whose owner element must be compared.
     * @return true if the given element is associated with the given unique
     *         ID.
     */
    public boolean isElementWithId(XNode context, String id) throws EvalException;

    /**
     * Retrieves document specified by its URI.
     *
     * @param uriRef URI of a document with optional fragment identifier. If
     *               this URI is relative, then it refers to baseURL.
     * @param baseURL base URL relative to which the URI reference is 
     *                resolved.
     * @return NodeIterator over the top-level element/pseudo-root of the
     *         given document.
     */
    public NodeIterator getDocument(String uriRef, URL baseURL)
        throws EvalException;

    /**
     * Get node-set indexed as specified by an xsl:key definition.
     *
     * @param keyName name of the xsl:key definition to use to index the 
     *                specified node-set. The name must be qualified by using
     *                Name.qualify. This name is as returned by Name.qualify.
     * @param keyValue a key value. Actually, the string-value which must be 
     *                 searched as the value of a key.
     * @param nodes node-set to search.
     */
    public NodeIterator getKeyedNodes(Name keyName, String keyValue, XNode nodes)
	throws EvalException;
}
