package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

/**
 * Evaluates expr once per input node, with that node as context, and concatenates the results in
 * input order. Nothing is sorted or deduplicated.
 */
class SequenceComposeNodeIterator implements NodeIterator {
   private NodeIterator inputIter;
   private NodeIterator resultIter;
   private NodeSetExpr expr;
   private ExprContext context;

   SequenceComposeNodeIterator(
      NodeIterator inputIter, NodeSetExpr expr, ExprContext context)
   {
      this.inputIter = inputIter;
      this.expr = expr;
      this.context = context;
      resultIter = NullNodeIterator.INSTANCE;
   }

   /**
    * The loop skips input nodes whose result is empty and returns null once the input is
    * exhausted.
    */
   public XNode next() throws EvalException {
      for (;;) {
         XNode n = resultIter.next();
         if (n != null) {
            return n;
         } else {
            XNode i = inputIter.next();
            if (i == null) {
               return null;
            } else {
               resultIter = expr.eval(i, context);
               continue;
            }
         }
      }
   }
}
