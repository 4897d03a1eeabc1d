/*
 * Shared behaviour of data-valued patterns: they are built non-nullable, derivations without a
 * string give EmptyPattern, they carry no attributes, and they expand to one text item.
 */
package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.TextItem;

import java.util.IdentityHashMap;

/**
 * An Abstract Base Class for DataPattern and DataExceptPattern.
 */
abstract class AnyDataPattern extends Pattern {
    
    protected AnyDataPattern() {
	super(false);
    }

    public Pattern textDeriv(boolean matchesElements, Builder builder)
    {
	return EmptyPattern.INSTANCE;
    }

    public Pattern textDeriv(Builder builder)
    {
	return EmptyPattern.INSTANCE;
    }

    protected int scan(PatternStack stack,
		       IdentityHashMap written, IdentityHashMap called) {
	return 1;
    }

    protected Pattern withoutAttributes(Builder builder)
    {
	return this;
    }

    protected Pattern findDataPattern()
    {
	return this;
    }

    protected int getComplexity(boolean attributesOrdered)
    {
	return 2;
    }

    protected boolean expand(int options, ItemList items)
    {
	// TextItem is appended only when the list does not already end with it, so adjacent data
	// patterns yield a single text item.
	if (items.size == 0 ||
	    items.list[items.size-1] != TextItem.INSTANCE) {
	    items.add(TextItem.INSTANCE);
	}

	return true;
    }
}
