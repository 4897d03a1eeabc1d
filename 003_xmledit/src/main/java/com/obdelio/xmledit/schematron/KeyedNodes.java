/*
 * Answers key lookups from an index that maps each key name to key values and each value to the
 * nodes that have it. The index for a document is built on the first request for that document.
 * indexDocument walks the document node and its top-level comments, processing instructions and
 * elements, then reaches every attribute and descendant through doIndexDocument. At each node it
 * calls applyKeySpec once per key specification. applyKeySpec evaluates the use expression and
 * passes each resulting string to addKeyedNode, which appends the node unless it is already there.
 * Indexes are cached by document identity and reused by later lookups.
 */
package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xpath.ArrayNodeIterator;
import com.obdelio.xmledit.xpath.Converter;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprContext;
import com.obdelio.xmledit.xpath.NodeIterator;
import com.obdelio.xmledit.xpath.NullNodeIterator;
import com.obdelio.xmledit.xpath.SingleNodeIterator;
import com.obdelio.xmledit.xpath.Variant;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Per-document index of the nodes keyed by the given key specifications.
 */
final class KeyedNodes
{
    /**
     * Key specifications, applied in array order to every visited node.
     */
    private KeySpec[] keySpecs;
    /**
     * Maps each document, by identity, to its index. The index maps a key name, by identity, to a
     * map from key value to the keyed nodes.
     */
    private IdentityHashMap/*<Document,IdentityHashMap<Name,HashMap<String,XNode[]>>>*/ docToMap;

    public KeyedNodes(KeySpec[] keySpecs)
    {
	this.keySpecs = keySpecs;
	this.docToMap = new IdentityHashMap(3);
    }

    /**
     * Returns an empty iterator when the node has no document, the key name has no entries, or no
     * node has this value. A single node is wrapped in a SingleNodeIterator and several nodes in
     * an ArrayNodeIterator.
     */
    public NodeIterator getKeyedNodes(Name keyName, String keyValue,
				      XNode someNode, ExprContext context)
	throws EvalException
    {
	Document doc = (Document) someNode.document();
	if (doc == null)
	    return NullNodeIterator.INSTANCE;

	IdentityHashMap nameToMap = (IdentityHashMap) docToMap.get(doc);

	if (nameToMap == null)
	{
	    nameToMap = new IdentityHashMap();
	    // The index is stored only once it is fully built, so an EvalException during indexing
	    // leaves no entry and the next lookup indexes the document again.
	    indexDocument(doc, context, nameToMap);

	    docToMap.put(doc, nameToMap);
	}

	HashMap valueToNodes = (HashMap) nameToMap.get(keyName);

	if (valueToNodes == null)
	    return NullNodeIterator.INSTANCE;

	XNode[] nodes = (XNode[]) valueToNodes.get(keyValue);

	if (nodes == null)
	    return NullNodeIterator.INSTANCE;

	NodeIterator nodeIter;

	if (nodes.length == 1)
	    nodeIter = new SingleNodeIterator(nodes[0]);
	else
	    nodeIter = new ArrayNodeIterator(nodes);

	return nodeIter;
    }

    private void indexDocument(Document doc, ExprContext context,
			       IdentityHashMap nameToMap)
	throws EvalException
    {
	// The document node itself is tested against each key before its children are.
	for (int k = 0; k < keySpecs.length; ++k)
	    applyKeySpec(keySpecs[k], doc, context, nameToMap);

	for (Node node = doc.getFirstChild();
	     node != null;
	     node = node.getNextSibling())
	{
	    // Index node.
	    boolean shouldProcess = false, hasAttrs = false;

	    switch (node.getNodeType())
	    {
	    case Node.ELEMENT:
		// Element: also index its attributes and descendants.
		hasAttrs = true;
		// Fall through...

	    case Node.COMMENT:
	    case Node.PROCESSING_INSTRUCTION:
		shouldProcess = true;
		break;

	    // Other top-level node types, such as text, are not indexed.
	    default:
		break;
	    }

	    if (shouldProcess)
	    {
		for (int k = 0; k < keySpecs.length; ++k)
		    applyKeySpec(keySpecs[k], node, context, nameToMap);

		if (hasAttrs)
		    doIndexDocument((Element) node, context, nameToMap);
	    }
	}
    }

