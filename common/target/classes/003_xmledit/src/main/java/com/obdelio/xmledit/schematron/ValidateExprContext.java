package com.obdelio.xmledit.schematron;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xpath.DocumentManager;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprContextBase;
import com.obdelio.xmledit.xpath.NodeIterator;
import com.obdelio.xmledit.xpath.NullNodeIterator;
import com.obdelio.xmledit.xpath.Variant;

import java.net.URL;

/**
 * A very simple ExprContext dedicated to schematron validation.
 */
final class ValidateExprContext extends ExprContextBase
{
    /**
     * Stays null when there are no keys; getKeyedNodes then returns an empty iterator.
     */
    private KeyedNodes keyedNodes;
    private LinearHashtable mapStack[];
    private int mapStackSize;

    public ValidateExprContext(DocumentManager dm, KeySpec keys[])
    {
        super(dm);

        if (keys.length > 0) {
            keyedNodes = new KeyedNodes(keys);
        }

        // At most four variable maps may be pushed at once; the array never grows.
        mapStack = new LinearHashtable[4];
        mapStackSize = 0;
    }

    /**
     * The map is pushed before any value is evaluated, so each variable can refer to those
     * declared before it in the same list. Every push must be balanced by popVariables.
     */
    public LinearHashtable pushVariables(LetVariable vars[], XNode node)
        throws EvalException
    {
        LinearHashtable map = new LinearHashtable(2*vars.length);

        pushVariables(map);

        for (int i = 0; i < vars.length; ++i) {
            LetVariable var = vars[i];
            Variant value = var.getValue(node, this);

            map.put(var.name, value); // value may be null
        }

        return map;
    }

    public void pushVariables(LinearHashtable map)
    {
        mapStack[mapStackSize++] = map;
    }

    public void popVariables()
    {
        --mapStackSize;
    }

    public Variant getVariableValue(Name name, XNode context)
        throws EvalException
    {
        // Only the local part is compared, so prefixes are ignored. The innermost map wins, and a
        // null entry falls through to the outer maps.
        String localPart = name.getLocalPart();

        for (int i = mapStackSize-1; i >= 0; --i) {
            Variant value = (Variant) mapStack[i].get(localPart);

            if (value != null) {
                return value;
            }
        }

        return null;
    }

    public NodeIterator getKeyedNodes(Name key, String value, XNode context)
        throws EvalException
    {
        if (keyedNodes != null) {
            return keyedNodes.getKeyedNodes(key, value, context, this);
        }

        return NullNodeIterator.INSTANCE;
    }

    URL defaultBaseURL = null;

    protected URL resolveDocumentURL(String ref, URL base)
        throws EvalException
    {
        // Without a base URL, fall back to the default one.
        if (base == null) base = defaultBaseURL;

        return super.resolveDocumentURL(ref, base);
    }
}
