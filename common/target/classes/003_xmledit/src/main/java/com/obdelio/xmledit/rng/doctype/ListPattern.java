package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

// <list>

final class ListPattern extends AnyDataPattern
{
    public Pattern pattern;

    public ListPattern(Pattern pattern)
    {
	super();
	this.pattern = pattern;
    }

    ListPattern()
    {
    }

    // Overridden/implemented methods

    // Pattern

    public boolean samePatternAs(Pattern other)
    {
	if (other != null && other instanceof ListPattern)
	    return Pattern.samePattern(pattern, ((ListPattern)other).pattern);
	else
	    return false;
    }

    public void toString(int indent, NamespaceToPrefixes ntp,
			 StringBuffer buffer)
    {
	buffer.append("list {");

	if (indent >= 0) {
	    buffer.append('\n');
	    Pattern.indent(indent+INCR_INDENT, buffer);
	}

	pattern.toString(indent >= 0 ? indent+INCR_INDENT : -1, ntp, buffer);

	if (indent >= 0) {
	    buffer.append('\n');
	    Pattern.indent(indent, buffer);
	}
	buffer.append('}');
    }

    public int hashCode()
    {
	// Hashes on the child's identity, matching equals, which compares the child by reference.
	return System.identityHashCode(pattern);
    }

    public boolean equals(Object other)
    {
	if (other != null && other instanceof ListPattern)
	    return (pattern == ((ListPattern)other).pattern);
	else
	    return false;
    }

    // The whole text is matched as a whitespace-separated list of tokens.

    public Pattern textDeriv(String text, PrefixToNamespace ptn,
			     UnparsedEntities unparsed, Builder builder)
    {
	Pattern deriv = pattern.listDeriv(XMLUtil.splitList(text), ptn, unparsed,
					  builder);
	// The whole token list counts as one text match: it is accepted only if the derivative left
	// after the last token is nullable. The result then collapses to empty or notAllowed.
	return deriv.nullable ? EmptyPattern.INSTANCE :
	    NotAllowedPattern.INSTANCE;
    }
}
