/*
 * Parses text by trying each member type in turn, so a value takes the type of the first member
 * that accepts it, and member order decides the result. The label lists the members unless the
 * union is named or restricted.
 */
package com.obdelio.xmledit.xsd.datatype;

import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * The union of member types: a value is that of the first member type which accepts it.
 */
public class UnionType extends DataType
{
    private DataType[] memberTypes;

    public UnionType(DataType[] memberTypes)
    {
        // Array order is significant, since parse tries the members from index 0 upward.
        this.memberTypes = memberTypes;
        whiteSpace = 0;
    }

    public String getDataTypeLabel(NamespaceToPrefixes prefixes)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < memberTypes.length; ++i) {
            buf.append(i > 0 ? " | " : "").append(memberTypes[i].getDataTypeLabel(prefixes));
        }
        // A named or restricted union uses the inherited label; an anonymous union joins its
        // member labels, so labels A and B give "A | B".
        return (name != null || base != null) ? super.getDataTypeLabel(prefixes) :
            buf.toString();
    }

    Value parse(String s, PrefixToNamespace context) throws InvalidDataException
    {
        for (int i = 0; i < memberTypes.length; ++i) {
            try {
                // The first success returns at once; a rejection is swallowed so the next member
                // gets its turn.
                return memberTypes[i].valueOf(s, context);
            } catch (InvalidDataException e) {
            }
        }
        // Reached when every member rejected s, and also when the union has no members.
        throw invalid(s, "is not valid for any member type", "cvc-datatype-valid");
    }
}
