package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

import java.util.StringTokenizer;

/**
 * Yields the elements named by the IDs in the string values of iter1's nodes, in order. Unknown
 * IDs are skipped, and duplicates are not removed.
 */
class ValueIdIterator implements NodeIterator
{
    private XNode node;
    private NodeIterator iter1;
    private ExprContext context;
    private NodeIterator iter2;

    static class Iterator implements NodeIterator 
    {
        private XNode node;
        private StringTokenizer ids;
        private ExprContext context;

        Iterator (XNode node, String ids, ExprContext context) 
        {
            this.node = node;
            // Splits on whitespace, so "a  b\tc" gives three IDs.
            this.ids = new StringTokenizer (ids);
            this.context = context;
        }

        public XNode next() throws EvalException
        {
            while (ids.hasMoreTokens ()) {
                String id = ids.nextToken ();
                // Lookups are relative to the node given to the constructor, not to the node the
                // IDs came from.
                XNode node = context.findElementWithId (this.node, id);
                if (node != null) {
                    return node;
                }
            }

            return null;
        }
    }

    ValueIdIterator (XNode node, NodeIterator iter, ExprContext context) 
    {
        this.node = node;
        this.iter1 = iter;
        this.context = context;
        // Starting empty makes the first next() pull from iter1.
        this.iter2 = NullNodeIterator.INSTANCE;
    }

    public XNode next() throws EvalException
    {
        while (true) {
            XNode node2 = iter2.next ();

            if (node2 != null) {
                return node2;
            }

            XNode node1 = iter1.next ();
            if (node1 == null) break;

            iter2 = new Iterator (node, Converter.toString (node1), context);
        }

        return null;
    }
}
