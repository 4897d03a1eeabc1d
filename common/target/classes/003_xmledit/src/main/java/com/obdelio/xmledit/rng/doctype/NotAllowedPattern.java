package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.IdentityHashMap;

final class NotAllowedPattern extends Pattern
{
    public static final NotAllowedPattern INSTANCE = new NotAllowedPattern();

    /**
     * Private, so INSTANCE is the only instance; samePatternAs depends on that because it compares
     * with ==.
     */
    private NotAllowedPattern()
    {
	super(/*nullable*/false);
    }

    // Overridden/implemented methods

    // Pattern

    public boolean samePatternAs(Pattern other)
    {
	return (other == INSTANCE);
    }

    public void toString(int indent, NamespaceToPrefixes ntp,
			 StringBuffer buffer)
    {
	buffer.append("notAllowed");
    }

    public Pattern listDeriv(String[] value, PrefixToNamespace ptn,
			     UnparsedEntities unparsed, Builder builder)
    {
	// notAllowed stays notAllowed whatever tokens remain, so list derivation stops here instead of
	// walking the rest.
	return this;
    }

    protected int scan(PatternStack ancestors,
		       IdentityHashMap defSet, IdentityHashMap refSet)
    {
	return 5;
    }

    // expand

    protected int getComplexity(boolean cyclic)
    {
	return NOT_ALLOWED_COMPLEXITY;
    }

    protected boolean expand(int size, ItemList expanded)
    {
	return false;
    }
}
