/*
 * Implements a one-argument XPath function that turns a node-set into an XML string. The argument
 * is compiled to a node-set expression once. At evaluation, the resulting iterator is made
 * cloneable. A first pass validates and counts the nodes and takes the namespace prefix map from
 * the first node's document, then a clone replays the nodes for writing. A single document or a
 * single element is written as it is; any other mix is deep-copied under a wrapper element.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;

import java.io.IOException;
import java.io.StringWriter;

class SerializeFunction extends Function1
{
    /**
     * Namespace of the wrapper element, used when the node-set cannot be written as one document.
     */
    private static final Namespace CLIPBOARD_NAMESPACE =
        Namespace.get ("http://www.obdelio.com/xmleditor/namespace/clipboard");
    private static final Name ENVELOPE_NAME =
        Name.get (CLIPBOARD_NAMESPACE, "clipboard");

    ConvertibleExpr makeCallExpr (ConvertibleExpr expr0)
        throws ParseException
    {
        final ConvertibleNodeSetExpr nodeSetExpr = expr0.makeNodeSetExpr ();

        return new ConvertibleStringExpr () {
                public String eval (XNode node, ExprContext context)
                    throws EvalException
                {
                    NodeIterator iter = 
                        ((NodeSetExpr) nodeSetExpr).eval (node, context);
                    CloneableNodeIterator cloneableIter;

                    // Iterators that cannot be cloned are wrapped so the node-set can be walked
                    // twice.
                    if (iter instanceof CloneableNodeIterator) {
                        cloneableIter = (CloneableNodeIterator) iter;
                    } else {
                        cloneableIter = new CloneableNodeIteratorImpl (iter);
                    }

                    // First pass counts the nodes; the clone is used for
                    // the second pass which actually serializes them.
                    cloneableIter.bind ();
                    // The clone is taken before the counting loop consumes cloneableIter, so the
                    // clone still starts at the first node.
                    NodeIterator cloneIter = (NodeIterator) cloneableIter.clone ();
                    NamespacePrefixMap prefixMap = null;
                    int nDocument = 0;
                    int nElement = 0;
                    int nOther = 0;

                    {
                        XNode n;
                        while ((n = cloneableIter.next ()) != null) {
                            // DOCTYPE and attribute nodes abort evaluation; every other node type
                            // falls through to the prefix-map lookup and the counter below.
                            switch (n.type ()) {
                            case Node.DOCUMENT_TYPE_DECLARATION:
                                throw new EvalException ("cannot serialize DOCTYPE nodes");
                            case Node.ELEMENT:
                                ++nElement;
                                break;
                            case Node.DOCUMENT:
                                ++nDocument;
                                break;
                            case 6: // attribute
                                throw new EvalException ("cannot serialize attribute nodes");
                            }

                            // Only the first node's document supplies the prefix map; nodes from
                            // other documents later in the set do not change it.
                            if (prefixMap == null) {
                                prefixMap = (NamespacePrefixMap)
                                    ((Document) n.document ()).getProperty ("NAMESPACE_PREFIX_MAP");
                            }

                            // nOther is incremented for every node, including documents and
                            // elements, so after the loop it holds the size of the node-set.
                            ++nOther;
                        }
                    }

                    if (nOther == 0) {
                        throw new EvalException ("cannot serialize the empty node-set");
                    }
                        
                    if (nDocument > 1) {
                        throw new EvalException ("cannot serialize a node-set containing multiple document nodes");
                    }
                        
                    // For example, a document node plus one element gives nDocument 1 and nOther
                    // 2, which is rejected here.
                    if (nDocument == 1 && nOther > 1) {
                        throw new EvalException ("cannot serialize a node-set mixing a document with other nodes");
                    }

                    DocumentWriter writer = new DocumentWriter ();

                    // Preferred prefixes are set on the writer only when the document's map
                    // provides them; otherwise none are set.
                    if (prefixMap != null && prefixMap instanceof PreferredPrefix) {
                        writer.setPreferredPrefixes (((PreferredPrefix) prefixMap).getAll ());
                    }

                    StringWriter sw = new StringWriter ();

                    try {
                        // The XML declaration is written with null arguments and followed by a
                        // newline before any content.
                        writer.writeXMLDeclaration (null, null, sw);
                        sw.write ('\n');

                        if (nDocument == 1) {
                            writer.writeDocument ((Document) cloneIter.next (), sw);
                        } else if (nElement == 1 && nOther == 1) {
                            // A lone element becomes the document element of the output: one
                            // element and nothing else gives nElement 1 and nOther 1.
                            writer.writeDocumentElement ((Element) cloneIter.next (), sw);
                        } else {
                            // Wrap.

                            Element envelope = new Element (ENVELOPE_NAME);

                            XNode n;
                            while ((n = cloneIter.next ()) != null) {
                                // Each node is deep-copied before being appended, so the envelope
                                // receives copies rather than the source nodes themselves.
                                envelope.appendChild ((Node) n.deepCopy ());
                            }

                            writer.writeDocumentElement (envelope, sw);
                        }

                        sw.flush ();
                    } catch (IOException e) {
                        e.printStackTrace ();
                        // Write failures are reported as an evaluation error that carries the
                        // exception's reason.
                        throw new EvalException (MiscUtil.reason (e));
                    }

                    return sw.toString ();
                }
            };
    }
}
