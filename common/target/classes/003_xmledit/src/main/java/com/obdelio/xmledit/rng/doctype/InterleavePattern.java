package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.IdentityHashMap;

/*package*/ final class InterleavePattern extends BinaryPattern
{
    public InterleavePattern(Pattern interleave1, Pattern interleave2)
    {
        // An interleave matches empty content only if both parts do.
        super(interleave1, interleave2,
              interleave1.nullable && interleave2.nullable);
    }

    InterleavePattern()
    {
    }

    /**
     * Flattens nested interleaves into one list. A pattern already in the list is not added again.
     * For example, (a & (b & a)) yields [a, b].
     */
    public void getInterleaved(PatternList list)
    {
        // Flattens nested interleaves, skipping duplicates.
        if (pattern1 instanceof InterleavePattern) {
            ((InterleavePattern) pattern1).getInterleaved(list);
        } else if (!list.contains(pattern1)) {
            list.add(pattern1); 
        }

        if (pattern2 instanceof InterleavePattern) {
            ((InterleavePattern) pattern2).getInterleaved(list);
        } else if (!list.contains(pattern2)) {
            list.add(pattern2); 
        }
    }

    public boolean samePatternAs(Pattern p)
    {
        // Structural comparison of the parts. equals below compares them by reference.
        if (p != null && p instanceof InterleavePattern) {
            InterleavePattern ip = (InterleavePattern) p;
            return (Pattern.samePattern(pattern1, ip.pattern1) &&
                 Pattern.samePattern(pattern2, ip.pattern2));
        }

        return false;
    }
        
    public void toString(int indent, NamespaceToPrefixes namespaceToPrefixes,
                         StringBuffer sb)
    {
        sb.append('(');
            
        // An indent of -1 keeps the output on one line. Otherwise pattern2 starts on a new line
        // one level deeper.
        pattern1.toString((indent >= 0 ? indent+1 : -1),
                          namespaceToPrefixes, sb);
        sb.append(" & ");

        if (indent >= 0) {
            sb.append('\n');
            Pattern.indent(indent+1, sb);
        }
            
        pattern2.toString((indent >= 0 ? indent+1 : -1),
                          namespaceToPrefixes, sb);

        sb.append(')');
    }

    /**
     * Reference comparison of the parts, unlike samePatternAs.
     */
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof InterleavePattern) {
            InterleavePattern ip = (InterleavePattern) obj;
            return (pattern1 == ip.pattern1 &&
                 pattern2 == ip.pattern2);
        }

        return false;
    }

    ///////////////////

    public Pattern attributeDeriv(AttributeField a, Builder builder)
    {
        // Either part may consume the attribute. The two results are combined as a choice.
        return builder.makeChoice(
                    builder.makeInterleave(pattern1.attributeDeriv(a, builder),
                                           pattern2),
                    builder.makeInterleave(pattern1,
                                           pattern2.attributeDeriv(a,builder)));
    }
    
    public Pattern attributeDeriv(Attribute a,
                                  IdentityHashMap attributeFields,
                                  FieldBase attributeFieldExceptFor[],
                                  Builder builder)
    {
        return builder.makeChoice(
            builder.makeInterleave(
                pattern1.attributeDeriv(a, attributeFields, 
                    attributeFieldExceptFor, builder),
                pattern2),
            builder.makeInterleave(pattern1,
                pattern2.attributeDeriv(a, attributeFields,
                    attributeFieldExceptFor, builder)));
    }

    /**
     * Unlike GroupPattern, the parts have no order: either may consume the element whatever its
     * nullability. For example, (a & b) accepts b first, leaving (a & empty).
     */
    public Pattern elementDeriv(ElementField e, Builder builder)
    {
        return builder.makeChoice(
                    builder.makeInterleave(pattern1.elementDeriv(e, builder),
                                           pattern2),
                    builder.makeInterleave(pattern1,
                                           pattern2.elementDeriv(e,builder)));
    }
    
    public Pattern elementDeriv(Element e,
                                IdentityHashMap elementFields,
                                FieldBase elementFieldExceptFor[],
                                Builder builder)
    {
        return builder.makeChoice(
            builder.makeInterleave(
                pattern1.elementDeriv(e, elementFields, 
                    elementFieldExceptFor, builder),
                pattern2),
            builder.makeInterleave(pattern1,
                pattern2.elementDeriv(e, elementFields,
                    elementFieldExceptFor, builder)));
    }

    public Pattern textDeriv(Builder builder)
    {
        // Text may go to either part, with no nullability test, for the same reason.
        return builder.makeChoice(
                    builder.makeInterleave(pattern1.textDeriv(builder), pattern2),
                    builder.makeInterleave(pattern1, pattern2.textDeriv(builder)));
    }

    public Pattern textDeriv(String text, 
                             PrefixToNamespace prefixToNamespace,
                             UnparsedEntities unparsedEntities,
                             Builder builder)
    {
        // Same unordered rule for typed text: both branches are always built.
        return builder.makeChoice(
            builder.makeInterleave(
                pattern1.textDeriv(text, prefixToNamespace, unparsedEntities,
                                   builder),
                pattern2),
            builder.makeInterleave(pattern1,
                pattern2.textDeriv(text, prefixToNamespace, unparsedEntities,
                                   builder)));
    }

    protected Pattern doFactorize(Builder builder,
                                  FieldSet attributeFields,
                                  FieldSet elementFields,
                                  IdentityHashMap visited)
    {
        // Both parts share the same FieldSets, so equal fields in either part end up as one field
        // instance.
        return builder.makeInterleave(
            pattern1.factorize(builder, attributeFields, elementFields,
                visited),
            pattern2.factorize(builder, attributeFields, elementFields,
                visited));
    }

    protected Pattern withoutAttributes(Builder builder)
    {
        // Attributes are removed from both parts independently, and the interleave is rebuilt from
        // the results.
        return builder.makeInterleave(pattern1.withoutAttributes(builder),
                                      pattern2.withoutAttributes(builder));
    }
}
