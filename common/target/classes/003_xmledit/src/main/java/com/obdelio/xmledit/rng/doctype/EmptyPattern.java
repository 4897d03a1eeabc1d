package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

import java.util.IdentityHashMap;

/*package*/ final class EmptyPattern extends Pattern
{
    /**
     * Singleton. samePatternAs depends on every empty pattern being this instance.
     */
    public static final EmptyPattern INSTANCE = new EmptyPattern();

    private EmptyPattern()
    {
        // The empty pattern matches empty content, so it is nullable.
        super(true);
    }

    public boolean samePatternAs(Pattern p)
    {
        return (p == INSTANCE);
    }
            
    public void toString(int indent, NamespaceToPrefixes namespaceToPrefixes,
                         StringBuffer sb)
    {
        sb.append("empty");
    }
    
    protected int scan(PatternStack ancestorChildren,
                       IdentityHashMap visitedScanned, 
                       IdentityHashMap visitedGetComplexity)
    {
        return 0;
    }
    
    protected int attributesSeparatedFromElements() {
        return 0;
    }

    protected int getComplexity(boolean element) {
        return 0;
    }

    /**
     * Nothing to expand. It succeeds without adding items.
     */
    protected boolean expand(int mustExpand, ItemList expandedItems) {
        return true;
    }
}
