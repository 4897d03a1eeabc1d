package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.IdentityHashMap;

/*package*/ final class GroupPattern extends BinaryPattern
{
    public GroupPattern(Pattern group1, Pattern group2)
    {
        // A sequence matches empty content only if both parts do.
        super(group1, group2, group1.nullable && group2.nullable);
    }

    GroupPattern()
    {
    }

    public boolean samePatternAs(Pattern p)
    {
        if (p != null && p instanceof GroupPattern) {
            GroupPattern gp = (GroupPattern) p;
            // Compares the parts structurally. equals compares them by reference.
            return (Pattern.samePattern(pattern1, gp.pattern1) &&
                 Pattern.samePattern(pattern2, gp.pattern2));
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
        sb.append(" , ");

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
        if (obj != null && obj instanceof GroupPattern) {
            GroupPattern gp = (GroupPattern) obj;
            return (pattern1 == gp.pattern1 &&
                 pattern2 == gp.pattern2);
        }

        return false;
    }
    
    ///////////////////

    public Pattern attributeDeriv(AttributeField a, Builder builder)
    {
        // Attributes are unordered, so either part may consume the attribute. Both results are
        // combined as a choice.
        return builder.makeChoice(
                    builder.makeGroup(pattern1.attributeDeriv(a, builder),
                                      pattern2),
                    builder.makeGroup(pattern1,
                                      pattern2.attributeDeriv(a, builder)));
    }
    
    public Pattern attributeDeriv(Attribute a,
                                  IdentityHashMap attributeFields,
                                  FieldBase attributeFieldExceptFor[],
                                  Builder builder)
    {
        return builder.makeChoice(
            builder.makeGroup(pattern1.attributeDeriv(a,
                attributeFields, attributeFieldExceptFor, builder),
                pattern2),
            builder.makeGroup(pattern1,
                pattern2.attributeDeriv(a,
                    attributeFields, attributeFieldExceptFor, builder)));
    }

    public Pattern elementDeriv(ElementField e, Builder builder)
    {
        // Elements are ordered: pattern2 may consume the element first only when pattern1 can
        // match empty. For example, in (a?, b), b can be consumed directly.
        Pattern p = builder.makeGroup(pattern1.elementDeriv(e, builder),
                                      pattern2);
        
        if (pattern1.nullable) {
            p = builder.makeChoice(p, pattern2.elementDeriv(e, builder));
        }
    
        return p;
    }
    
    public Pattern elementDeriv(Element e,
                                IdentityHashMap elementFields,
                                FieldBase elementFieldExceptFor[],
                                Builder builder)
    {
        Pattern p = builder.makeGroup(
            pattern1.elementDeriv(e, elementFields, elementFieldExceptFor,
                builder),
            pattern2);
        
        if (pattern1.nullable) {
            p = builder.makeChoice(p,
                pattern2.elementDeriv(e, elementFields, elementFieldExceptFor,
                    builder));
        }
    
        return p;
    }
    
    public Pattern textDeriv(Builder builder)
    {
        // Same ordering rule as elementDeriv: pattern2 sees the text only if pattern1 is nullable.
        Pattern p = builder.makeGroup(pattern1.textDeriv(builder), pattern2);
        
        if (pattern1.nullable) {
            p = builder.makeChoice(p, pattern2.textDeriv(builder));
        }
    
        return p;
    }

    public Pattern textDeriv(String text, 
                             PrefixToNamespace prefixToNamespace,
                             UnparsedEntities unparsedEntities,
                             Builder builder)
    {
        Pattern p = builder.makeGroup(
            pattern1.textDeriv(text, prefixToNamespace, unparsedEntities,
                builder),
            pattern2);

        if (pattern1.nullable) {
            p = builder.makeChoice(p,
                pattern2.textDeriv(text, prefixToNamespace, unparsedEntities,
                    builder));
        }

        return p;
    }
    
    protected Pattern doFactorize(Builder builder,
                                  FieldSet attributeFields,
                                  FieldSet elementFields,
                                  IdentityHashMap visited)
    {
        // Both parts share the same FieldSets, so equal fields found in either part end up as one
        // field instance.
        return builder.makeGroup(
            pattern1.factorize(builder, attributeFields, elementFields,
                visited),
            pattern2.factorize(builder, attributeFields, elementFields,
                visited));
    }

    protected Pattern withoutAttributes(Builder builder)
    {
        return builder.makeGroup(pattern1.withoutAttributes(builder),
                                 pattern2.withoutAttributes(builder));
    }
}
