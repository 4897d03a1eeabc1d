package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * A node-iterator that returns all nodes having the same key name/value
 * pair as in a node-set.
 */
class KeyedNodeIterator implements NodeIterator {
   private Name name;
   private NodeIterator inputIter;
   private XNode node;
   private ExprContext context;
   private NodeIterator keyedIter;

   KeyedNodeIterator(
      Name name, NodeIterator inputIter, XNode node, ExprContext context)
   {
      this.name = name;
      this.inputIter = inputIter;
      this.node = node;
      this.context = context;
      // Starting empty makes the first next() pull the first input node.
      this.keyedIter = NullNodeIterator.INSTANCE;
   }

   /**
    * Lookups are made lazily, one per input node. The loop skips values that match no node and
    * returns null once the input is exhausted.
    */
   public XNode next() throws EvalException {
      for (;;) {
         XNode n = keyedIter.next();
         if (n != null) {
            return n;
         } else {
            XNode valueNode = inputIter.next();
            if (valueNode == null) {
               return null;
            } else {
               keyedIter = context.getKeyedNodes(
                  name, Converter.toString(valueNode), node);
               continue;
            }
         }
      }
   }
}
