package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.IdentityHashMap;

/**
 * A choice between two patterns; it is nullable when either alternative is.
 */
final class ChoicePattern extends BinaryPattern {

    public ChoicePattern(Pattern pattern1, Pattern pattern2)
    {
	super(pattern1, pattern2,
	      pattern1.nullable || pattern2.nullable);
    }

    ChoicePattern() {
    }

    // Collects the distinct alternatives of nested choices.
    public void getChoices(PatternList choices)
    {
	if (pattern1 instanceof ChoicePattern) {
	    ((ChoicePattern) pattern1).getChoices(choices);
	} else if (!choices.contains(pattern1)) {
	    choices.add(pattern1);
	}
		
	if (pattern2 instanceof ChoicePattern) {
	    ((ChoicePattern) pattern2).getChoices(choices);
	} else if (!choices.contains(pattern2)) {
	    choices.add(pattern2);
	}
    }
    
    public void toString(int indentation,
			 NamespaceToPrefixes namespaceToPrefixes,
			 StringBuffer buf)
    {
    	buf.append('(');
	pattern1.toString(
	    (indentation >= 0) ? indentation+1 : -1, namespaceToPrefixes, buf);
	buf.append(" | ");
	
	if (indentation >= 0) {
	    buf.append('\n');
	    indent(indentation+1, buf);
	}

	pattern2.toString(
	    (indentation >= 0) ? indentation+1 : -1, namespaceToPrefixes, buf);
	buf.append(')');	
    }
    
    public boolean samePatternAs(Pattern other)
    {
	if (other == null || !(other instanceof ChoicePattern)) {
	    return false;
	}

	ChoicePattern a = (ChoicePattern) other;

	return (Pattern.samePattern(this.pattern1, a.pattern1) &&
		Pattern.samePattern(this.pattern2, a.pattern2));
    }

    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof ChoicePattern)) {
	    return false;
	}

	ChoicePattern a = (ChoicePattern) obj;

	return (this.pattern1 == a.pattern1 &&
		this.pattern2 == a.pattern2);
    }
    
    public Pattern attributeDeriv(AttributeField att,
				  Builder builder) {
	return
	    builder.makeChoice(
		pattern1.attributeDeriv(att, builder),
		pattern2.attributeDeriv(att, builder));
    }

    public Pattern attributeDeriv(Attribute att,
				  IdentityHashMap mapAttributeToFields,
				  FieldBase[] matchedField,
				  Builder builder) {
	// Both alternatives may set matchedField[0]; pattern2 is evaluated last, so its field wins
	// when both match.
	return
	    builder.makeChoice(
		pattern1.attributeDeriv(att, mapAttributeToFields,
					matchedField, builder),
		pattern2.attributeDeriv(att, mapAttributeToFields,
					matchedField, builder));
    }

    public Pattern elementDeriv(ElementField elm,
				Builder builder) {
	return
	    builder.makeChoice(
		pattern1.elementDeriv(elm, builder),
		pattern2.elementDeriv(elm, builder));
    }

    public Pattern elementDeriv(Element elm,
				IdentityHashMap mapElementToFields,
				FieldBase[] matchedField,
				Builder builder)
    {
	return
	    builder.makeChoice(
		pattern1.elementDeriv(elm, mapElementToFields,
				      matchedField, builder),
		pattern2.elementDeriv(elm, mapElementToFields,
				      matchedField, builder));
    }
    
    public Pattern textDeriv(Builder builder)
    {
	return
	    builder.makeChoice(
		pattern1.textDeriv(builder),
		pattern2.textDeriv(builder));
    }

    public Pattern textDeriv(String str,
			     PrefixToNamespace prefixToNamespace,
			     UnparsedEntities unparsedEntities,
			     Builder builder)
    {
	return
	    builder.makeChoice(
		pattern1.textDeriv(
		    str, prefixToNamespace, unparsedEntities, builder),
		pattern2.textDeriv(
		    str, prefixToNamespace, unparsedEntities, builder));
    }

    protected Pattern doFactorize(Builder builder,
				  FieldSet elementFields,
				  FieldSet attributeFields,
				  IdentityHashMap factoredRefs)
    {
	return
	    builder.makeChoice(
		pattern1.factorize(
		    builder, elementFields, attributeFields, factoredRefs), 
		pattern2.factorize(
		    builder, elementFields, attributeFields, factoredRefs));
    }

    protected int attributesSeparatedFromElements() {
	int v1 = pattern1.attributesSeparatedFromElements();
	int v2 = pattern2.attributesSeparatedFromElements();

	// Equal values are kept as they are; differing values are summed. For example, 0 and 1 give 1,
	// and 1 and 2 give 3.
	return (v1 == v2) ? v1 : (v1+v2);
    }

    protected Pattern withoutAttributes(Builder builder) {
	return builder.makeChoice(
	    pattern1.withoutAttributes(builder),
	    pattern2.withoutAttributes(builder));
    }

    protected Pattern findDataPattern()
    {
	Pattern p1 = pattern1.findDataPattern();
	Pattern p2 = pattern2.findDataPattern();

	if (p1 == null) {
	    return p2;
	} else if (p2 == null) {
	    return p1;
	} else {
	    // When both alternatives hold data, the whole choice is returned rather than either one.
	    return this;
	}
    }

    protected int getComplexity(boolean attributesOrdered)
    {
	// A choice costs as much as its cheaper alternative.
	return
	    Math.min(pattern1.getComplexity(attributesOrdered),
		     pattern2.getComplexity(attributesOrdered));
    }

    protected boolean expand(int options, ItemList items)
    {
	// An empty alternative makes the choice optional, so it expands to nothing.
	if (pattern1 == EmptyPattern.INSTANCE ||
	    pattern2 == EmptyPattern.INSTANCE) {
	    return true;
	}

	// Without option bit 8, a choice contributes no items and succeeds.
	if ((options & 8) != 0) {
	    Pattern p1 = pattern1;
	    Pattern p2 = pattern2;

	    // Process first the least complex pattern.

	    if ((options & 0x10) != 0 &&
		pattern1.getComplexity(true) > pattern2.getComplexity(true)) {
		p1 = pattern2;
		p2 = pattern1;
	    }

	    // The second alternative is tried only when the first fails.
	    if (p1.expand(options, items)) {
		// void.
	    } else if (p2.expand(options, items)) {
		// void.
	    } else {
		return false;
	    }
	}

	return true;
    }
}
