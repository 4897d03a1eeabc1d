package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.IdentityHashMap;

// <oneOrMore>

final class OneOrMorePattern extends Pattern
{
    public Pattern pattern;

    public OneOrMorePattern(Pattern pattern)
    {
	// oneOrMore(x) matches the empty sequence exactly when x does.
	super(pattern.nullable);
	this.pattern = pattern;
    }

    OneOrMorePattern()
    {
    }

    // Overridden/implemented methods

    // Pattern

    public boolean samePatternAs(Pattern other)
    {
	if (other != null && other instanceof OneOrMorePattern)
	    return Pattern.samePattern(pattern, ((OneOrMorePattern)other).pattern);
	else
	    return false;
    }

    public void toString(int indent, NamespaceToPrefixes ntp,
			 StringBuffer buffer)
    {
	// No curly braces.
	buffer.append('(');
	// The nested pattern is indented one column more, the width of the opening parenthesis. A
	// negative indent still means single-line output.
	pattern.toString(indent >= 0 ? indent+1 : -1, ntp, buffer);
	buffer.append(")+");
    }

    public int hashCode()
    {
	// Identity hash of the child, consistent with equals comparing the child with ==.
	return System.identityHashCode(pattern);
    }

    public boolean equals(Object other)
    {
	if (other != null && other instanceof OneOrMorePattern)
	    return (pattern == ((OneOrMorePattern)other).pattern);
	else
	    return false;
    }

    // Derivatives

    public Pattern attributeDeriv(AttributeField field, Builder builder)
    {
	// - oneOrMore(x) == group(x,choice(oneOrMore(x),empty))

	return builder.makeGroup(pattern.attributeDeriv(field, builder),
				 builder.makeChoice(this,
						    EmptyPattern.INSTANCE));
    }

    // Differently from the inherited attributeDeriv above, the derivative
    // below matches one Attribute. It takes an IdentityHashMap mapping
    // grammar Patterns to derivatives.

    public Pattern attributeDeriv(Attribute attribute,
				  IdentityHashMap patternToDeriv,
				  FieldBase[] fieldSet, Builder builder)
    {
	// - oneOrMore(x) == group(x,choice(oneOrMore(x),empty))

	return builder.makeGroup(pattern.attributeDeriv(attribute,
							patternToDeriv, fieldSet,
							builder),
				 builder.makeChoice(this,
						    EmptyPattern.INSTANCE));
    }

    /**
     * After one x has been consumed, the remainder is either another oneOrMore (this same node,
     * reused rather than rebuilt) or nothing.
     */
    public Pattern elementDeriv(ElementField field, Builder builder)
    {
	// - oneOrMore(x) == group(x,choice(oneOrMore(x),empty))

	return builder.makeGroup(pattern.elementDeriv(field, builder),
				 builder.makeChoice(this,
						    EmptyPattern.INSTANCE));
    }

    // Differently from the inherited elementDeriv above, the derivative
    // below matches one Element. It takes an IdentityHashMap mapping
    // grammar Patterns to derivatives.

    public Pattern elementDeriv(Element element, IdentityHashMap patternToDeriv,
				FieldBase[] fieldSet, Builder builder)
    {
	// - oneOrMore(x) == group(x,choice(oneOrMore(x),empty))

	return builder.makeGroup(pattern.elementDeriv(element, patternToDeriv,
						      fieldSet, builder),
				 builder.makeChoice(this,
						    EmptyPattern.INSTANCE));
    }

    public Pattern textDeriv(Builder builder)
    {
	// - oneOrMore(x) == group(x,choice(oneOrMore(x),empty))

	return builder.makeGroup(pattern.textDeriv(builder),
				 builder.makeChoice(this,
						    EmptyPattern.INSTANCE));
    }

    public Pattern textDeriv(String text, PrefixToNamespace ptn,
			     UnparsedEntities unparsed, Builder builder)
    {
	// - oneOrMore(x) == group(x,choice(oneOrMore(x),empty))

	return builder.makeGroup(pattern.textDeriv(text, ptn, unparsed, builder),
				 builder.makeChoice(this,
						    EmptyPattern.INSTANCE));
    }

    // Factorization

    protected Pattern doFactorize(Builder builder, FieldSet fieldSet,
				  FieldSet elementFieldSet,
				  IdentityHashMap patternMap)
    {
	// Goes through factorize, not doFactorize, so a child shared by several patterns is factorized
	// once and looked up in patternMap afterwards.
	return builder.makeOneOrMore(pattern.factorize(builder, fieldSet,
						       elementFieldSet,
						       patternMap));
    }

    // Attribute validation

    protected int scan(PatternStack ancestors,
		       IdentityHashMap defSet, IdentityHashMap refSet)
    {
	int leafType;
	// This pattern is on the ancestor stack while the child is scanned. The pop keeps the stack
	// balanced for the next sibling.
	ancestors.push(this);
	leafType = pattern.scan(ancestors, defSet, refSet);
	ancestors.pop();
	return leafType;
    }

    protected int attributesSeparatedFromElements()
    {
	return pattern.attributesSeparatedFromElements();
    }

    protected Pattern withoutAttributes(Builder builder)
    {
	return builder.makeOneOrMore(pattern.withoutAttributes(builder));
    }

    protected Pattern findDataPattern()
    {
	return pattern.findDataPattern();
    }

    // expand

    protected int getComplexity(boolean cyclic)
    {
	// Repetition adds no cost: the complexity is the child's.
	return pattern.getComplexity(cyclic);
    }

    protected boolean expand(int size, ItemList expanded)
    {
	// Expands exactly as the child does; the repetition itself adds no items.
	return pattern.expand(size, expanded);
    }
}
