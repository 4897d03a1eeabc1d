package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.IdentityHashMap;

abstract class Pattern
{
    /**
     * True when the pattern matches the empty sequence. The no-argument constructor leaves it
     * false.
     */
    public boolean nullable;

    protected static final int INCR_INDENT = 2;

    protected Pattern(boolean nullable)
    {
	this.nullable = nullable;
    }

    protected Pattern()
    {
    }

    protected static final int WEIGHT_EMPTY = 0, WEIGHT_ATTRIBUTE = 1,
	WEIGHT_ELEMENT = 2;

    /**
     * Expensive Patterns are greater than cheap Patterns.
     */
    protected static final int EMPTY_COMPLEXITY = 0;
    protected static final int TEXT_COMPLEXITY = 1;
    protected static final int DATA_COMPLEXITY = EMPTY_COMPLEXITY+2;
    protected static final int ATTRIBUTE_COMPLEXITY = EMPTY_COMPLEXITY+100;
    protected static final int ELEMENT_COMPLEXITY = EMPTY_COMPLEXITY+200;
    /**
     * Far above every other complexity. Order from cheapest: empty 0, text 1, data 2, attribute
     * 100, element 200, wildcard 1000, then notAllowed.
     */
    protected static final int NOT_ALLOWED_COMPLEXITY = 1000000;

    protected static final int WILDCARD_COMPLEXITY = EMPTY_COMPLEXITY+1000;

    // Abstract methods

    public abstract boolean samePatternAs(Pattern other);

    public static final boolean samePattern(Pattern a, Pattern b)
    {
	// The identity test also treats two nulls as the same. A null a with a non-null b is
	// different.
	if (a == b)
	    return true;
	else if (a == null)
	    return false;
	else
	    return a.samePatternAs(b);
    }

    public String toString()
    {
	return toString(null);
    }

    public String toString(NamespaceToPrefixes ntp)
    {
	StringBuffer buffer = new StringBuffer();
	// Indent 0 gives multi-line output. A negative indent, as the subclasses pass down, keeps
	// everything on one line.
	toString(0, ntp, buffer);
	return buffer.toString();
    }

    public abstract void toString(int indent, NamespaceToPrefixes ntp,
				  StringBuffer buffer);

    protected static final void indent(int nspaces, StringBuffer buffer)
    {
	for ( ; nspaces > 0; --nspaces)
	    buffer.append(' ');
    }

    // Standard derivatives

    public Pattern attributeDeriv(AttributeField field, Builder builder)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern attributeDeriv(Attribute attribute,
				  IdentityHashMap patternToDeriv,
				  FieldBase[] fieldSet, Builder builder)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern elementDeriv(ElementField field, Builder builder)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern elementDeriv(Element element, IdentityHashMap patternToDeriv,
				FieldBase[] fieldSet, Builder builder)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern textDeriv(boolean nullable, Builder builder)
    {
	// When nullable is true, the text is ignored and this pattern is returned unchanged.
	return nullable ? this : textDeriv(builder);
    }

    public Pattern textDeriv(Builder builder)
    {
	return NotAllowedPattern.INSTANCE;
    }

    Pattern textDeriv(String text, PrefixToNamespace ptn,
		      UnparsedEntities unparsed, Builder builder)
    {
	return NotAllowedPattern.INSTANCE;
    }

    public Pattern listDeriv(String[] value, PrefixToNamespace ptn,
			     UnparsedEntities unparsed, Builder builder)
    {
	// An empty token list leaves the pattern as is; the caller then tests nullable. Example:
	// ["a","b"] derives by "a", then by ["b"], then returns at [].
	if (value.length == 0)
	    return this;
	
	String current = value[0];
	String[] next;
	if (value.length > 1) {
	    // Copies the tail on every token, so n tokens cost about n*n/2 element copies.
	    next = new String[value.length-1];
	    System.arraycopy(value, 1, next, 0, next.length);
	} else {
	    next = StringUtil.EMPTY_LIST;
	}

	return textDeriv(current, ptn, unparsed, builder).listDeriv(next, ptn,
								    unparsed,
								    builder);
    }

    // factorize

    /**
     * Returns the factorized form of this Pattern, memoized in patternMap.
     */
    protected Pattern factorize(Builder builder, FieldSet fieldSet,
				FieldSet elementFieldSet,
				IdentityHashMap patternMap)
    {
	// Memoized by identity. The entry is stored only after doFactorize returns, so a path leading
	// back to this pattern during doFactorize finds no entry yet.
	Pattern pattern = (Pattern)patternMap.get(this);
	
	if (pattern == null) {
	    pattern = doFactorize(builder, fieldSet, elementFieldSet, patternMap);
	    patternMap.put(this, pattern);
	}
	
	return pattern;
    }

    protected Pattern doFactorize(Builder builder, FieldSet fieldSet,
				  FieldSet elementFieldSet,
				  IdentityHashMap patternMap)
    {
	// Default: a pattern with nothing to factorize maps to itself.
	return this;
    }

    // Attribute validation

    protected abstract int scan(PatternStack ancestors,
				IdentityHashMap defSet, IdentityHashMap refSet);

    protected int attributesSeparatedFromElements()
    {
	return 2;
    }

    /**
     * Returns a Pattern not matching Attribute items but matching any
     * Element item and any Text content.
     */
    protected Pattern withoutAttributes(Builder builder)
    {
	return this;
    }

    protected Pattern findDataPattern()
    {
	// Null means no data pattern was found under this pattern.
	return null;
    }

    // expand

    protected abstract int getComplexity(boolean cyclic);

    protected abstract boolean expand(int size, ItemList expanded);
}
