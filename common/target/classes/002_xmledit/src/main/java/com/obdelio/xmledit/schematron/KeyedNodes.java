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
 * Key index built lazily, once per document, on the first lookup in that document. It is never
 * rebuilt, so later changes to a document are not seen by this instance.
 */
final class KeyedNodes {
    public KeyedNodes(KeySpec[] keySpecs) {
        this.keySpecs = keySpecs;
        docToMap = new IdentityHashMap(3);
    }

    public NodeIterator getKeyedNodes(Name keyName, String keyValue,
                                      XNode contextNode, ExprContext context)
        throws EvalException {

        // A node with no owning document has no keys, so the result is empty.
        Document document = (Document) contextNode.document();
        if (document == null) {
            return NullNodeIterator.INSTANCE;
        }

        // Documents are matched by identity, not equals().
        IdentityHashMap keyMap = (IdentityHashMap) docToMap.get(document);
        if (keyMap == null) {
            keyMap = new IdentityHashMap();
            indexDocument(document, context, keyMap);
            docToMap.put(document, keyMap);
        }

        // Key names are matched by identity too, so keyName must be the same Name instance as the
        // one held by the KeySpec.
        HashMap map = (HashMap) keyMap.get(keyName);
        if (map == null) {
            return NullNodeIterator.INSTANCE;
        }

        XNode[] nodes = (XNode[]) map.get(keyValue);
        if (nodes == null) {
            return NullNodeIterator.INSTANCE;
        }
        
        // A single match avoids allocating an array iterator.
        if (nodes.length == 1) {
            return new SingleNodeIterator(nodes[0]);
        } else {
            return new ArrayNodeIterator(nodes);
        }
    }

    /**
     * The document node itself is tested against every key first, then its top-level children in
     * document order.
     */
    private void indexDocument(Document document, ExprContext context, 
                               IdentityHashMap keyMap)
        throws EvalException {
        
        for (int i = 0; i < keySpecs.length; ++i) {
            applyKeySpec(keySpecs[i], document, context, keyMap);
        }
        
        for (Node node = document.getFirstChild();
             node != null;
             node = node.getNextSibling()) {

            boolean explore = false;
            boolean children = false;
            // Top-level node types other than these three are neither matched nor explored.
            switch (node.getNodeType()) {
            case 4:
                // Element: its attributes and descendants are indexed too.
                explore = true;
                children = true;
                break;

            case 1:
            case 2:
                explore = true;
                break;
            }

            if (explore) {
                for (int i = 0; i < keySpecs.length; ++i) {
                    applyKeySpec(keySpecs[i], node, context, keyMap);
                }

                if (children) {
                    doIndexDocument((Element) node, context, keyMap);
                }
            }
        }
    }

    /**
     * For each element, its attributes are tested before its children. Recursion goes as deep as
     * the element nesting.
     */
    private void doIndexDocument(Element fromElement, ExprContext context, 
                                 IdentityHashMap keyMap)
        throws EvalException {
        
        for (Enumeration e = fromElement.getAttributes(); 
             e.hasMoreElements();) {

            Attribute attribute = (Attribute) e.nextElement();

            for (int i = 0; i < keySpecs.length; ++i) {
                applyKeySpec(keySpecs[i], attribute, context, keyMap);
            }
        }

        for (Node node = fromElement.getFirstChild();
             node != null;
             node = node.getNextSibling()) {

            for (int i = 0; i < keySpecs.length; ++i) {
                applyKeySpec(keySpecs[i], node, context, keyMap);
            }

            if (node instanceof Element) {
                doIndexDocument((Element) node, context, keyMap);
            }
        }
    }

    private void applyKeySpec(KeySpec keySpec, XNode contextNode,
                              ExprContext context, IdentityHashMap keyMap)
        throws EvalException {
        
        if (!keySpec.matchPattern.matches(contextNode, context)) {
            return;
        }

        if (contextNode instanceof Attribute) {
            // Attributes are indexed as copies.
            contextNode = contextNode.deepCopy();
        }
        
        // For an attribute, the use expression is evaluated against the copy, and the copy is what
        // gets indexed.
        Variant v = keySpec.useExpr.eval(contextNode, context);
            
        // A node-set gives one key value per node. For example, @a|@b with values "x" and "y"
        // indexes the matched node under both "x" and "y". Any other result gives a single string
        // key.
        if (v.isNodeSet()) {
            NodeIterator it = v.convertToNodeSet();                
            
            while (true) {
                XNode xnode = it.next();
                if (xnode == null) {
                    break;
                }
                
                String keyValue = Converter.toString(xnode);
                addKeyedNode(contextNode, keySpec.keyName, keyValue, keyMap);
            }
        } else {
            String keyValue = v.convertToString();
            addKeyedNode(contextNode, keySpec.keyName, keyValue, keyMap);
        }

    }

    /**
     * Arrays are replaced, never grown in place, and keep first-insertion order. Adding n nodes
     * under one value copies O(n²) elements.
     */
    private static void addKeyedNode(XNode node, Name keyName, String keyValue,
                                     IdentityHashMap keyMap) {

        HashMap map = (HashMap) keyMap.get(keyName);
        if (map == null) {
            map = new HashMap();
            keyMap.put(keyName, map);
        }

        XNode[] nodes = null;

        XNode[] old = (XNode[]) map.get(keyValue);
        if (old != null) {
            boolean mustAdd = true;
            int oldLength = old.length;
            for (int i = 0; i < oldLength; ++i) {
                // The same node reached twice under one value is stored once. This happens when
                // two nodes of a use node-set have equal string values.
                if (old[i].equals(node)) {
                    mustAdd = false;
                    break;
                }
            }

            if (mustAdd) {
                nodes = new XNode[oldLength + 1];
                System.arraycopy(old, 0, nodes, 0, oldLength);
                nodes[oldLength] = node;
            }
        } else {
            nodes = new XNode[] { node };
        }

        if (nodes != null) {
            map.put(keyValue, nodes);
        }
    }

    /**
     * Shared by every document indexed by this instance.
     */
    private KeySpec[] keySpecs;
    // Document -> (key name -> (key value -> XNode[]))
    private IdentityHashMap docToMap;
}