    /**
     * Recursively keys every attribute of elem, then every child node of any type, descending into
     * child elements depth first.
     */
    private void doIndexDocument(Element elem, ExprContext context,
				 IdentityHashMap nameToMap)
	throws EvalException
    {
	// Index attributes, if any.
	for (Enumeration en = elem.getAttributes(); en.hasMoreElements(); )
	{
	    Attribute att = (Attribute) en.nextElement();

	    for (int k = 0; k < keySpecs.length; ++k)
		applyKeySpec(keySpecs[k], att, context, nameToMap);
	}

	// Index descendants, if any.

	for (Node node = elem.getFirstChild();
	     node != null;
	     node = node.getNextSibling())
	{
	    // Index node.
	    for (int k = 0; k < keySpecs.length; ++k)
		applyKeySpec(keySpecs[k], node, context, nameToMap);

	    if (node instanceof Element)
		doIndexDocument((Element) node, context, nameToMap);
	}
    }

    /**
     * Tests the node against the match pattern, evaluates the use expression on it and keys the
     * node under each string obtained. A node-set result keys the node once per member, using that
     * member's string value: two members with values a and b store the node under both, and an
     * empty set keys nothing. Any other result is converted to a single string.
     */
    private void applyKeySpec(KeySpec keySpec, XNode node, ExprContext context,
			      IdentityHashMap nameToMap)
	throws EvalException
    {
	if (! keySpec.matchPattern.matches(node, context))
	    return;

	if (node instanceof Attribute)
	{
	    // Key a copy of the attribute rather than the attribute itself.
	    node = node.deepCopy();
	}

	// When the context supports it, evaluation sees the key specification's URL as its default
	// base URL.
	if (context instanceof ValidateExprContext)
	{
	    ValidateExprContext vctx = (ValidateExprContext) context;
	    vctx.defaultBaseURL = keySpec.specURL;
	}

	Variant va = keySpec.useExpr.eval(node, context);

	if (va.isNodeSet())
	{
	    NodeIterator nodeIter = va.convertToNodeSet();

	    for (;;)
	    {
		XNode keyedNode = nodeIter.next();
		if (keyedNode == null)
		    break;

		String keyValue = Converter.toString(keyedNode);
		addKeyedNode(node, keySpec.keyName, keyValue, nameToMap);
	    }
	}
	else
	{
	    String keyValue = va.convertToString();
	    addKeyedNode(node, keySpec.keyName, keyValue, nameToMap);
	}
    }

    /**
     * Stores node under keyName and keyValue, creating the inner map on first use. Arrays are
     * replaced rather than changed: adding n3 to [n1, n2] stores a new three-element array. A node
     * equal to one already stored is not added again.
     */
    private static void addKeyedNode(XNode node, Name keyName, String keyValue,
				     IdentityHashMap nameToMap)
    {
	HashMap valueToNodes = (HashMap) nameToMap.get(keyName);
	if (valueToNodes == null)
	{
	    valueToNodes = new HashMap();
	    nameToMap.put(keyName, valueToNodes);
	}

	XNode[] nodes = null;

	XNode[] oldNodes = (XNode[]) valueToNodes.get(keyValue);

	if (oldNodes != null)
	{
	    boolean doIt = true;

	    for (int i = 0, len = oldNodes.length; i < len; ++i)
	    {
		XNode oldNode = oldNodes[i];

		if (oldNode.equals(node))
		{
		    doIt = false;
		    break;
		}
	    }

	    if (doIt)
	    {
		nodes = new XNode[oldNodes.length + 1];

		System.arraycopy(oldNodes, 0, nodes, 0, oldNodes.length);
		nodes[oldNodes.length] = node;
	    }
	}
	else
	{
	    nodes = new XNode[] { node };
	}

	if (nodes != null)
	    valueToNodes.put(keyValue, nodes);
    }
}
